/*
 * Lists folders, videos and GIFs under external storage and opens the tapped item. getDir rebuilds
 * the list for one directory. It adds a parent entry below the root, keeps visible readable
 * subfolders and keeps files whose extension marks them as video or GIF. Files with an audio/video
 * extension are probed with the native sampler library and kept only when it reports media type 1
 * or 2, and the list is then sorted. Entering a folder pushes the current directory and scroll
 * position onto a history stack, which the parent entry and onBackPressed pop. Other rows get
 * thumbnails from an image fetcher whose work is paused while the list is flung.
 */
package roman10.video.videotogif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import roman10.bitmapcache.ImageCache;
import roman10.bitmapcache.ImageFetcher;
import roman10.model.BrowseHistory;
import roman10.model.FILE_FOLDER_TYPE;
import roman10.model.FolderRecord;
import roman10.utils.Constants;
import roman10.utils.FileTypeChecker;
import roman10.utils.Logger;
import roman10.utils.SortingUtilsStatic;

public class FileBrowserFragment extends SherlockListFragment {
    private FileListAdapter folderListAdapter;
    /**
     * Entries of the shown directory; the adapter holds this same list, so a list position indexes
     * both.
     */
    private ArrayList<FolderRecord> path = null;

    // native media probing from the "sampler" library
    private static native int naMIInit(String p_file_path);
    /**
     * Valid only after naMIInit has returned 0; getDir then reads the media type and closes.
     */
    private static native int naMIGetMediaType();
    private static native void naMIClose();
    /**
     * Loads row thumbnails; it is paused during flings, told to exit tasks early and flushed on
     * pause, and closed on destroy.
     */
    private ImageFetcher mImageFetcher;

    /**
     * One entry per folder level entered below the root, each holding the directory and scroll
     * position to return to.
     */
    private Stack<BrowseHistory> mBrowseHistory;
    /**
     * Path of external storage; getDir leaves out the parent entry only for this exact string.
     */
    private String mRootDirPath;
    private String mCurrentDirPath;

    static {
        // Static initializer: loads the native libraries once, when the class is initialized, with
        // sampler last; the naMI methods are resolved against them.
        System.loadLibrary("avutil-52");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("swscale-2");
        System.loadLibrary("sampler");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thumbnail size comes from a dimension resource, and the memory cache is given a size
        // fraction of 0.1.
        final int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this.getActivity(), Constants.THUMB_CACHE_DIR_NAME);
        cacheParams.setMemCacheSizePercent(0.1f);
        mImageFetcher = new ImageFetcher(this.getActivity(), imageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.graycolor);
        // The cache is attached through the activity's support fragment manager.
        mImageFetcher.addImageCache(this.getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_browser_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
    }

    /**
     * Starts over at the storage root; the history is replaced with an empty stack, so earlier
     * back steps are lost.
     */
    public void refresh() {
        mRootDirPath = Environment.getExternalStorageDirectory().getPath();
        Logger.d(this, "root " + mRootDirPath);
        mBrowseHistory = new Stack<BrowseHistory>();
        getDir(mRootDirPath,0,0);
        this.getListView().setFastScrollEnabled(true);
        this.getListView().setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
        // folderListAdapter was set by refresh in onActivityCreated, which runs before onResume;
        // notifying redraws the rows without rereading the directory.
        folderListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the fragment is not visible, unfinished thumbnail work is told to stop early and
        // the cache is flushed.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    /**
     * Returns true after going up one level, and false when the history is empty at the root,
     * leaving back handling to the caller.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (mBrowseHistory.empty()) {
            handled = false;
        } else {
            BrowseHistory bh = mBrowseHistory.pop();
            Logger.d(this, "poped " + bh.mPath + ":" + bh.mIndex + ":" + bh.mTop);
            getDir(bh.mPath,bh.mIndex,bh.mTop);
            handled = true;
        }
        return handled;
    }

    /**
     * Replaces the list with the contents of dirPath; when pIndex or pTop is nonzero, it scrolls
     * so that item pIndex sits pTop pixels from the top, while 0,0 keeps the default top position.
     */
    private void getDir(String dirPath, int pIndex, int pTop) {
        mCurrentDirPath = dirPath;
        path = new ArrayList<FolderRecord>();
        File f = new File(dirPath);
        File[] files = f.listFiles();
        // listFiles gives null for an unreadable path or an I/O error; an empty array keeps the
        // loop working and shows only the parent entry.
        if (files == null) {
            files = new File[0];
        }
        // Below the root the first entry points at the parent directory; clicking it pops the
        // history rather than using this path.
        if (!dirPath.equals(mRootDirPath)) {
            path.add(new FolderRecord(f.getParent(),FILE_FOLDER_TYPE.FOLDER_PARENT));
        }

        FILE_FOLDER_TYPE fileType;
        int st;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Hidden or unreadable directories are not listed as folders; they fall through to the
            // extension check like files.
            if (!file.isHidden() && file.canRead() && file.isDirectory() ) {
                path.add(new FolderRecord(file.getPath(),FILE_FOLDER_TYPE.FOLDER_NORMAL));
            } else {
                fileType = FileTypeChecker.getInstance(getActivity()).checkFileExt(file.getName());
                if (fileType == FILE_FOLDER_TYPE.FILE_VIDEO_AUDIO) {
                    // probe the container to decide whether it is listed as a video
                    st = naMIInit(file.getPath());
                    // naMIInit returns 0 when the file opens, and st then becomes the media type
                    // and the native state is closed; on any other return st keeps that code and
                    // nothing is closed.
                    if (st == 0) {
                        st =naMIGetMediaType();
                        naMIClose();
                    }

                    // The file is kept as a video only when st ends up as 1 or 2; other values
                    // leave it out of the list.
                    if (1 == st || 2 == st) {
                        path.add(new FolderRecord(file.getPath(), FILE_FOLDER_TYPE.FILE_VIDEO));
                    }
                } else if (fileType == FILE_FOLDER_TYPE.FILE_VIDEO) {
                    path.add(new FolderRecord(file.getPath(), FILE_FOLDER_TYPE.FILE_VIDEO));
                } else if (fileType == FILE_FOLDER_TYPE.FILE_GIF) {
                    path.add(new FolderRecord(file.getPath(), FILE_FOLDER_TYPE.FILE_GIF));
                }
            }
        }
        // Entries are sorted A to Z by the helper once they are all collected.
        SortingUtilsStatic.sortRecordsByAZAsc(path);

        // A new adapter per directory; setListAdapter replaces the old one, so the position
        // restore below runs on fresh rows.
        folderListAdapter = new FileListAdapter(getActivity());
        folderListAdapter.setDirPaths(path);
        this.setListAdapter(folderListAdapter);
        if (pIndex != 0 || pTop != 0) {
            getListView().setSelectionFromTop(pIndex, pTop);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final File file = new File(path.get(position).rPath);
        if (file.isDirectory()) {
            if (file.canRead()){
                if (path.get(position).rType == FILE_FOLDER_TYPE.FOLDER_NORMAL) {
                    // Saves the first visible position and its row's top offset, for example index
                    // 12 with top -30 when row 12 is partly scrolled off, so going back can
                    // restore the same view.
                    int index = getListView().getFirstVisiblePosition();
        			View topView = getListView().getChildAt(0);
        			// With no rows shown there is no child, and the offset falls back to 0.
        			int top = (topView == null) ? 0 : topView.getTop();
        			mBrowseHistory.push(new BrowseHistory(mCurrentDirPath, index, top));
        			Logger.d(this, "pushed " + path.get(position).rPath + ":" + index + ":" + top);
                    getDir(path.get(position).rPath,0,0);
                } else if (path.get(position).rType == FILE_FOLDER_TYPE.FOLDER_ROOT) {
                	// nothing
                } else {
        			// Any other folder entry is the parent entry: going up pops the history and
        			// restores that directory and scroll position, the same as the back button.
        			BrowseHistory bh = mBrowseHistory.pop();
        			Logger.d(this, "poped " + bh.mPath + ":" + bh.mIndex + ":" + bh.mTop);
                    getDir(bh.mPath,bh.mIndex,bh.mTop);
                }
            } else {
                // An unreadable folder only shows a message; the current list stays.
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle("[" + file.getName() + "] folder can't be read!")
                        .setPositiveButton("OK", null).show();
            }

        } else {
            // Everything that is not a GIF opens in the video editor, with its path passed under
            // VIDEO_PATH_DATA.
            if (path.get(position).rType == FILE_FOLDER_TYPE.FILE_GIF) {
                Intent intent = new Intent();
                intent.setClass(this.getActivity(), GifViewActivity.class);
                intent.putExtra(GifViewActivity.GIFVIEW_FILE_NAME, path.get(position).rPath);
                startActivity(intent);
            }else {
                Logger.i(this, "video path " + file.getPath());
                Intent intent = new Intent();
                intent.putExtra(VideoEditActivity.VIDEO_PATH_DATA, file.getPath());
                intent.setClass(this.getActivity(), VideoEditActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Shows one row per FolderRecord; folder kinds and GIFs get fixed icons, and every other entry
     * type gets a thumbnail from mImageFetcher.
     */
    private class FileListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private ArrayList<FolderRecord> mFilePaths;

        public FileListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setDirPaths(ArrayList<FolderRecord> pPaths) {
            mFilePaths = pPaths;
        }

        @Override
        public int getCount() {
            // Before setDirPaths is called, the adapter reports no rows.
            return mFilePaths == null ? 0 :
                mFilePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return mFilePaths == null ? null :
                mFilePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled: a new row is inflated only when none is offered, and its views
            // are kept in a ViewHolder tag to skip repeated lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.file_browser_row, null);
                holder = new ViewHolder();
                holder.textTitle = (TextView) convertView
                        .findViewById(R.id.folder_browser_row_title);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.folder_browser_row_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            File file = new File(mFilePaths.get(position).rPath);
            // The row is filled from its own entry, also when the path is gone by now.
            holder.textTitle.setText(file.getName());
            if (mFilePaths.get(position).rType == FILE_FOLDER_TYPE.FOLDER_ROOT) {
                holder.icon.setImageResource(R.drawable.folder_root);
            } else if (mFilePaths.get(position).rType == FILE_FOLDER_TYPE.FOLDER_PARENT) {
                holder.icon.setImageResource(R.drawable.folder_parent);
            } else if (mFilePaths.get(position).rType == FILE_FOLDER_TYPE.FOLDER_NORMAL) {
                holder.icon.setImageResource(R.drawable.folder);
            } else if (mFilePaths.get(position).rType == FILE_FOLDER_TYPE.FILE_GIF) {
                holder.icon.setImageResource(R.drawable.gif_icon);
            } else {
                // The icon is set on every call, so a recycled row shows the image for its current
                // entry; the file path is what the fetcher loads a thumbnail for.
                mImageFetcher.loadImage(mFilePaths.get(position).rPath, holder.icon);
            }

            return convertView;
        }

        class ViewHolder {
            TextView textTitle;
            ImageView icon;
        }
    }
}
