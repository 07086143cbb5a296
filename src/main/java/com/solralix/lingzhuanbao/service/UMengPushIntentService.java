/*
 * Receives push payloads, records a click for each with the push library, and shows it as a
 * notification only when the app is not in the foreground.
 */
package com.solralix.lingzhuanbao.service;

import android.content.Context;
import android.content.Intent;

import com.solralix.lingzhuanbao.entity.UMengPushMessage;
import com.solralix.util.dLog;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class UMengPushIntentService extends UmengBaseIntentService {
	private static final String TAG = UMengPushIntentService.class.getName();

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		try{
			// One JSON body feeds both the tracking object and the app's own message; a parse
			// error or missing body lands in the catch and the message is dropped.
			String message = intent.getStringExtra("body");
			dLog.i(TAG, "message:" + message);
			UMengPushMessage upm = new UMengPushMessage();
			UMessage uMessage = new UMessage(new JSONObject(message));
			UTrack.getInstance(context).trackMsgClick(uMessage);
			upm.fillThis(new JSONObject(message));
			if (!UMengNotifyTool.isTopActivity(context)) {
				UMengNotifyTool.umengNotify(context, upm);
			}else {
				dLog.i(TAG, "当前app正在运行");
			}
		}catch(Exception e){
			dLog.e(TAG, "push message dropped: " + e);
		}
	}
}
