/*
 * Static helpers for building query URLs, reading device identifiers and detecting emulators,
 * reading and writing files, building CDN image URLs, showing dialogs, validating email and mobile
 * input, setting up a WebView with a JavaScript bridge, producing relative-time text and scaling
 * images. The device and file helpers catch their failures and return "", null or the original
 * path instead of throwing. Several helpers read MoneyTreeApplication's app and screen-size
 * fields, so the application must be initialized before they run.
 */
package com.solralix.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.interaction.AndroidInteractionEntity;
import com.solralix.util.pickerview.lib.DensityUtil;
import com.solralix.util.request.impl.InitRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.Callable;

public class Utils {
	/** 最多两位小数，去掉末尾的0：25.0显示为25，12.5显示为12.5 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##");

	private static final String PICTURE_HOST = "http://static.cdn.example/";

	/** url后拼接参数，参数值由调用者编码 */
	public static String buildURL(Map<String, String> params, String url) {
		StringBuilder sb = new StringBuilder(url);
		// Example: {a=1, b=2} on "x?k=v" gives "x?k=v&a=1&b=2", and on "x" gives "x?a=1&b=2";
		// parameters appear in the map's iteration order, and an empty map returns url unchanged.
		char sep = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(sep).append(entry.getKey()).append('=').append(entry.getValue());
			sep = '&';
		}
		return sb.toString();
	}

	public static boolean isEmulator(Context context) {
		// Any single match is enough: a generic fingerprint, an SDK or emulator model name, a
		// Genymotion manufacturer, or goldfish or ranchu hardware.
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion") || "goldfish".equals(Build.HARDWARE)
				|| "ranchu".equals(Build.HARDWARE);
	}

	/** 机型是否在已知模拟器列表中 */
	public static boolean checkModels() {
		// A substring test, so a list entry matches every model name that contains it.
		for (String model : InitRequest.known_emulator_models) {
			if (Build.MODEL.contains(model)) {
				return true;
			}
		}
		return false;
	}

	/** 取不到时返回"" */
	private static String orEmpty(Callable<String> getter) {
		// Any exception, such as a missing permission or a null service or adapter, gives "", and
		// so does a null value.
		try {
			String value = getter.call();
			return value == null ? "" : value;
		} catch (Exception e) {
			return "";
		}
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) MoneyTreeApplication.app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@SuppressLint({ "MissingPermission", "HardwareIds" })
	public static String getMobileMei() {
		return orEmpty(() -> telephony().getDeviceId());
	}

	@SuppressLint({ "MissingPermission", "HardwareIds" })
	public static String getMobileMsi() {
		return orEmpty(() -> telephony().getSubscriberId());
	}

	@SuppressLint({ "MissingPermission", "HardwareIds" })
	public static String getBluetoothMac() {
		// On a device without Bluetooth, getDefaultAdapter() returns null; the resulting exception
		// becomes "".
		return orEmpty(() -> BluetoothAdapter.getDefaultAdapter().getAddress());
	}

	@SuppressLint("HardwareIds")
	public static String getMobileWifiMacAddress() {
		return orEmpty(() -> ((WifiManager) MoneyTreeApplication.app.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
	}

	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 外部存储根目录 */
	public static String getEnviroFilePath(Context context) {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** 文件内容，读取失败返回null */
	public static String fileRead(String path) {
		try {
			FileInputStream in = new FileInputStream(path);
			byte[] data = new byte[in.available()];
			in.read(data);
			// The bytes are decoded as UTF-8, matching what writeContextToFile writes.
			in.close();
			return new String(data, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 覆盖写入文件 */
	public static void writeContextToFile(String path, String content) {
		try {
			// Opening the stream truncates an existing file; a failure is only printed, and the
			// caller is not told.
			FileOutputStream out = new FileOutputStream(path);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int dp2px(float dp) {
		// Needs MoneyTreeApplication.app to be set, because the app context supplies the density.
		return DensityUtil.dip2px(MoneyTreeApplication.app, dp);
	}

	/** 按高度缩放的图片地址 */
	public static String getRectHeightPicture(String id, int height, String suffix) {
		// Example: ("abc", 200, ".jpg") gives the host followed by "abc_h200.jpg"; the suffix must
		// include its dot.
		return PICTURE_HOST + id + "_h" + height + suffix;
	}

	/** 按宽度缩放的图片地址 */
	public static String getRectWidthPicture(String id, int width, String suffix) {
		return PICTURE_HOST + id + "_w" + width + suffix;
	}

	/** 按宽度缩放、圆角为radius的图片地址 */
	public static String getRonudAnglePicture(String id, int width, int radius, String suffix) {
		// Example: ("abc", 300, 10, ".png") gives the host followed by "abc_w300_r10.png".
		return PICTURE_HOST + id + "_w" + width + "_r" + radius + suffix;
	}

	public static void showPromoteDialog(Context context, String message, boolean cancelable,
			DialogInterface.OnClickListener listener) {
		android.app.AlertDialog dialog = DialogMag.buildEnsureDialog(context,
				context.getString(R.string.prompt), message, listener);
		// With cancelable false, neither Back nor a touch outside closes the dialog; only its
		// button does.
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	public static boolean isEmail(String str) {
		return str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/** 1开头的11位数字 */
	public static boolean isMobile(String str) {
		// Example: "10000000000" passes; "+8610000000000" and a 10-digit string fail.
		return str.matches("1\\d{10}");
	}

	/** 开启JavaScript和DOM存储，加入与页面交互的对象；页面请求安装应用(110)时用浏览器打开下载地址 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public static void initWebView(WebView webView, final Activity activity) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Bound to the main looper, so messages sent to it are handled on the main thread
		// whichever thread sends them.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only this code is acted on, opening the "url" string from the message data in an
				// ACTION_VIEW activity; other codes are ignored.
				if (msg.what == 110) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getData().getString("url"))));
				}
			}
		};
		// The bridge object is visible to page scripts as the global name android.
		webView.addJavascriptInterface(new AndroidInteractionEntity(activity, handler), "android");
	}

	/** time为毫秒 */
	public static String getBeforeTimeChinese(long time) {
		// Example: 7200 s gives "2小时前", 40 days give "1个月前", and a future time gives negative
		// seconds, which reads as "刚刚".
		long seconds = (System.currentTimeMillis() - time) / 1000;
		if (seconds < 60) {
			return "刚刚";
		} else if (seconds < 3600) {
			return seconds / 60 + "分钟前";
		} else if (seconds < 86400) {
			return seconds / 3600 + "小时前";
		} else if (seconds < 30 * 86400) {
			return seconds / 86400 + "天前";
		} else if (seconds < 365 * 86400) {
			return seconds / (30 * 86400) + "个月前";
		}
		return seconds / (365 * 86400) + "年前";
	}

	/** 只读取图片的宽高 */
	public static BitmapFactory.Options validatePictureSize(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the size and mime fields of opts are filled; decodeFile returns null here and
		// allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts;
	}

	/** 缩放到屏幕大小以内，存到缓存目录，返回新路径；保存失败返回原路径 */
	public static String saveBitmap(String path) {
		Bitmap src = BitmapFactory.decodeFile(path);
		// The smaller of the two ratios makes the whole image fit the screen; e.g. 2000x1000 on
		// 1080x1920 scales by 0.54 to 1080x540, and a 500x500 image scales up by 2.16 to
		// 1080x1080.
		float scale = Math.min((float) MoneyTreeApplication.screenwidth / src.getWidth(),
				(float) MoneyTreeApplication.screenheight / src.getHeight());
		Bitmap bitmap = Bitmap.createScaledBitmap(src, (int) (src.getWidth() * scale), (int) (src.getHeight() * scale), true);
		// The copy is named after the source file, so two sources with the same name overwrite
		// each other in the cache directory.
		File file = new File(MoneyTreeApplication.app.getCacheDir(), new File(path).getName());
		try {
			FileOutputStream out = new FileOutputStream(file);
			// A path ending in "png" in any letter case is saved as PNG, and anything else as JPEG
			// at quality 90; PNG ignores the quality value.
			bitmap.compress(path.toLowerCase().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return path;
		}
	}
}
