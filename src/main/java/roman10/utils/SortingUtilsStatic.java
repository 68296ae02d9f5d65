/*
 * Sorts lists of FolderRecord in place by path, ignoring letter case, either A to Z or Z to A.
 */
package roman10.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import roman10.model.FolderRecord;

public class SortingUtilsStatic {

	public static void sortRecordsByAZAsc(List<FolderRecord> _records) {
		Comparator<FolderRecord> comparator = new Comparator<FolderRecord>() {
	        @Override
	        public int compare(FolderRecord arg0, FolderRecord arg1) {
	        	// Lowercasing makes paths such as "b" and "B" compare equal. Collections.sort is
	        	// stable, so those entries keep their earlier order.
	        	return arg0.rPath.toLowerCase().compareTo(arg1.rPath.toLowerCase());
			}
		};
		Collections.sort(_records, comparator);
	}

	public static void sortRecordsByAZDesc(List<FolderRecord> _records) {
		Comparator<FolderRecord> comparator = new Comparator<FolderRecord>() {
	        @Override
	        public int compare(FolderRecord arg0, FolderRecord arg1) {
	        	// Negating the ascending result reverses the order; equal paths still give 0.
	        	return -1*arg0.rPath.toLowerCase().compareTo(arg1.rPath.toLowerCase());
			}
		};
		Collections.sort(_records, comparator);
	}

}
