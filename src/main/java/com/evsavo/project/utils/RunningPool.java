/*
 * Holds app-wide settings in a lazily created singleton, each cached in a field and persisted
 * through SPUtils preferences: the temperature unit, a current temperature, a time stored as
 * "hours,minutes,seconds", the chosen alarm ring and two sharing switches. Getters load from
 * preferences on first use, and setters update the cache and the stored value together. The ring
 * part also plays the chosen sound, and initRingtone picks a default from the device's internal
 * ringtones when none is stored.
 */
package com.evsavo.project.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio;
import android.text.TextUtils;
import android.util.Log;

import com.evsavo.project.R;
import com.evsavo.project.bean.RecordInfo;
import com.evsavo.project.bean.RingInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RunningPool {

	private static RunningPool instance;
	private RecordInfo recordInfo;
	private String temUnix;
	private String time;
	private int temperature;

	private RingInfo ringInfo;

	private String hourUnit;
	private String minuteUnit;
	private String secondUnit;

	private boolean isFaceBookEnable;
	private boolean isTwitterEnable;

	private RunningPool() {
	};

	private Ringtone mRingtone;

	public static RunningPool getInstance() {
		if (instance == null) {
			instance = new RunningPool();
		}
		return instance;
	}

	public RecordInfo getRecordInfo() {
		return recordInfo;
	}

	public void setRecordInfo(RecordInfo recordInfo) {
		this.recordInfo = recordInfo;
	}

	public String getTemUnix(Context context) {
		if (TextUtils.isEmpty(temUnix)) {
			// This is loaded only once, and an unset preference gives "C".
			temUnix = SPUtils.getStringPreference(context, "KEY_TEMPERATURE_UNIT", "C");
		}
		return temUnix;
	}

	public void setTemUnix(Context context, String temUnix) {
		this.temUnix = temUnix;
		SPUtils.setEntryPreference(context, "KEY_TEMPERATURE_UNIT", temUnix);
	}

	public int getTemperature(Context context) {
		// Zero also means "not loaded", so a stored temperature of 0 is read from preferences
		// again on every call.
		if (temperature == 0)
			temperature = SPUtils.getIntPreference(context, "KEY_CUR_TEMPERATURE", 0);
		return temperature;
	}

	public void setTemperature(Context context, int temperature) {
		this.temperature = temperature;
		// Only the stored value is capped. Setting 350 keeps 350 in the cache but writes 300, so
		// after the process restarts getTemperature returns 300.
		int newTemperature = temperature > 300 ? 300 : temperature;
		SPUtils.setEntryPreference(context, "KEY_CUR_TEMPERATURE", newTemperature);
		Log.v("bbq", "保存完成");
	}

	public String getTime(Context context) {
		if (TextUtils.isEmpty(time))
			time = SPUtils.getStringPreference(context, "KEY_CUR_TIME", "0,0,0");
		return time;
	}

	/** 返回 00小时00分00秒 形式String */
	public String getTimeToString(Context context) {
		time = getTime(context);
		String[] times = time.split(",");
		if (TextUtils.isEmpty(hourUnit))
			hourUnit = context.getString(R.string.set_time_hour);
		if (TextUtils.isEmpty(minuteUnit))
			minuteUnit = context.getString(R.string.set_time_minute);
		if (TextUtils.isEmpty(secondUnit))
			secondUnit = context.getString(R.string.set_time_second);
		// Each part is passed to StringUtils.stringFill with width 2 and "0", then joined with the
		// unit strings. The unit strings are read from resources once and then kept.
		return StringUtils.stringFill(times[0], 2, "0", true) + " " + hourUnit + " " + StringUtils.stringFill(times[1], 2, "0", true) + " "
				+ minuteUnit + " " + StringUtils.stringFill(times[2], 2, "0", true) + " " + secondUnit;
	}

	/** 返回总秒数 */
	public long getTimeToSecond(Context context) {
		time = getTime(context);
		String[] times = time.split(",");
		// Expects three comma-separated integers with hours first. For example, "1,30,5" gives
		// 1*3600 + 30*60 + 5 = 5405 seconds.
		return Integer.valueOf(times[0]) * 60 * 60 + Integer.valueOf(times[1]) * 60 + Integer.valueOf(times[2]);
	}

	public void setTime(Context context, String time) {
		this.time = time;
		SPUtils.setEntryPreference(context, "KEY_CUR_TIME", time);
	}

	/** 返回当前选择的铃声 */
	public RingInfo getRingInfo(Context context) {
		if (ringInfo == null) {
			// The ring is stored as "id,name,data": the id runs to the first comma and the file
			// path from the last one, so a name may hold commas.
			String info = SPUtils.getStringPreference(context, "KEY_CURRENT_RING_ID", null);
			if (!TextUtils.isEmpty(info)) {
				int first = info.indexOf(","), last = info.lastIndexOf(",");
				ringInfo = new RingInfo(info.substring(0, first), info.substring(first + 1, last), info.substring(last + 1));
			}
		}
		return ringInfo;
	}

	/** 保存当前选择的铃声 */
	public void setRingInfo(Context context, RingInfo ringInfo) {
		this.ringInfo = ringInfo;
		// Writes the ring in the "id,name,data" form that getRingInfo parses. startPlayRing later
		// uses the data part as a file path.
		SPUtils.setEntryPreference(context, "KEY_CURRENT_RING_ID", ringInfo.getId() + "," + ringInfo.getName() + "," + ringInfo.getData());
	}

	/** 停止播放当前选择的铃声 */
	public void stopPlayRing() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}

	/** 开始播放当前选择的铃声 */
	public void startPlayRing(Context context) {
		RingInfo ringInfo = getRingInfo(context);
		if (ringInfo == null)
			return;
		// Stops any ring already playing, so this object holds at most one Ringtone.
		stopPlayRing();
		mRingtone = RingtoneManager.getRingtone(context, Uri.fromFile(new File(ringInfo.getData())));
		// A file that is gone or cannot be opened gives no ringtone, and nothing plays.
		if (mRingtone == null)
			return;
		// The ring plays on the alarm stream, so the alarm volume setting governs how loud it is.
		mRingtone.setStreamType(AudioManager.STREAM_ALARM);
		mRingtone.play();
	}

	/** 初始化默认的铃声 */
	@SuppressLint("NewApi")
	public void initRingtone(final Context context) {
		// Does nothing when a ring is already stored, so this default does not replace an existing
		// choice.
		if (getInstance().getRingInfo(context) != null)
			return;
		new AsyncTask<Void, Void, List<RingInfo>>() {
			@Override
			protected List<RingInfo> doInBackground(Void... params) {
				List<RingInfo> ringInfoList = new ArrayList<RingInfo>();
				// Selects internal media rows whose IS_RINGTONE column is not 0, ordered by _ID
				// ascending, so the default becomes the ringtone with the lowest id.
				String wherePhrase = Audio.Media.IS_RINGTONE + " != ?";
				Cursor cursor = context.getContentResolver().query(Audio.Media.INTERNAL_CONTENT_URI, new String[] { Audio.Media._ID,
						Audio.Media.TITLE, Audio.Media.DATA }, wherePhrase, new String[] { "0" }, BaseColumns._ID + " asc");
				if (cursor == null)
					return ringInfoList;
				while (cursor.moveToNext()) {
					ringInfoList.add(new RingInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
				}
				cursor.close();
				return ringInfoList;
			}

			@Override
			protected void onPostExecute(List<RingInfo> result) {
				// Checked again on the main thread because a ring may have been chosen while the
				// query ran. An empty list leaves no ring set.
				if (getInstance().getRingInfo(context) == null && !result.isEmpty()) {
					getInstance().setRingInfo(context, result.get(0));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public boolean isFaceBookEnable(Context context) {
		// The flag is read from preferences on every call, with true as the default, and the field
		// only mirrors the last value read or set.
		isFaceBookEnable = SPUtils.getBooleanPreference(context, "KEY_FACEBOOK_ENABLE", true);
		return isFaceBookEnable;
	}

	public void setFaceBookEnable(Context context, boolean isFaceBookEnable) {
		this.isFaceBookEnable = isFaceBookEnable;
		SPUtils.setEntryPreference(context, "KEY_FACEBOOK_ENABLE", isFaceBookEnable);
	}

	public boolean isTwitterEnable(Context context) {
		isTwitterEnable = SPUtils.getBooleanPreference(context, "KEY_TWITTER_ENABLE", true);
		return isTwitterEnable;
	}

	public void setTwitterEnable(Context context, boolean isTwitterEnable) {
		this.isTwitterEnable = isTwitterEnable;
		SPUtils.setEntryPreference(context, "KEY_TWITTER_ENABLE", isTwitterEnable);
	}

}
