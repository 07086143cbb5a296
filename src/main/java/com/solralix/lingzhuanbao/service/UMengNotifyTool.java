/*
 * Shows a push message as a notification with a custom layout whose tap opens QuitActivity
 * carrying the message. It also tells whether this app's package owns the top running task, which
 * the push service uses to decide whether to notify at all.
 */
package com.solralix.lingzhuanbao.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.QuitActivity;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.entity.UMengPushMessage;
import com.solralix.util.TimeUtil;

import java.util.List;

public class UMengNotifyTool {
	public static final String MSG_FROMONTIFY = "fromnotify";
	public static final String MSG_NOTICE = "notice";

	@SuppressWarnings({ "deprecation" })
	public static void umengNotify(Context context,UMengPushMessage notice){
		// The builder supplies icon, auto-cancel and texts; its view, intent and defaults are
		// overwritten below.
		Notification notification = new NotificationCompat.Builder(MoneyTreeApplication.app)
		.setSmallIcon(R.drawable.icon)
		.setAutoCancel(true)
		.setContentTitle(notice.title)
		.setContentText(notice.content)
		.setDefaults(Notification.DEFAULT_ALL)
		.build();
		NotificationManager manager = (NotificationManager)MoneyTreeApplication.app.getSystemService(Context.NOTIFICATION_SERVICE);
		final RemoteViews view = new RemoteViews(MoneyTreeApplication.app.getPackageName(), R.layout.news_notice);
		Intent intent = new Intent();
		intent.setClass(MoneyTreeApplication.app, QuitActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(MSG_FROMONTIFY, true);
		intent.putExtra(MSG_NOTICE, notice);
		PendingIntent pIntent = PendingIntent.getActivity
				(MoneyTreeApplication.app, (int)System.currentTimeMillis(), intent, 0);
		view.setTextViewText(R.id.title, notice.title);
		view.setTextViewText(R.id.text, notice.content);
		view.setTextViewText(R.id.time, TimeUtil.formatDateTime(System.currentTimeMillis(),"yyyy-MM-dd HH:mm"));
		notification.contentView = view;
		notification.contentIntent = pIntent;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		// Replaces the builder's DEFAULT_ALL, leaving sound only.
		notification.defaults = Notification.DEFAULT_SOUND;
		// The id comes from the message hash: notices with equal hashes replace each other, while
		// distinct ones stack.
		manager.notify(notice.hashCode(), notification);
	}
	


	/**
	 * 判断本程序是否在前台运行
	 */
	public static boolean isTopActivity(Context ctx) {
		String packageName = ctx.getPackageName();
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if(tasksInfo.size() > 0) 
			return tasksInfo.get(0).topActivity.getPackageName().startsWith(packageName);
		return false;
	}
}
