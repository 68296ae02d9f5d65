/*
 * A browsed folder path paired with two saved ints, index and top.
 */
package roman10.model;

public class BrowseHistory
{
	public String mPath;
	public int mIndex;
	public int mTop;
	
	public BrowseHistory(String pPath, int pIndex, int pTop)
	{
		mPath = pPath;
		mIndex = pIndex;
		mTop = pTop;
	}
}
