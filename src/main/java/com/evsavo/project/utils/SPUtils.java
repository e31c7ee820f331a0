/*
 * Reads and writes app settings in the private SharedPreferences file "BBQ_PREFERENCE", and stores
 * cooking records there as delimited strings. The typed getters fall back to the caller's default
 * on any exception. The setters write with commit(), which blocks until the file is written. The
 * record list lives under "KEY_RECORD": records are joined by "∮", each record is written as
 * name@default@entries, entries are joined by "§", and each entry's six fields are joined by
 * "#-#". scanDefaultRecord seeds eight built-in records whenever that key is empty, and addRecord
 * and setupRecordList read through it, so they always see at least one record. The selected record
 * is kept apart under "KEY_CURRENT_RECORD" in the same single-record format.
 */
package com.evsavo.project.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evsavo.project.R;
import com.evsavo.project.bean.RecordEntry;
import com.evsavo.project.bean.RecordInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * SPUtils
 */
public class SPUtils {

	/**
	 * 获取指定名称的preferences
	 * 
	 * @param context
	 * @param preferenceTag
	 *            preferences名称
	 * @return SharedPreferences
	 */
	public static SharedPreferences getSharedPreferences(Context context,
			String preferenceTag) {
		// Unlike most methods here, this takes the file name from the caller, so it can open a
		// file other than "BBQ_PREFERENCE"; MODE_PRIVATE keeps the file readable only by this app.
		return context.getSharedPreferences(preferenceTag,
				Context.MODE_PRIVATE);
	}

	/**
	 * 从preferences中读取string值
	 * 
	 * @param context
	 * @param key
	 *            key
	 * @param defValue
	 *            默认值
	 * @return String
	 */
	public static String getStringPreference(Context context, String key,
			String defValue) {
		// SharedPreferences throws ClassCastException when the key holds a non-String value; the
		// catch logs it and returns defValue instead, so a type mismatch reads the same as a
		// missing key.
		try {
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("BBQ_PREFERENCE",
							Context.MODE_PRIVATE);
			return mySharedPreferences.getString(key, defValue);
		} catch (Exception e) {
			Log.w("TAG", e);
		}
		return defValue;
	}

	/**
	 * 从preferences中读取int值
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 * @return int
	 */
	public static int getIntPreference(Context context, String key, int defValue) {
		try {
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("BBQ_PREFERENCE",
							Context.MODE_PRIVATE);
			// A key written as a Long through setEntryPreference makes getInt throw
			// ClassCastException, which ends in the catch below and yields defValue.
			return mySharedPreferences.getInt(key, defValue);
		} catch (Exception e) {
			Log.w("TAG", e);
		}
		return defValue;
	}

	/**
	 * 从preferences中读取long值
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 * @return long
	 */
	public static long getLongPreference(Context context, String key,
			long defValue) {
		try {
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("BBQ_PREFERENCE",
							Context.MODE_PRIVATE);
			// An int stored under the key is not widened to long; getLong throws, and the caller
			// gets defValue.
			return mySharedPreferences.getLong(key, defValue);
		} catch (Exception e) {
			Log.w("TAG", e);
		}
		return defValue;
	}

	/**
	 * 从preferences中读取boolean值
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 * @return boolean
	 */
	public static boolean getBooleanPreference(Context context, String key,
			boolean defValue) {
		try {
			SharedPreferences mySharedPreferences = context
					.getSharedPreferences("BBQ_PREFERENCE",
							Context.MODE_PRIVATE);
			// As with the other typed getters, a value stored as the String "true" is a type
			// mismatch here and returns defValue, not true.
			return mySharedPreferences.getBoolean(key, defValue);
		} catch (Exception e) {
			Log.w("TAG", e);
		}
		return defValue;
	}
	
	/**
	 * 向preferences中写入值（String、Integer、Boolean、Long）
	 * 
	 * @param context
	 * @param key
	 * @param value
	 * @return 是否提交成功
	 */
	public static boolean setEntryPreference(Context context, String key,
			Object value) {
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("BBQ_PREFERENCE",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences.edit();
		// Only String, Integer, Boolean and Long values are written; any other type, or null,
		// matches no branch, and commit() still runs with no change and normally returns true.
		if(value instanceof String){
			mySharedPreferencesEditor.putString(key, String.valueOf(value));
		}else if(value instanceof Integer){
			mySharedPreferencesEditor.putInt(key, (Integer)value);
		}else if(value instanceof Boolean){
			mySharedPreferencesEditor.putBoolean(key, (Boolean)value);
		}else if(value instanceof Long){
			mySharedPreferencesEditor.putLong(key, (Long)value);
		}
		// commit() writes to disk synchronously and returns false if the write failed; the methods
		// below that call commit() without using its result drop that signal.
		return mySharedPreferencesEditor.commit();
	}

	/**
	 * 移除指定的 key所对应的那一行
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean remove(Context context, String preferenceTag,
			String key) {
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences(preferenceTag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		// Removing a key that is absent still commits and is not an error.
		editor = editor.remove(key);
		return editor.commit();
	}

	/**
	 * The "set" methods below each store one String key in "BBQ_PREFERENCE"; the paired getters
	 * return "" when the key has never been written.
	 */
	public static void setBindedDevice(Context context, String bindedDevice) {
		SharedPreferences.Editor mySharedPreferencesEditor = context
				.getSharedPreferences("BBQ_PREFERENCE",
						Context.MODE_PRIVATE).edit();
		mySharedPreferencesEditor.putString("BINDEDDEVICE", bindedDevice)
				.commit();
	}

	public static String getBindedDevice(Context context) {
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("BBQ_PREFERENCE",
						Context.MODE_PRIVATE);
		// "" is the not-bound value, so callers can test with TextUtils.isEmpty.
		return mySharedPreferences.getString("BINDEDDEVICE", "");
	}

	public static void setBindedDeviceName(Context context, String deviceName) {
		SharedPreferences.Editor mySharedPreferencesEditor = context
				.getSharedPreferences("BBQ_PREFERENCE",
						Context.MODE_PRIVATE).edit();
		mySharedPreferencesEditor.putString("BINDEDDEVICE_NAME", deviceName)
				.commit();
	}

	public static String getBindedDeviceName(Context context) {
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("BBQ_PREFERENCE",
						Context.MODE_PRIVATE);
		return mySharedPreferences.getString("BINDEDDEVICE_NAME", "");
	}

	public static void setDeviceID(Context context, String deviceID) {
		SharedPreferences.Editor mySharedPreferencesEditor = context
				.getSharedPreferences("BBQ_PREFERENCE",
						Context.MODE_PRIVATE).edit();
		// A null deviceID stores null, which getString then returns as null, not the "" default.
		mySharedPreferencesEditor.putString("DEVICEID", deviceID).commit();
	}

	public static String getDeviceID(Context context) {
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("BBQ_PREFERENCE",
						Context.MODE_PRIVATE);
		return mySharedPreferences.getString("DEVICEID", "");
	}
	
	/**
	 * 
	 * @param context
	 * @param recordInfo
	 */
	public static void addRecord(Context context, RecordInfo recordInfo) {
		// Appends one record to the stored list by rebuilding the full string and writing it back
		// under "KEY_RECORD"; the same name can be added twice, as nothing checks for duplicates.
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("BBQ_PREFERENCE", Context.MODE_PRIVATE);
		// scanDefaultRecord seeds the built-in records if the key is empty, so recordLine is never
		// empty here and the leading "∮" below never produces an empty first record.
		String recordLine = scanDefaultRecord(context);
		StringBuffer buffer = new StringBuffer();
		buffer.append(recordLine);
		buffer.append("∮");
		buffer.append(recordInfo.getName());
		buffer.append("@");
		buffer.append(recordInfo.getDefault());
		buffer.append("@");
		// Each entry is written as name#-#temperature#-#initial temperature#-#enable#-#nameD#-#ID;
		// for example 77, 77, enable 1 and an ID "ab" give "<name>#-#77#-#77#-#1#-#<nameD>#-#ab".
		for (int i = 0; i < recordInfo.getRecordEntrys().size(); i++) {
			RecordEntry recordEntry = recordInfo.getRecordEntrys().get(i);
			buffer.append(recordEntry.getName());
			buffer.append("#-#");
			buffer.append(recordEntry.getTemperatureValue());
			buffer.append("#-#");
			buffer.append(recordEntry.getInittemperatureValue());
			buffer.append("#-#");
			buffer.append(recordEntry.getEnable());
			buffer.append("#-#");
			buffer.append(recordEntry.getNameD());
			buffer.append("#-#");
			buffer.append(recordEntry.getID());
			// The "§" goes only between entries, never after the last, so splitting on "§" gives
			// exactly one piece per entry.
			if (i != recordInfo.getRecordEntrys().size() - 1){
				buffer.append("§");
			}
		}
		SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences
				.edit();
		Log.d("bbq", "档案:" + buffer.toString());
		// putString replaces the whole list string, so the earlier records survive only because
		// they were copied into the buffer first.
		mySharedPreferencesEditor.putString("KEY_RECORD", buffer.toString());
		mySharedPreferencesEditor.commit();
	}
	
	/**
	 * 
	 * 添加记录列表
	 * 
	 */

	public static void addRecordList(Context context,
			List<RecordInfo> listRecordInfo) {
		// Replaces the entire stored list with the given records, in the same format
		// scanDefaultRecord writes; an empty list writes "", which the next scanDefaultRecord call
		// treats as unset and answers by reseeding the defaults.
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("BBQ_PREFERENCE", Context.MODE_PRIVATE);
		StringBuffer buffer = new StringBuffer();
		for (int j = 0; j < listRecordInfo.size(); j++) {
			RecordInfo recordInfo = listRecordInfo.get(j);
			buffer.append(recordInfo.getName());
			buffer.append("@");
			buffer.append(recordInfo.getDefault());
			buffer.append("@");
			for (int i = 0; i < recordInfo.getRecordEntrys().size(); i++) {
				RecordEntry recordEntry = recordInfo.getRecordEntrys().get(i);
				buffer.append(recordEntry.getName());
				buffer.append("#-#");
				buffer.append(recordEntry.getTemperatureValue());
				buffer.append("#-#");
				buffer.append(recordEntry.getInittemperatureValue());
				buffer.append("#-#");
				buffer.append(recordEntry.getEnable());
				buffer.append("#-#");
				buffer.append(recordEntry.getNameD());
				buffer.append("#-#");
				buffer.append(recordEntry.getID());
				if (i != recordInfo.getRecordEntrys().size() - 1){
					buffer.append("§");
				}
			}
			// "∮" goes between records only; a trailing separator would become an empty record
			// once split.
			if (j != listRecordInfo.size() - 1){
				buffer.append("∮");
			}
		}
		SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences
				.edit();
		Log.d("bbq", "档案:" + buffer.toString());
		mySharedPreferencesEditor.putString("KEY_RECORD", buffer.toString());
		mySharedPreferencesEditor.commit();
	}

	/**
	 * Parses the stored list and appends one RecordInfo per well-formed record to listRecordInfo,
	 * in stored order; the list is not cleared first, so calling twice adds each record twice.
	 */
	public static void setupRecordList(Context context,
			List<RecordInfo> listRecordInfo) {
		if (listRecordInfo == null)
			listRecordInfo = new ArrayList<RecordInfo>();
		// Going through scanDefaultRecord rather than reading the key directly means an empty
		// store is seeded before parsing.
		String recordLine = scanDefaultRecord(context);
		System.out.println("recordLine:" + recordLine);
		String[] recordLines = recordLine.split("∮");
		for (String line : recordLines) {
			String[] lines = line.split("@");
			// A record with no entries is stored ending in "@"; String.split drops trailing empty
			// strings, so it splits into 2 parts and is skipped here, as is any name containing
			// "@".
			if (lines.length != 3)
				continue;

			String[] entryArray = lines[2].split("§");
			RecordInfo recordInfo = new RecordInfo();
			recordInfo.setName(lines[0]);
			// An empty default field reads as 0; any other non-numeric text makes Integer.valueOf
			// throw NumberFormatException, which is not caught and reaches the caller.
			recordInfo.setDefault(TextUtils.isEmpty(lines[1]) ? 0 : Integer
					.valueOf(lines[1]));
			List<RecordEntry> recordEntrys = new ArrayList<RecordEntry>();
			for (String entrys : entryArray) {
				String[] line2 = entrys.split("#-#");
				// Entries without exactly six fields are dropped silently while the rest of the
				// record is kept; fields 0 to 3 must parse as int, or NumberFormatException
				// escapes.
				if (line2.length == 6) {
					// Fields are passed to the constructor in the order the serializers write
					// them: four ints, then nameD and ID as strings.
					RecordEntry recordEntry = new RecordEntry(
							Integer.valueOf(line2[0]),
							Integer.valueOf(line2[1]),
							Integer.valueOf(line2[2]),
							Integer.valueOf(line2[3]),line2[4],line2[5]);
					recordEntrys.add(recordEntry);
				}
			}
			recordInfo.setRecordEntrys(recordEntrys);
			listRecordInfo.add(recordInfo);
		}
	}

	/**
	 * @param context
	 */
	public static String scanDefaultRecord(Context context) {
		// Returns the raw "KEY_RECORD" string, seeding and committing the built-in list first when
		// the key is missing or "".
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("BBQ_PREFERENCE", Context.MODE_PRIVATE);
		String recordLine = mySharedPreferences.getString("KEY_RECORD", "");
		if (TextUtils.isEmpty(recordLine)) {

			List<RecordInfo> listRecordInfo = new ArrayList<RecordInfo>();
			// 牛肉3分熟60度 5分63度 7分熟71度 全熟77度
			List<RecordEntry> recordEntrys1 = new ArrayList<RecordEntry>();
			// Each built-in entry uses a string resource id as its int name, equal temperature and
			// initial temperature values, and a nameD read from resources in the current locale;
			// in every record only the first entry has enable 1.
			recordEntrys1.add(new RecordEntry(R.string.record_setting_type_cooked_fully, 77,77, 1,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys1.add(new RecordEntry(R.string.record_setting_type_cooked_seven, 71,71, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys1.add(new RecordEntry(R.string.record_setting_type_cooked_semi, 63,63, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys1.add(new RecordEntry(R.string.record_setting_type_cooked_third, 60,60, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			// The record name is a string resource id written as decimal text, and its default
			// field is 1; setupRecordList keeps that text as the name.
			RecordInfo recordInfo1 = new RecordInfo(String
					.valueOf(R.string.record_setting_type_name_beef),
					recordEntrys1, 1);

			// 鸡肉 : 74度
			// 鸡肉（纤维） 82度
			List<RecordEntry> recordEntrys2 = new ArrayList<RecordEntry>();
			recordEntrys2.add(new RecordEntry(R.string.record_setting_type_cooked_fully, 74,74, 1,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys2.add(new RecordEntry(R.string.record_setting_type_cooked_fully2, 82,82, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			RecordInfo recordInfo2 = new RecordInfo(String
					.valueOf(R.string.record_setting_type_name_chicken),
					recordEntrys2, 1);

			// 牛小腿肉3分熟60度 5分熟63度 7分熟71度 全熟77度
			List<RecordEntry> recordEntrys3 = new ArrayList<RecordEntry>();
			recordEntrys3.add(new RecordEntry(R.string.record_setting_type_cooked_fully, 77,77,1,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys3.add(new RecordEntry(R.string.record_setting_type_cooked_seven, 71,71,0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys3.add(new RecordEntry(R.string.record_setting_type_cooked_semi, 63,63, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys3.add(new RecordEntry(R.string.record_setting_type_cooked_third, 60,60, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			RecordInfo recordInfo3 = new RecordInfo(String
					.valueOf(R.string.record_setting_type_name_calf),
					recordEntrys3, 1);

			// 火鸡 : 74度
			// 火鸡（纤维） : 82度
			List<RecordEntry> recordEntrys4 = new ArrayList<RecordEntry>();
			recordEntrys4.add(new RecordEntry(R.string.record_setting_type_cooked_fully, 74,74,1,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys4.add(new RecordEntry(R.string.record_setting_type_cooked_fully2, 82,82,0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			RecordInfo recordInfo4 = new RecordInfo(
					String.valueOf(R.string.record_setting_type_name_turkey),
					recordEntrys4, 1);

			// 羊肉 :3分熟60度 5分熟63度 7分熟71度 全熟77度
			List<RecordEntry> recordEntrys5 = new ArrayList<RecordEntry>();
			recordEntrys5.add(new RecordEntry(R.string.record_setting_type_cooked_fully, 77,77, 1,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys5.add(new RecordEntry(R.string.record_setting_type_cooked_seven, 71,71, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys5.add(new RecordEntry(R.string.record_setting_type_cooked_semi, 63,63, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys5.add(new RecordEntry(R.string.record_setting_type_cooked_third, 60,60, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			RecordInfo recordInfo5 = new RecordInfo(
					String.valueOf(R.string.record_setting_type_name_lamb),
					recordEntrys5, 1);

			// 鱼 : 63度
			// 鱼（纤维） : 70
			List<RecordEntry> recordEntrys6 = new ArrayList<RecordEntry>();
			recordEntrys6.add(new RecordEntry(R.string.record_setting_type_cooked_fully, 63,63,1,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys6.add(new RecordEntry(R.string.record_setting_type_cooked_fully2, 70,70, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			RecordInfo recordInfo6 = new RecordInfo(String
					.valueOf(R.string.record_setting_type_name_fish),
					recordEntrys6, 1);

			// 猪肉 : 63度
			// 猪肉（纤维） : 71
			List<RecordEntry> recordEntrys7 = new ArrayList<RecordEntry>();
			recordEntrys7.add(new RecordEntry(R.string.record_setting_type_cooked_fully, 63,63, 1,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys7.add(new RecordEntry(R.string.record_setting_type_cooked_fully2, 71,71, 0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			RecordInfo recordInfo7 = new RecordInfo(String
					.valueOf(R.string.record_setting_type_name_pig),
					recordEntrys7, 1);

			// 汉堡 : 74度
			// 汉堡（碎肉） : 71
			List<RecordEntry> recordEntrys8 = new ArrayList<RecordEntry>();
			recordEntrys8.add(new RecordEntry(R.string.record_setting_type_cooked_fully, 74,74, 1,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			recordEntrys8.add(new RecordEntry(R.string.record_setting_type_cooked_fully2, 71,71,0,context.getString(R.string.record_setting_temperature),StringUtils.getRandomCode()));
			RecordInfo recordInfo8 = new RecordInfo(String
					.valueOf(R.string.record_setting_type_name_hamburger),
					recordEntrys8, 1);

			// Records are added in this order, and that order is the stored and parsed order of
			// the list.
			listRecordInfo.add(recordInfo1);
			listRecordInfo.add(recordInfo2);
			listRecordInfo.add(recordInfo3);
			listRecordInfo.add(recordInfo4);
			listRecordInfo.add(recordInfo5);
			listRecordInfo.add(recordInfo6);
			listRecordInfo.add(recordInfo7);
			listRecordInfo.add(recordInfo8);

			// Same serialization as addRecordList, kept inline so the seeded string can be both
			// saved and returned.
			StringBuffer buffer = new StringBuffer();
			for (int j = 0; j < listRecordInfo.size(); j++) {
				RecordInfo recordInfo = listRecordInfo.get(j);
				buffer.append(recordInfo.getName());
				buffer.append("@");
				buffer.append(recordInfo.getDefault());
				buffer.append("@");
				for (int i = 0; i < recordInfo.getRecordEntrys().size(); i++) {
					RecordEntry recordEntry = recordInfo.getRecordEntrys()
							.get(i);
					buffer.append(recordEntry.getName());
					buffer.append("#-#");
					buffer.append(recordEntry.getTemperatureValue());
					buffer.append("#-#");
					buffer.append(recordEntry.getInittemperatureValue());
					buffer.append("#-#");
					buffer.append(recordEntry.getEnable());
					buffer.append("#-#");
					buffer.append(recordEntry.getNameD());
					buffer.append("#-#");
					buffer.append(recordEntry.getID());
					if (i != recordInfo.getRecordEntrys().size() - 1){
						buffer.append("§");
					}
				}
				if (j != listRecordInfo.size() - 1){
					buffer.append("∮");
				}
			}
			// Committing here makes the seeding happen once: later calls find a non-empty key and
			// skip this branch.
			SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences
					.edit();
			mySharedPreferencesEditor
					.putString("KEY_RECORD", buffer.toString());
			mySharedPreferencesEditor.commit();
			recordLine = buffer.toString();
		} else {
			// Reads the same key again and yields the same value that the check above found
			// non-empty.
			recordLine = mySharedPreferences.getString("KEY_RECORD", "");
		}
		// On a first run this returns the default list just seeded.
		return recordLine;
	}

	/**
	 * @param context
	 * @param recordInfo
	 */
	public static void setCurRecordInfo(Context context, RecordInfo recordInfo) {
		// Stores one record under "KEY_CURRENT_RECORD" with no "∮", apart from the list, so
		// changing it leaves "KEY_RECORD" untouched.
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("BBQ_PREFERENCE", Context.MODE_PRIVATE);
		StringBuffer buffer = new StringBuffer();
		buffer.append(recordInfo.getName());
		buffer.append("@");
		buffer.append(recordInfo.getDefault());
		buffer.append("@");
		for (int i = 0; i < recordInfo.getRecordEntrys().size(); i++) {
			RecordEntry recordEntry = recordInfo.getRecordEntrys().get(i);
			buffer.append(recordEntry.getName());
			buffer.append("#-#");
			buffer.append(recordEntry.getTemperatureValue());
			buffer.append("#-#");
			buffer.append(recordEntry.getInittemperatureValue());
			buffer.append("#-#");
			buffer.append(recordEntry.getEnable());
			buffer.append("#-#");
			buffer.append(recordEntry.getNameD());
			buffer.append("#-#");
			buffer.append(recordEntry.getID());
			if (i != recordInfo.getRecordEntrys().size() - 1){
				buffer.append("§");
			}
		}
		SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences
				.edit();
		Log.d("bbq", "当前档案:" + buffer.toString());
		mySharedPreferencesEditor.putString("KEY_CURRENT_RECORD",
				buffer.toString());
		mySharedPreferencesEditor.commit();
	}

	/**
	 * Rebuilds the current record from "KEY_CURRENT_RECORD" with the same parsing rules as
	 * setupRecordList; returns null when nothing has been stored.
	 */
	public static RecordInfo getCurRecordInfo(Context context) {
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences("BBQ_PREFERENCE", Context.MODE_PRIVATE);
		String recordLine = mySharedPreferences.getString("KEY_CURRENT_RECORD", null);
		if (TextUtils.isEmpty(recordLine))
			return null;
		String[] lines = recordLine.split("@");
		// Anything but three "@" parts, including a record saved with no entries, whose trailing
		// empty part split drops, gives null instead of a partial record.
		if (lines.length != 3)
			return null;
		String[] entryArray = lines[2].split("§");
		RecordInfo recordInfo = new RecordInfo();
		recordInfo.setName(lines[0]);
		recordInfo.setDefault(TextUtils.isEmpty(lines[1]) ? 0 : Integer
				.valueOf(lines[1]));
		List<RecordEntry> recordEntrys = new ArrayList<RecordEntry>();
		for (String entrys : entryArray) {
			String[] line2 = entrys.split("#-#");
			// Malformed entries are skipped, so the result can hold fewer entries than were saved,
			// or none.
			if (line2.length == 6) {
				RecordEntry recordEntry = new RecordEntry(
						Integer.valueOf(line2[0]),
						Integer.valueOf(line2[1]),
						Integer.valueOf(line2[2]),
						Integer.valueOf(line2[3]),line2[4],line2[5]);
				recordEntrys.add(recordEntry);
			}

		}
		recordInfo.setRecordEntrys(recordEntrys);
		return recordInfo;
	}

	/**
	 * 清空 SharedPreferences
	 * 
	 * @param context
	 */
	public static void clearSharedPreferense(Context context) {
		// Clears every key in "BBQ_PREFERENCE", including the bound device and both record keys;
		// the next scanDefaultRecord call reseeds the built-in list.
		context.getSharedPreferences("BBQ_PREFERENCE", Context.MODE_PRIVATE)
				.edit().clear().commit();
	}
}
