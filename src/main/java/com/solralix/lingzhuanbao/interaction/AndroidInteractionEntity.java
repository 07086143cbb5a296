/*
 * Bridges JavaScript in a WebView to native actions: page script calls JsCallPhone with a method
 * name and a string array, which is dispatched to one handler that returns a status string.
 * Install checks and app launches go through MoneyTreeApplication and the PackageManager, while
 * installs are posted as a message to the Handler given at construction. Codes used are "101" or
 * "102" for installed or not, "103" for launched, and "111" as the default.
 */
package com.solralix.lingzhuanbao.interaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.util.dLog;

/**
 * 
 * 与Js交互接口
 */
public class AndroidInteractionEntity {
	public static final String TAG = "InteractionEntity";
	private Context mContext;
	private Handler mHandler;
	public AndroidInteractionEntity(Context context,Handler handler)
	{
		this.mContext = context;
		this.mHandler = handler;
	}
	
	//JS调用
	@JavascriptInterface
	 public String JsCallPhone(String methodname, String[] params)
	{
		 Log.i(TAG, "methodDesc:"+methodname);
		// Returned for unknown names and whenever a handler throws, because the empty catch leaves
		// result untouched; a null methodname also ends here.
		String result ="111";
		try {
			if(methodname.equals("startApp")){
				result = startApp(params[0]);
			}else if ((methodname.equals("login"))) {
				result = login();
			}else if ((methodname.equals("hasInstallApp"))) {
				result = hasInstallApp(params[0]);
			}else if ((methodname.equals("installApp"))) {
				result = installApp(params);
			}else if((methodname.equals("postUid"))){
				result = postUid(params[0]);
			}else if ((methodname.equals("islogin"))) {
				result = islogin(params[0]);
			}
		} catch (Exception e) {
		}
		return result;
	}
	public String login() {
		return MoneyTreeApplication.getDeviceId_2();
	}
	public String hasInstallApp(String params)
	{
		dLog.i(TAG, params);
		return MoneyTreeApplication.checkAPP(params)?"101":"102";
	}
	public String installApp(String params[])
	{
		// params is read as index 1 for the download url and index 2 for the package name; index 0
		// is not used here.
		try {
			if (params == null || params.length < 3) {
				Toast.makeText(MoneyTreeApplication.app, R.string.invalidate_param, Toast.LENGTH_SHORT).show();
			}
			dLog.i(TAG, params[2]);
			if (MoneyTreeApplication.checkAPP(params[2])) {
				Toast.makeText(MoneyTreeApplication.app, R.string.has_install_app, Toast.LENGTH_SHORT).show();
				return "";
			}
			Bundle b = new Bundle();
			b.putString("url", params[1]);
			Message msg = new Message();
			b.putString("pn", params[2]);
			// Code 110 tells the Handler's owner to install; the bundle carries the download url
			// as "url" and the package name as "pn".
			msg.what = 110;
			msg.setData(b);
			mHandler.sendMessage(msg);
		} catch (Exception e) {
		}
		return "";
		
	}
	public String startApp(String params) {
		try
		{
			// Null when the package is not installed or has no launcher activity, which gives
			// "102".
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(params);
			if(intent!=null){
				mContext.startActivity(intent);
				return  "103";
			}
		}catch (Exception e) {
		}
		return "102";
	}
	public String postUid(String params)
	{
		return "111";
	}
	public String islogin(String params) {
		if (!TextUtils.isEmpty(params)) {
			try {
				// Stores the page's login state in the application; non-numeric text is ignored
				// and the old value is kept.
				MoneyTreeApplication.mLogin = Integer.parseInt(params);
			} catch (Exception e) {
			}
		}
		return "111";
	}
	
}
