/*
 * Parses the app-start reply into static fields, shared preferences and a local broadcast that
 * other parts of the app read. When the server's area version differs from the stored one, it also
 * starts an area-table refresh. Because the state is static, each parse overwrites the previous
 * values. clearInitData resets only the goods ids, the percentage and the order count.
 */
package com.solralix.util.request.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.solralix.lingzhuanbao.HomeActivity;
import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.SharePreferenceUtils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.request.BaseJsonRequest;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** 初始化信息的响应参数类 */
@SuppressWarnings("unchecked")
public class InitRequest extends BaseJsonRequest {
	/**
	 * Keeps optLong's default of 0 when the reply lacks "userTaskCreateTime".
	 */
	public static long userTaskCreateTime = 0;
	private static double percentDouble = 0;

	public static String serviceQQ = "";
	public static int userGoodsId = 0;
	public static int goodId = 0;
	public static int orderMsgCount = 0;

	/**
	 * Rebuilt only when a reply carries "expressTypes". It then holds DEFAULT_EXPRESS_TYPE mapped
	 * to "未知" plus every server entry, and a server key of 586 replaces that default label.
	 */
	public static SparseArray<String> expressMap = new SparseArray<String>();
	public static final int DEFAULT_EXPRESS_TYPE = 586;

	public static double getPercent() {
		return percentDouble;
	}
	/** 已知模拟器的型号 */
	public static String[] known_emulator_models = { "NoxW", "TianTian",
			"lgshouyou", "Droid4X", "Motorola Moto X" ,"xingxing"};
	public static Boolean  TANGGUO_SDK = false;
	/**
	 * Clamps to the range 0 to 100, so 120 becomes 100, -5 becomes 0 and 37.5 stays 37.5. Every
	 * non-null call broadcasts PERCENT_DATA_CHANGED, even when the value did not change. A null
	 * argument is ignored and sends nothing.
	 */
	public static void setPercent(Double tempPer) {

		if (tempPer != null) {
			percentDouble = tempPer >= 100 ? 100 : tempPer;
			if (percentDouble <= 0) {
				percentDouble = 0d;
			}
			Intent intent = new Intent();
			intent.setAction(HomeActivity.PERCENT_DATA_CHANGED);
			LocalBroadcastManager.getInstance(
					MoneyTreeApplication.app)
					.sendBroadcast(intent);
		}
	}

	@Override
	public void parse(JSONObject json) {
		if (json != null) {
			parseBaseConstructure(json);
			// initCode tracks only replies that were not null.
			InitRequest.initCode = getStatus();
		}

		if (availableJsonObject != null) {

			// Uses the key "areaVesion" as spelled. When it is absent, 0 is compared with the
			// stored version.
			final int remoteVersion = availableJsonObject.optInt("areaVesion");
			int localVersion = SharePreferenceUtils.getAddressVersion();
			// The area list is fetched again whenever the versions differ in either direction; the
			// new version is stored once the list has arrived.
			if (remoteVersion != localVersion) {
				AQuery query = new AQuery(MoneyTreeApplication.app);
				query.ajax("http://api.shop.example/address/areas.json",
						JSONArray.class, new AjaxCallback<JSONArray>() {
							@Override
							public void callback(String url, JSONArray jarr,
									AjaxStatus status) {
								// The version is saved only when an array arrived, so a failed
								// fetch is retried at the next init.
								if (jarr != null)
									SharePreferenceUtils.setAddressVersion(remoteVersion);
								// The insert runs on a new thread. With a null array the runnable
								// only logs.
								new Thread(new AddressRunableRequest(jarr))
										.start();
							}
						});
			}
			// Missing keys set these fields to "" or 0 rather than keeping their old values.
			InitRequest.serviceQQ = availableJsonObject.optString("serviceQQ");
			
			InitRequest.goodId = availableJsonObject.optInt("goodsId");
			InitRequest.userGoodsId = availableJsonObject.optInt("userGoodsId");
			orderMsgCount = availableJsonObject.optInt("bubbleCount");
			existUserInfo = availableJsonObject.optBoolean("existUserInfo");
			head = availableJsonObject.optInt("head");
			TANGGUO_SDK = availableJsonObject.optBoolean("tangguo");
			if(TANGGUO_SDK == null){
				TANGGUO_SDK = false;
			}
			// Stores 0 when the server reports that user info exists and 1 otherwise.
			SharePreferenceUtils.setUserIsPerferenceInfo(
					SharePreferenceUtils.USER_IS_PERFERENCE_INFO,
					existUserInfo ? 0 : 1);
			// 全站任务进度
			setPercent(availableJsonObject.optDouble("percentDouble", 0));
			// optDouble defaults to 0, so setPercent always receives a value here and always
			// broadcasts. The clamped value is saved as text, for example 42.5 becomes "42.5%".
			MoneyTreeApplication.app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
					.putString("CompleteProgress", percentDouble + "%").commit();
			// 用户参加任务时间
			userTaskCreateTime = availableJsonObject
					.optLong("userTaskCreateTime");

			// The server list replaces the built-in emulator models only when it is non-empty;
			// otherwise the previous array stays.
			JSONArray jNames = availableJsonObject.optJSONArray("emulatorModels");
			if (jNames != null && jNames.length() > 0) {
				known_emulator_models = new String[jNames.length()];
				for (int i = 0; i < jNames.length(); i++) {
					known_emulator_models[i] = jNames.optString(i);
				}
			}

			JSONObject expressJson = availableJsonObject
					.optJSONObject("expressTypes");
			if (expressJson != null) {

				expressMap.clear();
				expressMap.put(DEFAULT_EXPRESS_TYPE, "未知");
				// Every key must parse as a decimal integer. A non-numeric key throws
				// NumberFormatException and leaves the map only partly rebuilt.
				Iterator<String> keys = expressJson.keys();
				while (keys != null && keys.hasNext()) {
					String key = keys.next();
					expressMap.put(Integer.parseInt(key),
							expressJson.optString(key));
				}
			}

			
		}
	}

	/**
	 * Status code of the last init reply parsed with non-null json.
	 */
	public static int initCode = 0;
	/**
	 * Takes optInt's default of 0 when "head" is missing.
	 */
	public static int head;
	public static boolean existUserInfo;

	public InitRequest() {
	}

	/**
	 * Does not broadcast a change and leaves serviceQQ, the express map, the emulator list and the
	 * other flags untouched.
	 */
	public static void clearInitData() {
		InitRequest.goodId = 0;
		InitRequest.userGoodsId = 0;
		percentDouble = 0;
		orderMsgCount = 0;
	}
}
