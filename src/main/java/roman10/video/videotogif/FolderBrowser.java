package roman10.video.videotogif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import roman10.model.BrowseHistory;
import roman10.model.FILE_FOLDER_TYPE;
import roman10.model.FolderRecord;
import roman10.utils.Constants;
import roman10.utils.Logger;

/**
 * folder browser;
 * will send the chosen folder path back to the caller;
 * can only pick an existing folder;
 * can navigate back to previous folder;
 */
public class FolderBrowser extends SherlockListActivity {
	/**
	 * Top of the browse tree. getDir adds no parent row when the listed folder equals this path,
	 * so the user cannot go above it.
	 */
	private String root;
	/**
	 * Rows for the folder now listed. onListItemClick indexes it by list position, so it must stay
	 * the same list the adapter was given.
	 */
	private ArrayList<FolderRecord> path = null;
	/**
	 * One entry per folder entered from a normal row, holding the folder that was left and its
	 * scroll state. Both the parent row and Back pop it.
	 */
	private Stack<BrowseHistory> mBrowseHistory;
	/**
	 * The OK button returns this path, so OK always picks the folder now listed.
	 */
	private String mCurPath;
	
	private TextView actionBarText;
	
	private Button btnCancel, btnOk;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Constants.THEME);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.folder_browser);
		root = Environment.getExternalStorageDirectory().getPath();
		Logger.d(this, "root "+root);
	    
		mBrowseHistory = new Stack<BrowseHistory>();
		
	    // A zero index and a zero top skip the scroll restore, so the first folder starts at its
	    // head.
	    getDir(root, 0, 0);
	    
		getListView().setFastScrollEnabled(true);
		
		btnCancel = (Button) findViewById(R.id.folderbrowser_cancel);
		btnOk = (Button) findViewById(R.id.folderbrowser_confirm);
		
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent data = new Intent();
				data.putExtra(Constants.FOLDER_BROWSER_PICKED_PATH, mCurPath);
				setResult(RESULT_OK, data);
				finish();
			}
		});

	}
	/**
	 * Shows the current path in the title again on return, but only if getDir found a title view.
	 */
	public void onResume() {
		super.onResume();
		
		if(actionBarText != null && mCurPath != null) {
			actionBarText.setText(mCurPath);
		}
	}
	
	/**
	 * get a list of the sub-directory;
	 * 
	 * @param dirPath sub-directory of which to list;
	 * @param pIndex the previous first visible row; 
	 * @param pTop the previous highest visible surrounding box index, used to locate the list location
	 */
	private void getDir(String dirPath, int pIndex, int pTop)
	{
		path = new ArrayList<FolderRecord>();
		File f = new File(dirPath);
		File[] files = f.listFiles();
		// listFiles returns null when the folder can't be listed
		if(files == null) files = new File[0];

		// The root gets no parent row. Every other folder gets one, and clicking it pops the
		// history.
		if(!dirPath.equals(root)) {
			path.add(new FolderRecord(f.getParent(), FILE_FOLDER_TYPE.FOLDER_PARENT));   
		}
		
		/**
		 * skip hidden files 
		 */
		for(int i=0; i < files.length; i++)
		{	
			File file = files[i];	
			if(file.isHidden())
				continue;
			// Only readable folders are listed and plain files never appear, so every row is a
			// folder.
			if(file.canRead() && file.isDirectory()) {
				path.add(new FolderRecord(file.getPath(), FILE_FOLDER_TYPE.FOLDER_NORMAL));
			}
		}

        // Prefers the platform action bar title id. A result of 0 means the platform has no such
        // id, so the ActionBarSherlock title view is used instead.
        int resId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if(resId == 0) resId = R.id.abs__action_bar_title;
		
		actionBarText = (TextView)findViewById(resId);
		if(actionBarText != null) {
			actionBarText.setText(dirPath);
		}
		
		mCurPath = dirPath;
		
		FolderListAdapter folderList = new FolderListAdapter(this);
		folderList.setDirPaths(path);
		setListAdapter(folderList);
		
		// Both zero means a freshly entered folder. Otherwise the list scrolls back to the row and
		// pixel offset saved when the folder was left.
		if(pIndex !=0 || pTop != 0) {
			getListView().setSelectionFromTop(pIndex, pTop);
		}

	}
	
	/**
	 * if it is a normal directory, get the sub-folders;
	 * if it is parent or root directory, restore the previously saved first visible item;
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{	
		final File file = new File(path.get(position).rPath);
		
		if(file.isDirectory())
		{
			if(file.canRead()) {
				if(path.get(position).rType == FILE_FOLDER_TYPE.FOLDER_NORMAL) {
					/**
					 * normal one, need to push to the history states;
					 */
					int index = getListView().getFirstVisiblePosition();
					// This is the pixel offset of the first visible row, or 0 when no row is laid
					// out. Together with the index it lets getDir restore the exact scroll spot.
					View topView = getListView().getChildAt(0);
					int top = (topView == null) ? 0 : topView.getTop();

					mBrowseHistory.push(new BrowseHistory(mCurPath, index, top));
					Logger.d(this, "pushed "+path.get(position).rPath + ":"+index+":"+top);
					getDir(path.get(position).rPath, 0, 0);
				} else {
					
					// The parent row returns to the folder saved on the way in, together with its
					// scroll position. It does not use the row's own path.
					BrowseHistory history = mBrowseHistory.pop();
					Logger.d(this, "poped "+history.mPath + ":"+history.mIndex+":"+history.mTop);
					getDir(history.mPath, history.mIndex, history.mTop);
				}
			} else{
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("[" + file.getName() + "] folder can't be read!")
				.setPositiveButton("OK", null).show();
			}
		}
		
	}

    @Override
    public void onBackPressed() {
    	// Back walks up the history first and only leaves the activity once it reaches the folder
    	// it started in.
    	if(mBrowseHistory.empty()) {
    		super.onBackPressed();
    	}else {
    		BrowseHistory history = mBrowseHistory.pop();
			Logger.d(this, "poped "+history.mPath + ":"+history.mIndex+":"+history.mTop);
			getDir(history.mPath, history.mIndex, history.mTop);
    	}
       	
    }

	/**
	 * list adapter used by FolderBrowser;
	 *
	 */
	private static class FolderListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<FolderRecord> mFilePaths;

		public FolderListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public void setDirPaths(ArrayList<FolderRecord> pPaths) {
			mFilePaths = pPaths;
		}

		@Override
		public int getCount() {
			return mFilePaths == null ? 0 : mFilePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return mFilePaths == null ? null : mFilePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			File file;

			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.file_browser_row, null);

				// Creates a ViewHolder and store references to the two children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.textTitle = (TextView) convertView.findViewById(R.id.folder_browser_row_title);
				holder.icon = (ImageView) convertView.findViewById(R.id.folder_browser_row_icon);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}


			// Bind the data efficiently with the holder.
			file = new File(mFilePaths.get(position).rPath);
			// The row is bound from its own entry, also when the folder no longer exists.
			holder.textTitle.setText(file.getName());
			if(mFilePaths.get(position).rType == FILE_FOLDER_TYPE.FOLDER_ROOT) {
				holder.icon.setImageResource(R.drawable.folder_root);
			} else if(mFilePaths.get(position).rType == FILE_FOLDER_TYPE.FOLDER_PARENT){
				holder.icon.setImageResource(R.drawable.folder_parent);
			} else {
				holder.icon.setImageResource(R.drawable.folder);
			}

			return convertView;
		}

		static class ViewHolder {
			TextView textTitle;
			ImageView icon;
		}
	}
	

}
