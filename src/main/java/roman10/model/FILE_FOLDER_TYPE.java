/*
 * Kinds of entry a file listing can hold: folders and file types.
 */
package roman10.model;

public enum FILE_FOLDER_TYPE {
	FOLDER_ROOT,
	FOLDER_PARENT,
	FOLDER_NORMAL,
	FILE_VIDEO,
	FILE_VIDEO_AUDIO,
	FILE_GIF,
	FILE_OTHER,
}
