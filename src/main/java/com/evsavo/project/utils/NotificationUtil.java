package com.evsavo.project.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.evsavo.project.R;

/**
 * 通知工具类
 */
public class NotificationUtil {

	public static final String CHANNEL_ID = "bbq_notify";

	/**
	 * Posts the notice through ViewUtils.showNotification, which sounds the chosen ring. From
	 * SDK 26 on a notification needs a channel: it is made here (again is harmless).
	 * type tells the kind of notice; there is one kind so far.
	 */
	public static void shwoNotify(Context context, String title, String content, int type) {
		// NotificationChannel exists only from API 26; earlier releases post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Created on each call; an existing channel with this id keeps the user's settings.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		ViewUtils.showNotification(context, title, content, content, null);
	}
}
