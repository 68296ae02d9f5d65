/*
 * Pairs one path with its FILE_FOLDER_TYPE kind.
 */
package roman10.model;

public class FolderRecord
{
	public String rPath;
	public FILE_FOLDER_TYPE rType;
	
	public FolderRecord(String path, FILE_FOLDER_TYPE type)
	{
		rPath = path;
		rType = type;
	}
}
