/*
 * Builds action-bar title views, posts notifications that play a ringtone, converts between dip
 * and pixels, reads screen size, and prepares a MediaPlayer with a fixed ringtone file. The
 * notification sound comes from the RingInfo returned by RunningPool when there is one, otherwise
 * from the first internal-storage ringtone found through MediaStore.
 */
package com.evsavo.project.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavo.project.R;
import com.evsavo.project.bean.RingInfo;

import java.io.IOException;
import java.util.Random;

/**
 * 
 * 视图工具类
 * 
 * 
 */
public class ViewUtils {

	// 字体大小
	public final static float TEXT_SIZE_25 = 25f;
	/**
	 * Sizes are used with COMPLEX_UNIT_SP, so they scale with the user's font setting.
	 */
	public final static float TEXT_SIZE_20 = 20f;
	public final static float TEXT_SIZE_23 = 23f;
	public final static float TEXT_SIZE_18 = 18f;

	public static TextView getActionBarBothSidesTextView(Context context,
			int strId) {
		TextView mTV = new TextView(context);
		mTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_20);
		mTV.setGravity(Gravity.CENTER);
		mTV.setTextColor(context.getResources().getColor(
				R.color.color_actionbar_text));
		mTV.setText(strId);
		return mTV;
	}

	public static TextView getActionBarMiddleTextView(Context context, int strId) {
		TextView mTV = new TextView(context);
		mTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_23);
		mTV.setGravity(Gravity.CENTER);
		// Fake bold draws a synthetic bold stroke without needing a bold typeface.
		mTV.getPaint().setFakeBoldText(true);
		mTV.setTextColor(context.getResources().getColor(
				R.color.color_actionbar_text));
		mTV.setText(strId);
		return mTV;
	}

	public static ImageView getActionBarMiddleImageView(Context context,
			int drawID) {
		ImageView imgeView = new ImageView(context);
		// Set as background, so the drawable stretches to the view's bounds rather than being
		// scaled as image content.
		imgeView.setBackgroundResource(drawID);
		return imgeView;
	}

	/**
	 * 
	 * 手机状态栏在通知栏上显示引导图标并显示文字内容
	 * 
	 */
	public static int showNotification(Context context, String title,
			String content, String uiticker, PendingIntent pendIntent) {
		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = uiticker;

		Random random = new Random();
		// Ids are drawn from the whole int range, so a new notification all but never replaces an
		// earlier one.
		int notificationId = random.nextInt();
		// From API 26 (O) the builder must get a channel id, or the notification is not shown;
		// older versions use the channel-less constructor.
		Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, NotificationUtil.CHANNEL_ID) : new Notification.Builder(context))
				.setContentTitle(title).setContentText(content).setContentIntent(pendIntent).build();

		String data = null;
		RingInfo ring = RunningPool.getInstance().getRingInfo(context);
		if (ring == null) {
			ContentResolver contentResolver = context.getContentResolver();
			// IS_RINGTONE != "0" picks rows flagged as ringtones; sorting by _ID ascending makes
			// the chosen file the same on each call while the media set is unchanged.
			String selection = MediaStore.Audio.Media.IS_RINGTONE + " != ?";
			String selectionArgs[] = { "0" };
			String cols[] = { MediaStore.Audio.Media.DATA };
			String sortOrder = MediaStore.Audio.Media._ID + " asc";
			Cursor cursor = contentResolver.query(
					MediaStore.Audio.Media.INTERNAL_CONTENT_URI, cols,
					selection, selectionArgs, sortOrder);

			if (cursor != null) {
				// An empty result leaves the path empty, as a missing cursor does.
				data = cursor.moveToFirst() ? cursor.getString(0) : "";
				cursor.close();
				Log.d("bbq", "data:" + data);
			} else {
				data = "";
			}
		} else {
			data = ring.getData();
		}

		// These fields are set on the already-built Notification, so they are applied even though
		// the builder above was given no icon, ticker or sound.
		notification.icon = icon;
		notification.tickerText = tickerText;
		// An empty path parses to an empty Uri rather than null.
		notification.sound = Uri.parse(data);
		mNotificationManager.notify(notificationId, notification);

		// The random id is returned so the caller can cancel or update this notification later.
		return notificationId;
	}

	/**
	 * 像素px 转 dip
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest for positive values; at density 2.0, 45
		// px gives 22.5 + 0.5 = 23 dip.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * dip 转 像素px
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// At density 1.5, 10 dip gives 15 + 0.5 = 15.5, truncated to 15 px.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		// Pixels of the current display metrics, which swap with height when the screen rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 
	 * 开始播放铃声
	 * 
	 * @throws SecurityException
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */

	public static void startRing(final Context context, final MediaPlayer play)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		if (play == null) {
			return;
		}
		// reset() returns the player to the idle state, which setDataSource requires; calling
		// setDataSource in any other state throws IllegalStateException.
		play.reset();
		play.setDataSource(
				"file:///system/media/audio/ringtones/Ethereal.ogg");
		// Playback starts from the prepared callback, not here.
		play.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				play.start();
			}
		});
	}
}
