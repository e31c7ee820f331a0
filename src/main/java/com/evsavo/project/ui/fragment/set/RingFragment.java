/*
 * Shows up to 20 ringtones from the device's internal media store and lets the user pick one.
 * initData loads the list on a background task and then sets the saved ring, or the first result
 * when none is saved, as the marked one. A tap stores the chosen RingInfo in RunningPool, moves
 * the check mark through mRingID, which the adapter reads for every row, and plays the ring;
 * leaving the screen stops playback.
 */
package com.evsavo.project.ui.fragment.set;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavo.project.R;
import com.evsavo.project.bean.RingInfo;
import com.evsavo.project.ui.fragment.BaseFragment;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class RingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView mRingListView;
	/**
	 * ID of the ring that gets the check mark; while it is empty or null no row is marked.
	 */
	private String mRingID;
	private RingAdapter mRingAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.layout_set_ring;
	}

	@Override
	protected boolean isActionBar() {
		return true;
	}

	@Override
	protected void initView(View view) {
		mRingListView = view.findViewById(R.id.set_ring_list);

		setActionBarLeftIcon(R.drawable.icon_actionbar_back);
		setActionBarLeftText(getResources().getString(R.string.menu_set_text), false);
		setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.ring_title_text));
		setActionBarLeftOnChickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// The task keeps the application context, as the screen may be left before it ends.
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Void, Void, List<RingInfo>>(){

			@Override
			protected List<RingInfo> doInBackground(Void... params) {
				List<RingInfo> list = new ArrayList<RingInfo>();
				// Asks for rows whose IS_RINGTONE is not "0", ordered by _ID ascending; the
				// projection order makes columns 0, 1 and 2 the ID, title and file path.
				Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
						MediaStore.Audio.Media.IS_RINGTONE+" != ?", new String[]{"0"}, MediaStore.Audio.Media._ID + " asc");
				if(cursor == null){
					return list;
				}
				while(cursor.moveToNext()){
					// Reading stops at 20 rows, so with 35 ringtones only the 20 lowest IDs are
					// listed.
					if(list.size()<20){
						list.add(new RingInfo(cursor.getString(0),cursor.getString(1),cursor.getString(2)));
					}else{
						break;
					}
				}
				cursor.close();
				return list;
			}

			@Override
			protected void onPostExecute(List<RingInfo> result) {
				// Nothing is shown once the screen is gone.
				if(!isAdded()){
					return;
				}
				RingInfo ringInfo = RunningPool.getInstance().getRingInfo(getActivity());
				if(ringInfo == null){
					// With no saved ring the first result, if there is one, becomes the default.
					if(!result.isEmpty()){
						mRingID = result.get(0).getId();
						RunningPool.getInstance().setRingInfo(getActivity(),result.get(0));
					}
				}else{
					mRingID = ringInfo.getId();
				}

				mRingAdapter = new RingAdapter(result);
				mRingListView.setAdapter(mRingAdapter);
				mRingListView.setOnItemClickListener(RingFragment.this);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Saves the tapped ring, redraws the list so the check moves to it, and plays it at once.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		RingInfo ringInfo = (RingInfo) parent.getAdapter().getItem(position);
		RunningPool.getInstance().setRingInfo(getActivity(), ringInfo);
		mRingID = ringInfo.getId();
		mRingAdapter.notifyDataSetChanged();
		RunningPool.getInstance().startPlayRing(getActivity());
	}

	private class RingAdapter extends BaseAdapter{

		private List<RingInfo> mList;

		public RingAdapter(List<RingInfo> list){
			mList=list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows are identified by position, since the list does not change after loading.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row view keeps its Hold in the tag, so reused views skip the findViewById
			// calls.
			Hold hold;
			if(convertView==null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_set_ring_adapter_item, null);
				hold=new Hold();
				hold.name = convertView.findViewById(R.id.set_ring_adapter_text);
				hold.check= convertView.findViewById(R.id.set_ring_adapter_check);
				convertView.setTag(hold);
			}else{
				hold = (Hold) convertView.getTag();
			}

			RingInfo ringInfo = mList.get(position);
			hold.name.setText(ringInfo.getName());

			if(TextUtils.isEmpty(mRingID)){
				hold.check.setVisibility(View.INVISIBLE);
			}else{
				if(ringInfo.getId().equals(mRingID)){
					hold.check.setVisibility(View.VISIBLE);
				}else{
					hold.check.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

	}

	private class Hold{

		public TextView name;
		public ImageView check;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any ring that was started by a selection on this screen.
		RunningPool.getInstance().stopPlayRing();
	}
}
