/*
 * Lets the user manage cooking records, each a named list of temperature entries, and tune the
 * entries of the current one. Records are loaded from preferences into mListRecord, and the
 * current record lives in RunningPool; SwitchContentView shows the records and reports a choice
 * through onSwitchItemChilck, which rebuilds the entry rows with buildRecordInfo. Holding a plus
 * or minus button drives a Timer that steps the entry by one degree and posts each step to the
 * main thread, where checkClickEnable enforces limits. Edits go to storage through save and out to
 * other parts through notifyRecodeChange, which stores the current record and sends the
 * RECORD_CHANGE broadcast.
 */
package com.evsavo.project.ui.fragment.set;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsavo.project.R;
import com.evsavo.project.bean.RecordEntry;
import com.evsavo.project.bean.RecordInfo;
import com.evsavo.project.broadcast.SetChangeBroadCast;
import com.evsavo.project.ui.fragment.BaseFragment;
import com.evsavo.project.ui.view.SwitchContentView;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.SPUtils;
import com.evsavo.project.utils.StringUtils;
import com.evsavo.project.utils.TemperatureUtils;
import com.evsavo.project.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordFragment extends BaseFragment implements View.OnClickListener,SwitchContentView.OnSwitchItemChickListener{

	private TextView mRemoveRecordView;
	private TextView mAddRecordView;

	private SwitchContentView mSwitchContentView;
	private LinearLayout mRecordItemLayout;

	private TextView mResetTempView;

	/**
	 * At most one timer and task run at a time; both are rebuilt on each press and set to null
	 * when stopped.
	 */
	private Timer mUpdateTempTimer;
	private TimerTask mUpdateTempTimerTask;

	/**
	 * Step directions passed to startUpdateTemp; the timer task picks plus or minus one degree
	 * from them.
	 */
	private final int UDDATE_TYPE_ADD=0;
	private final int UPDATE_TYPE_REDUCE=1;

	/**
	 * Every record known to this screen, as read from preferences; save writes the whole list
	 * back, and add, remove and rename change it in place.
	 */
	private List<RecordInfo> mListRecord;

	@Override
	protected int getLayoutId() {
		return R.layout.layout_record;
	}

	@Override
	protected boolean isActionBar() {
		return true;
	}

	@Override
	protected void initView(View view) {
		// The reset button restores the first enabled entry of the current record to its initial
		// temperature.
		mResetTempView= view.findViewById(R.id.record_set_temperature_reset);
		mSwitchContentView = view.findViewById(R.id.switch_content_view);
		mRecordItemLayout = view.findViewById(R.id.record_set_temperature_layout);
		mSwitchContentView.setOnSwitchItemChickListener(this);

		setActionBarLeftIcon(R.drawable.icon_actionbar_back);
		setActionBarLeftText(getResources().getString(R.string.menu_set_text), false);
		setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.record_title_text));
		setActionBarRight(createRightLayout());
		setActionBarLeftOnChickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		mResetTempView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean needReset=false;
				RecordInfo info = RunningPool.getInstance().getRecordInfo();
				// only the first enabled entry is considered
				for (RecordEntry entry : info.getRecordEntrys()) {
					if(entry.getEnable()==1){
						if(entry.getTemperatureValue() != entry.getInittemperatureValue()){
							needReset=true;
							entry.setTemperatureValue(entry.getInittemperatureValue());
						}
						break;
					}
				}
				// Saving, broadcasting and rebuilding run only when a value really changed; for
				// example an entry at 103 with initial 100 goes back to 100, while one already at
				// 100 does nothing.
				if(needReset){
					save();
					notifyRecodeChange(false);
					buildRecordInfo(info);
				}
			}
		});
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// SPUtils fills this list, and the switch view then gets the current record plus the list
		// to show.
		mListRecord = new ArrayList<RecordInfo>();
		SPUtils.setupRecordList(getActivity(), mListRecord);
		RecordInfo info = RunningPool.getInstance().getRecordInfo();
		mSwitchContentView.setSwitchContents(info, mListRecord);
	}

	private View createRightLayout() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_record_action_right, null);
		mAddRecordView = v.findViewById(R.id.record_set_add);
		mRemoveRecordView = v.findViewById(R.id.record_set_remove);
		mAddRecordView.setOnClickListener(this);
		mRemoveRecordView.setOnClickListener(this);
		return v;
	}

	/**
	 * Handles the add and remove buttons of the action bar layout built in createRightLayout.
	 */
	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.record_set_add:
			showAddRecord();
			break;
		case R.id.record_set_remove:
			showRemoveRecord();
			break;
		}
	}

	/**
	 * Starts a repeating one-degree step on entry, stopping any earlier run first so two presses
	 * never step together.
	 */
	private void startUpdateTemp(final int updateType,final RecordInfo record,final RecordEntry entry,final String temType, final TextView temperatureView, final View itemView) {
		stopUpdateTemp();
		// A cancelled java.util.Timer cannot take new tasks, so a fresh Timer and TimerTask are
		// made for each press.
		if(mUpdateTempTimer == null){
			mUpdateTempTimer = new Timer();
		}
		if(mUpdateTempTimerTask == null){
			mUpdateTempTimerTask = new TimerTask() {

				@Override
				public void run() {
					int v=0;
					switch(updateType){
					case UDDATE_TYPE_ADD:
						// Stored values change by whole degrees, whatever unit is shown.
						v=entry.getTemperatureValue()+1;
						break;
					case UPDATE_TYPE_REDUCE:
						v=entry.getTemperatureValue()-1;
						break;
					}
					entry.setTemperatureValue(v);
					// The stored value is converted for display only when the saved unit is not
					// "C".
					final int vaule = temType.equals("C")?entry.getTemperatureValue():TemperatureUtils.centigradeToFahrenheit(entry.getTemperatureValue());
					// The task runs on the timer thread, so the label and button state are updated
					// on the main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							// A step posted before the screen went is dropped.
							if(!isAdded()) return;
							temperatureView.setText(String.valueOf(vaule)+"°"+temType);
							checkClickEnable(record, entry, itemView);
						}
					});
				}
			};
		}

		// The first step runs at once and then every 200 ms; holding plus from 100 gives 101 at
		// once and 102 after 200 ms.
		mUpdateTempTimer.schedule(mUpdateTempTimerTask, 0, 200);
	}

	/**
	 * Safe to call when nothing is running. It always broadcasts a change with needUpdateLoading
	 * set to true, even when no timer was active, so every ACTION_UP or ACTION_CANCEL and every
	 * limit hit sends a broadcast.
	 */
	private void stopUpdateTemp() {
		Log.d("bbq", "stopTime");
		if(mUpdateTempTimer!=null){
			mUpdateTempTimer.cancel();
		}
		if(mUpdateTempTimerTask!=null){
			mUpdateTempTimerTask.cancel();
		}
		// Nulling both lets the next startUpdateTemp build a new timer.
		mUpdateTempTimer = null;
		mUpdateTempTimerTask = null;
		notifyRecodeChange(true);
	}

	/**
	 * With isInit set only the rows are rebuilt; a choice made by the user is also saved and
	 * broadcast.
	 */
	@Override
	public void onSwitchItemChilck(final RecordInfo recordInfo,boolean isInit) {
		RunningPool.getInstance().setRecordInfo(recordInfo);
		buildRecordInfo(recordInfo);
		if(!isInit){
			save();
			notifyRecodeChange(false);
		}
	}

	/**
	 * Rebuilds every entry row of recordInfo and sets the remove button, which is disabled for a
	 * default record (getDefault() equal to 1).
	 */
	private void buildRecordInfo(final RecordInfo recordInfo) {

		if(recordInfo.getDefault()==1){
			mRemoveRecordView.setEnabled(false);
			mRemoveRecordView.setTextColor(getResources().getColor(R.color.bg_divide_line));
			mRemoveRecordView.setBackgroundResource(R.drawable.delete_record_drawable);
		}else{
			mRemoveRecordView.setEnabled(true);
			mRemoveRecordView.setTextColor(getResources().getColor(R.color.color_app_normal));
			mRemoveRecordView.setBackgroundResource(R.drawable.unit_no_check_drawable);
		}
		// The display unit is read once here and captured by every row's listeners, so a unit
		// change shows after the next rebuild.
		final String temType = SPUtils.getStringPreference(getActivity(), "KEY_TEMPERATURE_UNIT", "C");
		mRecordItemLayout.removeAllViews();
		for (final RecordEntry entry : recordInfo.getRecordEntrys()) {
			final View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_record_item, null);
			// A name of -1 means the entry has no string resource and shows its own text from
			// getNameD instead.
			if(entry.getName()!=-1){
				((TextView)itemView.findViewById(R.id.record_set_temperature_text)).setText(getResources().getString(entry.getName()));
			}else if(!TextUtils.isEmpty(entry.getNameD())){
				((TextView)itemView.findViewById(R.id.record_set_temperature_text)).setText(entry.getNameD());
			}
			// Only entries with their own text can be renamed by tapping the name.
			if(entry.getName() == -1){
				itemView.findViewById(R.id.record_set_temperature_text).setClickable(true);
				itemView.findViewById(R.id.record_set_temperature_text).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						changeRecord(entry);
					}
				});
			}else{
				itemView.findViewById(R.id.record_set_temperature_text).setClickable(false);
			}
			final TextView temperatureView = itemView.findViewById(R.id.record_set_temperature_value);
			final int vaule = temType.equals("C")?entry.getTemperatureValue():TemperatureUtils.centigradeToFahrenheit(entry.getTemperatureValue());
			temperatureView.setText(String.valueOf(vaule)+"°"+temType);

			// Returning true from these listeners keeps the whole gesture, so UP or CANCEL reach
			// the same listener that started the timer.
			itemView.findViewById(R.id.record_set_temperature_add).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A gesture that ends with ACTION_CANCEL stops the timer as UP does.
					// Returning true consumes the gesture.
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						startUpdateTemp(UDDATE_TYPE_ADD,recordInfo,entry,temType,temperatureView,itemView);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						stopUpdateTemp();
						break;
					}
					return true;
				}
			});
			itemView.findViewById(R.id.record_set_temperature_reduce).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						startUpdateTemp(UPDATE_TYPE_REDUCE,recordInfo,entry,temType,temperatureView,itemView);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						stopUpdateTemp();
						break;
					}
					return true;
				}
			});

			// Tapping a row makes its entry the only enabled one in the record and highlights only
			// that row; it broadcasts the change but does not save it here.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for (int i = 0; i < mRecordItemLayout.getChildCount(); i++) {
						mRecordItemLayout.getChildAt(i).setBackgroundResource(0);
					}
					itemView.setBackgroundResource(R.color.bg_check_record);
					for (int i = 0; i < recordInfo.getRecordEntrys().size(); i++) {
						RecordEntry entry1 = recordInfo.getRecordEntrys().get(i);
						if(entry1 != entry){
							entry1.setEnable(0);
						}else{
							entry.setEnable(1);
						}
					}
					notifyRecodeChange(false);
				}
			});

			// The highlight at build time follows the stored enable flag, so exactly the enabled
			// entries start highlighted.
			if(entry.getEnable()==1){
				itemView.setBackgroundResource(R.color.bg_check_record);
			}else{
				itemView.setBackgroundResource(0);
			}
			mRecordItemLayout.addView(itemView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			// Run per row at build time, so an entry already at a limit starts with that button
			// disabled and also triggers stopUpdateTemp.
			checkClickEnable(recordInfo, entry, itemView);
		}
	}

	/**
	 * Enables or greys the plus and minus buttons from the stored value and stops any running
	 * timer when a limit is reached. A default record may move only two degrees from the initial
	 * value: with initial 100, minus is off at 98 and plus at 102. Other records are bounded from
	 * -30 to 300 on the stored value.
	 */
	private void checkClickEnable(RecordInfo record, RecordEntry entry,final View itemView) {
		TextView reduceView = itemView.findViewById(R.id.record_set_temperature_reduce);
		TextView addView = itemView.findViewById(R.id.record_set_temperature_add);
		if(record.getDefault() == 1){
			if(entry.getTemperatureValue()<= entry.getInittemperatureValue()-2){
				stopUpdateTemp();
				reduceView.setEnabled(false);
				reduceView.setTextColor(getResources().getColor(R.color.half_white));
			}else{
				reduceView.setEnabled(true);
				reduceView.setTextColor(getResources().getColor(R.color.color_app_normal));
			}

			if(entry.getTemperatureValue() >= entry.getInittemperatureValue()+2){
				stopUpdateTemp();
				addView.setEnabled(false);
				addView.setTextColor(getResources().getColor(R.color.half_white));
			}else{
				addView.setEnabled(true);
				addView.setTextColor(getResources().getColor(R.color.color_app_normal));
			}
		}else{
			if(entry.getTemperatureValue()<=-30){
				stopUpdateTemp();
				reduceView.setEnabled(false);
				reduceView.setTextColor(getResources().getColor(R.color.half_white));
			}else{
				reduceView.setEnabled(true);
				reduceView.setTextColor(getResources().getColor(R.color.color_app_normal));

			}

			if(entry.getTemperatureValue() >= 300){
				stopUpdateTemp();
				addView.setEnabled(false);
				addView.setTextColor(getResources().getColor(R.color.half_white));
			}else{
				addView.setEnabled(true);
				addView.setTextColor(getResources().getColor(R.color.color_app_normal));
			}
		}
	}

	/**
	 * Opens a rename dialog for an entry with its own text, limited to 10 characters, and applies
	 * the new name to every entry in every record whose ID matches.
	 */
	private void changeRecord(final RecordEntry entry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.record_mature_text_t);
		final EditText recordNameEdit=new EditText(getActivity());
		recordNameEdit.setHint(R.string.record_dialog_hint);
		recordNameEdit.setTextColor(getResources().getColor(R.color.color_app_normal));
		recordNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		recordNameEdit.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(10)
		});
		// An entry with a resource name shows that resource in the field; only entries with a name
		// of -1 reach this dialog from the rows.
		if(entry.getName() == -1){
			recordNameEdit.setText(entry.getNameD());
		}else{
			recordNameEdit.setText(entry.getName());
		}
		builder.setView(recordNameEdit);

		builder.setPositiveButton(R.string.record_dialog_sure, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String recordName = recordNameEdit.getText().toString();
				if(TextUtils.isEmpty(recordName)){
					Toast.makeText(getActivity(), R.string.record_dialog_add_no_name, Toast.LENGTH_SHORT).show();
				}else{
					boolean needSave=false;
					RecordInfo recordResult=null;
					for (int i = 0; i < mListRecord.size(); i++) {
						RecordInfo record = mListRecord.get(i);
						boolean need=false;
						List<RecordEntry> recordEntrys = record.getRecordEntrys();
						for (int j = 0; j < recordEntrys.size(); j++) {
							RecordEntry recordEntry = recordEntrys.get(j);
							if(recordEntry.getID().equals(entry.getID())){
								// Only entries that already carry their own text and have no
								// resource name are renamed; others with the same ID are left as
								// they are.
								if(!TextUtils.isEmpty(recordEntry.getNameD()) && recordEntry.getName()==-1){
									needSave=true;
									need=true;
									recordResult=record;
									recordEntry.setNameD(recordName);
									recordEntry.setName(-1);
								}
							}
						}
						if(need){
							record.setRecordEntrys(recordEntrys);
							mListRecord.set(i, record);
						}
					}

					// The screen is rebuilt from the last record that matched, then the whole list
					// is saved; nothing is broadcast here.
					if(needSave){
						if(recordResult!=null){
							buildRecordInfo(recordResult);
						}
						save();
					}
				}
			}
		});
		builder.setNeutralButton(R.string.record_dialog_cancel, null);
		builder.show();
	}


	/**
	 * Creates a new non-default record holding four entries of 100 °C (current and initial), with
	 * the first one enabled. On confirmation it becomes the current record, is shown, saved and
	 * broadcast.
	 */
	private void showAddRecord() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.record_dialog_add_title_text);
		final EditText recordNameEdit=new EditText(getActivity());
		recordNameEdit.setHint(R.string.record_dialog_hint);
		recordNameEdit.setTextColor(getResources().getColor(R.color.color_app_normal));
		recordNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		recordNameEdit.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(10)
		});
		builder.setView(recordNameEdit);

		builder.setPositiveButton(R.string.record_dialog_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String recordName = recordNameEdit.getText().toString();
				if(TextUtils.isEmpty(recordName)){
					Toast.makeText(getActivity(), R.string.record_dialog_add_no_name, Toast.LENGTH_SHORT).show();
				}else{
					List<RecordEntry> recordEntryList=new ArrayList<RecordEntry>();

					RecordEntry entry=null;
					// Each entry gets a fresh code from StringUtils.getRandomCode as its ID, which
					// changeRecord later matches on.
					for (int i = 0; i < 4; i++) {
						entry = new RecordEntry(-1,100, 100, i==0?1:0, getString(R.string.record_setting_temperature), StringUtils.getRandomCode());
						recordEntryList.add(entry);
					}
					RecordInfo info = new RecordInfo(recordNameEdit.getText().toString(), recordEntryList,0);
					mListRecord.add(info);
					// The new record becomes current before the switch view is refreshed, so the
					// view shows it as selected.
					RunningPool.getInstance().setRecordInfo(info);
					mSwitchContentView.setSwitchContents(info,mListRecord);
					save();
					notifyRecodeChange(false);
					dialog.cancel();
				}
			}
		});
		builder.setNeutralButton(R.string.record_dialog_cancel, null);
		builder.show();
	}

	/**
	 * Asks before deleting the current record; with no current record it only disables the remove
	 * button.
	 */
	private void showRemoveRecord() {
		RecordInfo info = RunningPool.getInstance().getRecordInfo();
		if(info == null){
			mRemoveRecordView.setEnabled(false);
			mRemoveRecordView.setTextColor(getResources().getColor(R.color.bg_divide_line));
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.record_dialog_remove_message);
			builder.setPositiveButton(R.string.record_dialog_sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After removal the last record in the list becomes current, and the list is
					// saved and broadcast.
					mListRecord.remove(RunningPool.getInstance().getRecordInfo());
					RunningPool.getInstance().setRecordInfo(mListRecord.get(mListRecord.size()-1));
					mSwitchContentView.setSwitchContents(RunningPool.getInstance().getRecordInfo(),mListRecord);
					save();
					notifyRecodeChange(false);
					dialog.cancel();
				}
			});
			builder.setNeutralButton(R.string.record_dialog_cancel, null);
			builder.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopUpdateTemp();
		save();
	}
	private void save() {
		SPUtils.addRecordList(getActivity(), mListRecord);
	}

	/**
	 * Falls back to the first stored record when none is current, writes the current record to
	 * preferences, then sends RECORD_CHANGE with needUpdateLoading.
	 */
	private void notifyRecodeChange(boolean needUpdateLoading) {
		if(RunningPool.getInstance().getRecordInfo()==null){
			RunningPool.getInstance().setRecordInfo(mListRecord.get(0));
		}
		SPUtils.setCurRecordInfo(getActivity(),RunningPool.getInstance().getRecordInfo());
		SetChangeBroadCast.sendSetBroadcast(getActivity(),"com.evsavo.project.RECORD_CHANGE", 0,needUpdateLoading);
	}
}
