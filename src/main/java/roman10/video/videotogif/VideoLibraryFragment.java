/*
 * Lists the device's videos from MediaStore, newest first, each row showing a name and a thumbnail
 * loaded in the background; tapping a row opens it in VideoEditActivity. refresh fills two
 * parallel lists of paths and names that the adapter reads by position, so they must keep the same
 * length and order. The ImageFetcher is paused while the list flings, drops pending loads in
 * onPause, resumes in onResume and clears its cache in onDestroy. onPause saves the scroll spot
 * and onResume restores it.
 */
package roman10.video.videotogif;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

import roman10.bitmapcache.ImageCache;
import roman10.bitmapcache.ImageFetcher;
import roman10.utils.Constants;
import roman10.utils.Logger;
import roman10.utils.PreferenceSettings;

/**
 * fragment to show the videos of the device, newest first, as MediaStore knows them.
 */
public class VideoLibraryFragment extends SherlockListFragment {
	private Context mContext;
	private TextView mTextEmpty;
	private ImageFetcher mImageFetcher;
	/** paths and names of the listed videos, in the same order */
	private final ArrayList<String> mPaths = new ArrayList<String>();
	private final ArrayList<String> mNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Thumbnails are decoded at this width in pixels, and the height follows each file's
		// aspect.
		int thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext, Constants.THUMB_CACHE_DIR_NAME);
		// Lets the memory cache hold a tenth of the heap limit, counted in kilobytes; with a 64 MB
		// limit that is (int)(0.1 * 67108864 / 1024) = 6553 KB of thumbnails.
		cacheParams.setMemCacheSizePercent(0.1f);
		mImageFetcher = new ImageFetcher(mContext, thumbSize);
		mImageFetcher.setLoadingImage(R.drawable.graycolor);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gif_library_fragment, container, false);
		mTextEmpty = (TextView) view.findViewById(R.id.emptyText);
		mTextEmpty.setText(R.string.video_library_empty);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new VideoListAdapter());
		getListView().setFastScrollEnabled(true);
		// Pause fetcher to ensure smoother scrolling when flinging
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Any state other than a fling, including idle and touch scrolling, lets paused
				// loads go on.
				mImageFetcher.setPauseWork(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * reloads the videos from MediaStore, newest first.
	 */
	public void refresh() {
		mPaths.clear();
		mNames.clear();
		// DATA is the file path used for thumbnails and for VideoEditActivity; the column indexes
		// 0 and 1 below follow this projection order.
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME},
				null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
		while (cursor.moveToNext()) {
			mPaths.add(cursor.getString(0));
			mNames.add(cursor.getString(1));
		}
		cursor.close();
		Logger.d(this, "No. of videos: " + mPaths.size());
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		// An empty result hides the list and shows the empty text instead, and the reverse
		// otherwise.
		getListView().setVisibility(mPaths.isEmpty() ? View.GONE : View.VISIBLE);
		mTextEmpty.setVisibility(mPaths.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * opens the selected video in VideoEditActivity.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(mContext, VideoEditActivity.class);
		// The position maps straight to mPaths, because the adapter builds row n from entry n.
		intent.putExtra(VideoEditActivity.VIDEO_PATH_DATA, mPaths.get(position));
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list and returns to the scroll spot that onPause saved.
		refresh();
		// Clears the flag that onPause set, so thumbnail loads for the reloaded rows are not
		// abandoned.
		mImageFetcher.setExitTasksEarly(false);
		getListView().setSelectionFromTop(PreferenceSettings.getVideoTabIndex(mContext),
				PreferenceSettings.getVideoTabTop(mContext));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending thumbnail loads return without decoding while the fragment is paused.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		// Saves the first visible row and its pixel offset.
		View topView = getListView().getChildAt(0);
		// With no visible row, as in an empty list, offset 0 is saved.
		PreferenceSettings.setVideoTabTop(mContext, topView == null ? 0 : topView.getTop());
		PreferenceSettings.setVideoTabIndex(mContext, getListView().getFirstVisiblePosition());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops all cached thumbnails from memory.
		mImageFetcher.closeCache();
	}

	/**
	 * one row per video: its thumbnail and name.
	 */
	private class VideoListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return mPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled; a new one is inflated only when there is none to reuse.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.file_browser_row, parent, false);
			}
			((TextView) convertView.findViewById(R.id.folder_browser_row_title)).setText(mNames.get(position));
			// loadImage tags the icon with this path, so a recycled row that is rebound before its
			// old load finishes shows only its newest thumbnail.
			mImageFetcher.loadImage(mPaths.get(position), (ImageView) convertView.findViewById(R.id.folder_browser_row_icon));
			return convertView;
		}
	}
}
