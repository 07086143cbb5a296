/*
 * Holds shared constants: intent and bundle keys, broadcast actions prefixed with the application
 * id, and the download directory.
 */
package com.solralix.util;

import android.os.Environment;

import com.solralix.lingzhuanbao.BuildConfig;

/** 全局常量 */
public class Configs {
	public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;
	/** 商品id的键 */
	public static final String COMMODITY_DETIAL_ID = "COMMODITY_DETIAL_ID";
	/** 任务试用结束的广播 */
	public static final String ACTION_MONEYTREE_FINISH_TASK = PACKAGE_NAME + ".FINISH_TASK";
	/** 任务可以提交的广播 */
	public static final String ACTION_CAN_COMMIT_TASK = PACKAGE_NAME + ".CAN_COMMIT_TASK";
	/** 广播参数：应用包名、是否完成 */
	public static final String RECIVER_ARG_PKG = "pkg";
	public static final String RECIVER_ARG_ISFINISH = "isFinish";
	/** 下载的安装包目录 */
	public static final String APK_PATH = Environment.getExternalStorageDirectory().getPath() + "/download/apk";
}
