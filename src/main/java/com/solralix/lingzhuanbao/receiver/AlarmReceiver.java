/*
 * Posts a status-bar reminder when the alarm broadcast arrives, showing the saved completion
 * progress and opening HomeActivity when tapped.
 */
package com.solralix.lingzhuanbao.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solralix.lingzhuanbao.HomeActivity;
import com.solralix.lingzhuanbao.R;

/**
 * A receiver that receives alarm signals which tell an application to do something
 */
public class AlarmReceiver extends BroadcastReceiver {

	
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onReceive(Context context, Intent intent) {
	
    	//状态栏通知
    	NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Intent in = new Intent(context, HomeActivity.class);
    	in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, so a tap
		// always uses this fresh intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, in, PendingIntent.FLAG_CANCEL_CURRENT);
		String progressString = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("CompleteProgress", "0.0");
		// Exactly "100.0%" is shown as "0.0%"; every other value, including the default "0.0"
		// without a percent sign, passes through unchanged.
		progressString = progressString.equals("100.0%")?"0.0%":progressString;

			Notification mNotification = new Notification.Builder(context)
			.setContentTitle("零赚宝")
			.setContentText("你已完成"+progressString+"，请继续努力，零赚宝梦想就在前方。")
			.setSmallIcon(R.drawable.icon)
			.setContentIntent(pendingIntent)
			.build();
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			// The fixed id 0 means each alarm replaces the previous reminder instead of stacking.
			nm.notify(0, mNotification);


		
	}
}
