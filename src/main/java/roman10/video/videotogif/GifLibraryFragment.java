package roman10.video.videotogif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.util.ArrayList;

import roman10.bitmapcache.ImageCache;
import roman10.bitmapcache.ImageFetcher;
import roman10.utils.Constants;
import roman10.utils.FileUtils;
import roman10.utils.Logger;
import roman10.utils.PreferenceSettings;

/**
 * fragment to show the a list of gifs;
 */
public class GifLibraryFragment extends SherlockListFragment {
	/**
	 * Request code that onActivityResult matches for the folder picked in FolderBrowser.
	 */
	private final int REQUEST_MOVE_DEST = 1;
	/**
	 * These four values index into menuItems, so the order of the two must match.
	 */
	private static final int CON_SHARE = 0;
	private static final int CON_RENAME = 1;
	private static final int CON_MOVE = 2;
	private static final int CON_DELETE = 3;
	
	final CharSequence menuItems[] = new CharSequence[] {"Share", "Rename", "Move", "Delete"};
	
	private Context mContext;
	private ArrayList<String> mPaths;
	private TextView mTextEmpty;
	
	public GifLibraryFragment( ) {		 
	}
	
	/** image fetch **/
	private ImageFetcher mImageFetcher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();
        int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), Constants.getInstance(mContext).gifIconDir);
        // Gives 10% of app memory to the thumbnail cache. Disk entries live under gifIconDir.
        cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory
        mImageFetcher = new ImageFetcher(getActivity(), imageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.graycolor);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

	}
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.gif_library_fragment, container,
	        false);

		mTextEmpty = (TextView) viewGroup.findViewById(R.id.emptyText);
	    return viewGroup;

	  }
	  
		/**
		 * populat the folder content to the List view
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			refresh();
		}

		/**
		 * populat the folder content to the List view
		 */
		public void refresh() {

			GifListAdapter adapter = new GifListAdapter(mContext, mImageFetcher);

			// Each refresh replaces mPaths with a new list. The adapter and all click handlers
			// read this same list.
			mPaths = FileUtils.getAllFilesByDate(Constants.getInstance(mContext).gifAniDir, ".gif");
			Logger.d(this, "No. of gif files: "+mPaths.size());

			/**
			 * get all the gif files from the folder; if no gif files exists, display the appropriate description page
			 */
			if(mPaths.size() > 0) {
				for(int i=0; i<mPaths.size(); i++) {
					Logger.d(this, mPaths.get(i));
				}
				adapter.setGifPaths(mPaths);
				setListAdapter(adapter);
				getListView().setVisibility(View.VISIBLE);
				mTextEmpty.setVisibility(View.GONE);
				getListView().setFastScrollEnabled(true);
				
				// Checks the file still exists, because the list may be older than the folder
				// contents.
				getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id)
					{
						final File file = new File(mPaths.get(position));
						if(file.exists())
							showContextMenuForGif(file, position);
						else {
							Toast.makeText(mContext, "File not exist!", Toast.LENGTH_LONG).show();
						}
						// Return true to consume the click event. In this case the
						// onListItemClick listener is not called anymore.
						return true;
					}

				});
				
	            // Pause fetcher to ensure smoother scrolling when flinging
	            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
	                // Thumbnail loading pauses only while flinging and resumes in any other scroll
	                // state.
	                @Override
	                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
	                	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	                        mImageFetcher.setPauseWork(true);
	                    } else {
	                        mImageFetcher.setPauseWork(false);
	                    }
	                }

					@Override
					public void onScroll(AbsListView absListView,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
	            });
			} else {
				getListView().setVisibility(View.GONE);
				mTextEmpty.setVisibility(View.VISIBLE);
			}

		}
		
		/**
		 * show the context menu with options:
		 * share, rename, move, delete;
		 * 
		 * @param gifFile the file to operate on
		 * @param gifPosition the position of the selected file in the list view;
		 */
		private void showContextMenuForGif(final File gifFile, final int gifPosition)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		    builder.setTitle("");
		    builder.setItems(menuItems, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		        	switch (item) {
					case CON_SHARE:
						shareGif(gifFile);
						break;
					case CON_RENAME:
						displayRenameDialog(gifFile, gifPosition);
						break;
					case CON_MOVE:
						// Kept in a field because the destination only comes back later, through
						// onActivityResult.
						mMoveFile = gifFile;
						Intent intent = new Intent();
						intent.setClass(mContext, FolderBrowser.class);
						startActivityForResult(intent, REQUEST_MOVE_DEST);
						break;
					case CON_DELETE:
				        DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() 
				        {
				            public void onClick(DialogInterface dialog, int which) 
				            {
				    			// Each gif's thumbnail is a .png of the same name in gifIconDir,
				    			// e.g. clip.gif maps to gifIconDir + clip.png. The icon is deleted
				    			// before the gif.
				    			String gifIconFilePath = Constants.getInstance(mContext).gifIconDir+gifFile.getName().replace(".gif", ".png");
				    			File iconFile = new File(gifIconFilePath);
				    			iconFile.delete();
								gifFile.delete();

								// Removes the row at the position captured when the menu opened,
								// then tells the list, without building a new adapter.
								mPaths.remove(gifPosition);
				                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				            }
				        };
				        
				        DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() 
				        {
				            public void onClick(DialogInterface dialog, int which) 
				            {
				                // Do nothing
				            } 
				        };
				        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				        // Not cancelable, so this dialog closes only through Yes or No.
				        builder.setMessage("Are you sure to delete this gif file?").setCancelable(false).setPositiveButton("Yes", yesButtonListener).setNegativeButton("No", noButtonListener);
				        AlertDialog deleteFileAlert = builder.create();
				        deleteFileAlert.show();
						break;
					default:
						break;
					}
		        }
		    });
		    AlertDialog contextDialog = builder.create();
		    contextDialog.show();
			
		}
		/**
		 * pop up the system app sharing window;
		 * 
		 * @param pFile
		 */
	     private void shareGif(File pFile)
	     {
	    	 Logger.d(this, "share gif "+pFile.getPath());
	    	 
	    	 Intent shareIntent = new Intent();
	    	 shareIntent.setAction(Intent.ACTION_SEND);
	    	 shareIntent.setType("image/*");
	    	 // The share target receives a file URI pointing at the gif.
	    	 Uri fileUri = Uri.fromFile(pFile);
	    	 shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
	    	 // createChooser is wrapped because starting it can throw ActivityNotFoundException. A
	    	 // toast reports that case.
	    	 try {
	    		 startActivity(Intent.createChooser(shareIntent, "Share Gif"));
	    	 }catch(ActivityNotFoundException e) {
	    		 Toast.makeText(mContext, "No program to share gif", Toast.LENGTH_SHORT).show();
					if(e != null && e.getMessage() != null) {
						Logger.e(this, e.getMessage());
					}
					if(e != null)
						e.printStackTrace();
	    	 }
	     }
		private Dialog renameDialog = null;
		
		/**
		 * rename the gif file and its icon;
		 * 
		 * @param pFile
		 * @param pPos
		 */
		private void displayRenameDialog(final File pFile, final int pPos)
		{
			// Kept in a field so both button handlers can dismiss it.
			renameDialog = new Dialog(mContext);
			renameDialog.setContentView(R.layout.dialog_rename);
			renameDialog.setTitle("Rename File");
			final EditText edit_name = (EditText) renameDialog.findViewById(R.id.dialog_rename_name_edit);
			edit_name.setSingleLine(false);
			Button btn_update = (Button) renameDialog.findViewById(R.id.dialog_rename_btn1);
			Button cancel_update = (Button) renameDialog.findViewById(R.id.dialog_rename_btn2);
			edit_name.setText(pFile.getName());

			btn_update.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					/**
					 * rename of related gif icon
					 */
		    		String gifIconFilePath = Constants.getInstance(mContext).gifIconDir+pFile.getName().replace(".gif", ".png");
		    		File iconFile = new File(gifIconFilePath);
		    		
		    		String newIconFileName = iconFile.getParent()+"/"+edit_name.getText().toString();
		    		newIconFileName = newIconFileName.replace(".gif", ".png");
		    		
		    		File newIconFile = new File(newIconFileName);
		    		
					// The new name is used exactly as typed, in the gif's own folder. If a file
					// with that name exists, the rename is refused and the dialog stays open.
					String newName = pFile.getParent() + "/" + edit_name.getText().toString();
					File newFile = new File(newName);

					if(newFile.exists()) {
						Toast toast = Toast.makeText(mContext, "File already exist", Toast.LENGTH_LONG);
						toast.show();
					} else {
						boolean ifSuccess = pFile.renameTo(newFile);
						if(ifSuccess) {
							// the icon is renamed only along with its gif
				    		if(iconFile.exists() && !newIconFile.exists()) {
				    			Logger.d(this, "rename "+gifIconFilePath+" to "+newIconFileName);
				    			iconFile.renameTo(newIconFile);
				    		}else {
				    			Logger.e(this, "cannot rename "+gifIconFilePath+" to "+newIconFileName);
				    		}
							/**
							 * update the name in the list
							 */
							mPaths.remove(pPos);
							mPaths.add(newName);
							getListView().invalidateViews();								

						} else {
							Toast toast = Toast.makeText(mContext, "Rename failed!", Toast.LENGTH_LONG);
							toast.show();
						}
						// The dialog closes after any rename attempt, whether or not it succeeded.
						try {
							renameDialog.dismiss();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			cancel_update.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try {
						renameDialog.dismiss();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});

			renameDialog.show();
		}
		
		/**
		 * start the GifViewActivity to display the selected gif
		 */
		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			super.onListItemClick(l, v, position, id);

			Intent intent = new Intent();
			intent.setClass(mContext, GifViewActivity.class);
			// GifViewActivity reads this extra as the path of the gif to show.
			intent.putExtra(GifViewActivity.GIFVIEW_FILE_NAME, mPaths.get(position));
			
			startActivity(intent);
		}

		/** file to move **/
		private File mMoveFile;
		
		/**
		 * callback function for the move dest selection activity;
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			if(requestCode == REQUEST_MOVE_DEST && resultCode == Activity.RESULT_OK)
			{
				String dest = data.getStringExtra(Constants.FOLDER_BROWSER_PICKED_PATH);
				// Nothing happens if no move is pending or the gif vanished while FolderBrowser
				// was open.
				if(mMoveFile != null && mMoveFile.exists()) {
					/**
					 * construct the destination path;
					 */
					dest += "/" + mMoveFile.getName();
					
					File destFile = new File(dest);					
					if(destFile.exists()) {
						Logger.d(this, "File "+dest+" already exist!");
						Toast.makeText(getActivity(), "File "+dest+" already exist!", Toast.LENGTH_LONG).show();
					} else {
						boolean st = mMoveFile.renameTo(destFile);
						if(st) {
							Logger.d(this, "File "+mMoveFile.getPath()+" moved to "+dest);
							Toast.makeText(getActivity(), "File "+mMoveFile.getPath()+" moved to "+dest, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), "File "+mMoveFile.getPath()+" failed to move", Toast.LENGTH_LONG).show();
						}
						
					}
				}
			}
		}
		
		/**
		 * onResume is is always called after onCreate
		 */		
	    @Override
	    public void onResume() {
	        super.onResume();
	        // Reloads the list every time the fragment shows, which picks up moves, renames and
	        // new gifs. It then restores the scroll spot that onPause saved.
	        refresh();
	        mImageFetcher.setExitTasksEarly(false);
			int top = PreferenceSettings.getGifTabTop(mContext);
			int index = PreferenceSettings.getGifTabIndex(mContext);
			getListView().setSelectionFromTop(index, top);
			
	    }
	    
	    @Override
	    public void onPause() {
	        super.onPause();
	        
	        // Stops pending loads and writes the cache out before leaving. onResume turns loading
	        // back on.
	        mImageFetcher.setExitTasksEarly(true);
	        mImageFetcher.flushCache();
			// Saves the first visible row and its pixel offset so onResume can return to the same
			// spot.
			int index = getListView().getFirstVisiblePosition();
			View topView = getListView().getChildAt(0);
			int top = (topView == null) ? 0 : topView.getTop();
			PreferenceSettings.setGifTabTop(mContext, top);
			PreferenceSettings.setGifTabIndex(mContext, index);

	    }
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // The cache is closed only here. onPause only flushes it.
	        mImageFetcher.closeCache();
	    }

		/**
		 * list adapter for gif library;
		 */
		private static class GifListAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			private ArrayList<String> mFilePaths;
			private Context gifContext;
			private ImageFetcher aImageFetcher;
			
			public GifListAdapter(Context context, ImageFetcher pImageFetcher) {
				// Cache the LayoutInflate to avoid asking for a new one each time.
				mInflater = LayoutInflater.from(context);
				gifContext = context;
				aImageFetcher = pImageFetcher;
			}

			public void setGifPaths(ArrayList<String> pPaths) {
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

				File gifFile;

				// A ViewHolder keeps references to children views to avoid unneccessary calls
				// to findViewById() on each row.
				ViewHolder holder;

				// When convertView is not null, we can reuse it directly, there is no need
				// to re-inflate it. We only inflate a new View when the convertView supplied
				// by ListView is null.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.gif_library_row, null);

					// Creates a ViewHolder and store references to the children views
					// we want to bind data to.
					holder = new ViewHolder();
					holder.textTitle = (TextView) convertView.findViewById(R.id.gif_library_row_title);
					holder.textSize = (TextView) convertView.findViewById(R.id.gif_library_row_size);
					holder.icon = (ImageView) convertView.findViewById(R.id.gif_library_row_icon);

					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the TextView
					// and the ImageView.
					holder = (ViewHolder) convertView.getTag();
				}
			
				// Bind the data efficiently with the holder.
				gifFile = new File(mFilePaths.get(position));
				holder.textTitle.setText(gifFile.getName());
				holder.textSize.setText(FileUtils.getFileSizeHuman(gifFile));
	    		// The thumbnail path is derived from the gif name, the same way the delete and
	    		// rename code derive it.
	    		String gifIconFilePath = Constants.getInstance(gifContext).gifIconDir+gifFile.getName().replace(".gif", ".png");
	    		Logger.d(this, "icon file "+gifIconFilePath);
	    		// Loads through the shared fetcher, which shows the loading image set in onCreate
	    		// until the thumbnail is ready.
	    		aImageFetcher.loadImage(gifIconFilePath, holder.icon);
				return convertView;
			}

			static class ViewHolder {
				TextView textTitle;
				TextView textSize;
				ImageView icon;
			}
		}

}
