/*
 * Holds process-wide state in static fields that the rest of the app reads directly: the
 * application object, resources, screen size, a thread pool, the comma-joined list of installed
 * packages and the current user, all filled in onCreate. The user comes from UserInfoManager, and
 * its uid and token are attached to every server call here. initRequest and getUpdateInfo use
 * AQuery's asynchronous ajax with a callback. postApps, sumbitDeviceToken and postDeviceInfo go
 * through post(), which runs a blocking AQuery call on the pool and only logs. Every static here
 * is usable only after onCreate has set app.
 */
package com.solralix.lingzhuanbao;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.solralix.lingzhuanbao.db.UserInfoManager;
import com.solralix.lingzhuanbao.entity.UserInfo;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.dLog;
import com.solralix.util.request.impl.InitRequest;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 应用全局状态：当前用户、屏幕尺寸、已安装应用，以及几个与服务器的上报请求。
 */
public class MoneyTreeApplication extends Application {

    static final String LOGTAG = "MoneyTreeApplication";
    public static MoneyTreeApplication app;
    public static Resources resources;
    /**
     * Starts as an empty UserInfo, so code that runs before initUser sees null uid and token
     * rather than a null user.
     */
    public static UserInfo user = new UserInfo();
    /**
     * Pixel sizes read once, at application creation.
     */
    public static int screenwidth, screenheight;
    /** 已安装应用的包名，逗号连接，登录时上报 */
    public static String appPackages = "";
    public static String oldUid;
    public static int mLogin;
    /**
     * Cached pool used by post(); it is created in onCreate, so post() needs onCreate to have run.
     */
    public static ExecutorService executorService;

    /**
     * Invoked when initRequest completes, whatever the outcome.
     */
    public interface InitCallback {
        void callback();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        resources = getResources();
        screenwidth = resources.getDisplayMetrics().widthPixels;
        screenheight = resources.getDisplayMetrics().heightPixels;
        executorService = Executors.newCachedThreadPool();
        StringBuilder sb = new StringBuilder();
        for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
            // A comma goes before every name but the first, so three packages give "a,b,c" and
            // none gives the empty string.
            sb.append(sb.length() > 0 ? "," : "").append(info.packageName);
        }
        appPackages = sb.toString();
        // Runs last, after app is set, because DBHelper.getInstance builds its helper from
        // MoneyTreeApplication.app.
        initUser();
    }

    public static void initUser() {
        // Replaces the shared object; code holding the old reference keeps the old values.
        user = UserInfoManager.getInstance().getUserInfo();
    }

    /** 同步初始化信息（在后台线程请求，回调在主线程） */
    public static void initRequest(final InitCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", user.getUid());
        params.put("token", user.getToken());
        params.put("lucky", "lucky");
        String url = Utils.buildURL(params, "https://api.appservice.example/user/init.json");
        new AQuery(app).ajax(url, InitRequest.class, new AjaxCallback<InitRequest>() {
            @Override
            public void callback(String url, InitRequest object, AjaxStatus status) {
                // Object and status are ignored, so the caller is told of completion even when the
                // request failed.
                if (callback != null) {
                    callback.callback();
                }
            }
        }, new InitRequest());
    }

    /**
     * An exception from the package manager, such as NameNotFoundException, counts as not
     * installed.
     */
    public static boolean checkAPP(String pkg) {
        try {
            app.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getDeviceId_2() {
        String id = Utils.getMobileMei();
        // Falls back to ANDROID_ID when Utils.getMobileMei gives null or empty.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    public static void postApps() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("packages", appPackages);
        post("https://api.app.example/v/user/postApps.json", params);
    }

    public static void sumbitDeviceToken() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device_token", UmengRegistrar.getRegistrationId(app));
        post("https://api.app.example/v/user/deviceToken.json", params);
    }

    public static void postDeviceInfo() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mei", Utils.getMobileMei());
        params.put("msi", Utils.getMobileMsi());
        params.put("wifiMac", Utils.getMobileWifiMacAddress());
        params.put("bluetooth", Utils.getBluetoothMac());
        params.put("model", Build.MODEL);
        params.put("os", Build.VERSION.RELEASE);
        post("https://api.app.example/v/user/deviceInfo.json", params);
    }

    /** POST params plus uid and token on a pool thread; the answer is only logged. */
    private static void post(final String url, final HashMap<String, String> params) {
        // uid and token go into the caller's own map and overwrite any keys of the same name. The
        // map is then read on the pool thread, so the caller must not change it afterwards.
        params.put("uid", user.getUid());
        params.put("token", user.getToken());
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
                cb.url(url).params(params).type(JSONObject.class);
                // sync blocks this pool thread, not the main thread, until the reply arrives; the
                // reply in cb is never inspected.
                new AQuery(app).sync(cb);
                dLog.i(LOGTAG, "posted " + url);
            }
        });
    }

    /** 检查新版本，有新版本时发出通知，点击打开下载地址 */
    public static void getUpdateInfo(String pkg) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", user.getUid());
        params.put("token", user.getToken());
        params.put("pname", pkg);
        String url = Utils.buildURL(params, "https://api.app.example/v/app/update.json");
        new AQuery(app).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // A missing body or attachment ends quietly.
                JSONObject attachment = object == null ? null : object.optJSONObject("attachment");
                // Only a versionCode strictly above this build's raises a notice. A missing
                // versionCode reads as 0 and so never does.
                if (attachment == null || attachment.optInt("versionCode") <= BuildConfig.VERSION_CODE) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.optString("url")));
                PendingIntent pIntent = PendingIntent.getActivity(app, 0, intent, 0);
                Notification notification = new NotificationCompat.Builder(app)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setAutoCancel(true)
                        .setContentTitle("发现新版本 " + attachment.optString("versionName"))
                        .setContentText("点击下载更新")
                        .setContentIntent(pIntent)
                        .build();
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(R.drawable.notification_icon, notification);
            }
        });
    }

    /** 把用户 uid 设为推送别名 */
    public static class AddAliasTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs on AsyncTask's background thread. The result is the push SDK's success
                // flag, and any exception is printed and reported as false.
                return PushAgent.getInstance(app).addAlias(user.getUid(), "uid");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
