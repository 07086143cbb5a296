/*
 * Builds AlertDialogs for callers to show. The quit dialog is a choice dialog whose confirm button
 * starts QuitActivity with quit=true. The other two builders cover one-button and two-button
 * dialogs.
 */
package com.solralix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

import com.solralix.lingzhuanbao.QuitActivity;
import com.solralix.lingzhuanbao.R;

/** 对话框，调用者负责show() */
public class DialogMag {

	/** 退出对话框：确定后经QuitActivity关闭应用 */
	public static AlertDialog buildQuitDialog(final Activity activity, long time) {
		// buildChioceDialog takes the negative text before the positive text, so cancel and then
		// ok are passed here. The cancel button has a null listener and only dismisses.
		return buildChioceDialog(activity, activity.getString(R.string.prompt), "确定退出吗？",
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, QuitActivity.class);
						intent.putExtra("quit", true);
						// With CLEAR_TOP, if QuitActivity is already in the task, every activity
						// above it is finished and it receives this intent.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
					}
				}, null, activity.getString(R.string.cancel), activity.getString(R.string.ok));
	}

	/**
	 * Only a positive button is added; a null listener leaves that button just dismissing the
	 * dialog.
	 */
	public static AlertDialog buildEnsureDialog(Context context, String title, String message, OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, listener).create();
	}

	/**
	 * Note the parameter order: negativeText comes before positiveText, which is the reverse of
	 * the listener order.
	 */
	public static AlertDialog buildChioceDialog(Context context, String title, String message, OnClickListener positive,
			OnClickListener negative, String negativeText, String positiveText) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, positive).setNegativeButton(negativeText, negative).create();
	}
}
