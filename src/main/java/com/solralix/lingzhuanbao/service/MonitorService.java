/*
 * Tracks a trial of another app: each start command shows a foreground notification and spawns a
 * MonitorThread that polls running processes once a second for the task's package. When the
 * package has been seen more than playTime*60+10 times, a ResponseThread records the trial time
 * and broadcasts that the task can be committed. The volatile isRunning flag is shared by all
 * monitor threads; onDestroy clears it so they stop without reporting and removes the
 * notification. Foreground start and stop are invoked by reflection, falling back to plain notify
 * and cancel.
 */
package com.solralix.lingzhuanbao.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.SharePreferenceUtils;
import com.solralix.lingzhuanbao.entity.TaskInfo;
import com.solralix.util.Configs;
import com.jaredrummler.android.processes.AndroidProcesses;

import java.lang.reflect.Method;
import java.util.List;

public class MonitorService extends Service {
	
	private NotificationManager notificationManager;
	private Method startMethod;
	private Method stopMethod;
	private final static Class[] startMethodSignature = new Class[] {int.class, Notification.class};
    private final static Class[] stopMethodSignature = new Class[] {boolean.class};
    /**
     * Argument arrays are reused on every reflective call instead of being allocated each time.
     */
    private Object[] startMethodArgs = new Object[2];
    private Object[] stopMethodArgs = new Object[1];
    private final int NOTIFICATION_ID = 1;
    
    private ActivityManager activityManager;
    List<ActivityManager.RunningAppProcessInfo> processes;
    private String goodsId;
    private volatile boolean isRunning=true;//监控线程，服务销毁时停止	
    private MonitorThread monitorThread;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        try {
			// Looked up reflectively so the class still works where these methods are absent; null
			// then selects the NotificationManager fallback.
			startMethod = MonitorService.class.getMethod("startForeground", startMethodSignature);
			stopMethod = MonitorService.class.getMethod("stopForeground", stopMethodSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			startMethod = stopMethod = null;
		}
		
	}

	/**
	 * 这个方法内启动相关的监控线程
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			TaskInfo taskInfo=(TaskInfo) intent.getSerializableExtra("taskInfo");
			goodsId="1";
				isRunning=true;
			showNotification(taskInfo, false);
			// Each start spawns an independent thread, so repeated starts monitor concurrently
			// with separate counts.
			new MonitorThread(taskInfo).start();
		}
		// Not sticky: if the process is killed, the service is not recreated and the trial is not
		// resumed.
		return Service.START_NOT_STICKY;
	}

	public void monitor(TaskInfo taskInfo) {
		//初始化监控数据
		int count=0;
		// Ticks needed plus 10 of slack: a playTime of 2 gives 130, so with one matching process
		// the loop breaks after about 131 seconds.
		int totalCount=taskInfo.getPlayTime()*60+10;
		do {
			try {
				Thread.sleep(1000);
				processes = AndroidProcesses.getRunningAppProcessInfo(MoneyTreeApplication.app);
				for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
					// Every process whose name equals the package counts, so one second can add
					// more than one tick.
					if (taskInfo.getAppSignature().equals(processInfo.processName)) {
						count++;
					}
				}
				if (count > totalCount) {//如果监控的时间超过试用时间则试用达到
					break;
				}
			} catch (Exception e) {
				// A failed poll is only printed and the loop keeps going.
				e.printStackTrace();
			}
		} while (isRunning);
		// Reached when isRunning went false before the threshold; nothing is saved or broadcast.
		if (count <= totalCount) {//服务已销毁，试用未完成
			return;
		}
		taskInfo.setTaskTime(count);
		new ResponseThread(taskInfo).start();
	}
	
	private void finish(TaskInfo taskInfo) {
		//直接发出是否提交任务广播
		showNotification(taskInfo, true);
		// The saved value is the tick count, which equals seconds only when one process matched
		// each poll.
		SharePreferenceUtils.setTaskTrialTime(taskInfo.getAppSignature(), taskInfo.getTaskTime());
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app)
		.sendBroadcast(new Intent(Configs.ACTION_CAN_COMMIT_TASK));
		//发出任务完成广播
		Intent i = new Intent(Configs.ACTION_MONEYTREE_FINISH_TASK);
		i.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		i.putExtra(Configs.RECIVER_ARG_PKG,taskInfo.getAppSignature());
		LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(i);
	}
	/**
	 * 显示系统通知
	 */
	private void showNotification(TaskInfo taskInfo,boolean finish) {
		PendingIntent contentIntent = PendingIntent.getService(this, 0, new Intent(), 0);
		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setContentIntent(contentIntent);
		if (!finish) {
			builder.setContentTitle("试用中["+taskInfo.getName()+"]").setContentText("试用时间:"+taskInfo.getPlayTime()*60+"秒");
		}else {
			builder.setContentTitle("试用完成["+taskInfo.getName()+"]").setContentText("请返回零赚宝提交任务");
		}
		// Both states use the same NOTIFICATION_ID, so the finished text replaces the in-progress
		// one.
		startNotification(NOTIFICATION_ID, builder.getNotification());
		
	}
    private void startNotification(int notificationId, Notification notification){
        if (startMethod != null) {
            startMethodArgs[0] = notificationId;
            startMethodArgs[1] = notification;
            try {
                startMethod.invoke(this,startMethodArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Fall back on the old API.
            notificationManager.notify(notificationId,  notification);
        }
        
    }
    private void stopNotification(int notificationId) {
        if (stopMethod != null) {
            // true also removes the notification when leaving the foreground state.
            stopMethodArgs[0] = true;
            try {
                stopMethod.invoke(this, stopMethodArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notificationManager.cancel(notificationId);
        }     
    }	

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		stopNotification(NOTIFICATION_ID);
	}
	
	/**
	 * 监听线程，间隔1秒对其他应用进行探测比较
	 */
	class MonitorThread extends Thread{
		private TaskInfo taskInfo;

		public MonitorThread(TaskInfo taskInfo) {
			this.taskInfo=taskInfo;
		}
		@Override
		public void run() {
			monitor(taskInfo);
		}
		
	};
	
	class ResponseThread extends Thread{
		private TaskInfo taskInfo;
		
		public ResponseThread(TaskInfo taskInfo) {
			this.taskInfo=taskInfo;
		}
		@Override
		public void run() {
			finish(taskInfo);
		}
		
	};
}
