/*
 * Runs an action that needs a logged-in user. login() calls the callback at once when user.isLogin
 * is 1. Otherwise it stores the callback in a static field and opens LoginActivity, and callback()
 * later runs and clears that stored callback.
 */
package com.solralix.util;

import android.app.Activity;
import android.content.Intent;

import com.solralix.lingzhuanbao.LoginActivity;
import com.solralix.lingzhuanbao.MoneyTreeApplication;

/** 需要登录的操作：已登录时立即回调，否则打开登录页，登录成功后回调 */
public class LoginHelper {
	private static LoginCallback mCallback;

	public static void login(Activity activity, LoginCallback callback) {
		if (MoneyTreeApplication.user.isLogin == 1) {
			callback.loginCallback();
			return;
		}
		// Only one pending callback is kept; a second login() before a successful login replaces
		// the first.
		mCallback = callback;
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	/** 登录成功后由LoginActivity调用 */
	public static void callback() {
		// Cleared before the call, so a repeated callback(), or a callback that calls login()
		// again, cannot run the same action twice.
		LoginCallback callback = mCallback;
		mCallback = null;
		if (callback != null) {
			callback.loginCallback();
		}
	}

	public interface LoginCallback {
		void loginCallback();
	}
}
