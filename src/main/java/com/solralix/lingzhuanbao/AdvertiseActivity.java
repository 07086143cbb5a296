/*
 * Shows a task's ad page in a full-height WebView under a countdown line, and ends the task either
 * when the countdown runs out or when the user presses back. The countdown is one Runnable that
 * reposts itself on the main-thread Handler every second; end() removes it, so no tick fires after
 * the activity finishes. Both endings broadcast the task's app signature and a finished flag on
 * the local broadcast bus. Only the timed ending also submits the task, and a successful submit
 * broadcasts a request to refresh the task list.
 */
package com.solralix.lingzhuanbao;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseActivity;
import com.solralix.lingzhuanbao.entity.TaskInfo;
import com.solralix.lingzhuanbao.fragment.TaskListFragment;
import com.solralix.util.Configs;
import com.solralix.util.Utils;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.androidquery.callback.AjaxStatus;
import com.solralix.util.request.BaseJsonRequest;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 广告任务：显示广告页面直到试玩时间结束；提前返回或时间到都会发出任务结束广播，时间到则提交任务
 */
public class AdvertiseActivity extends AnalyticBaseActivity {

    private TaskInfo taskInfo;
    private TextView timeText;
    private WebView webView;
    /**
     * Seconds left. It starts at playTime times 60, so a playTime of 2 gives 120.
     */
    private int remain;
    private final Handler handler = new Handler();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // At zero the countdown ends as a finish. The text is shown before the decrement, so a
            // start of 120 shows 120 down to 1 and ends on the 121st run, 120 seconds after the
            // first. A playTime of 0 ends at once, on the call from onCreate.
            if (remain <= 0) {
                end(true);
                return;
            }
            timeText.setText("广告剩余" + remain + "秒");
            remain--;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The extra must be present, because appUrl and playTime are read from it below without a
        // check.
        taskInfo = (TaskInfo) getIntent().getSerializableExtra("task_info");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        timeText = new TextView(this);
        timeText.setPadding(20, 20, 20, 20);
        webView = new WebView(this);
        layout.addView(timeText);
        // Height 0 with weight 1 lets the WebView take all the height left below the countdown
        // line.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links load inside this WebView rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(taskInfo.getAppUrl());
        remain = taskInfo.getPlayTime() * 60;
        // The first tick runs synchronously so the text appears at once; later ticks come from the
        // Handler.
        tick.run();
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen: it ends the task as unfinished, so listeners
        // still get the broadcast.
        end(false);
    }

    private void end(boolean isFinish) {
        // end() is reached from the tick or from back; removing the callback first stops any
        // further ticks.
        handler.removeCallbacks(tick);
        if (isFinish) {
            submitTask();
        }
        // Sent on both paths before finish(), with the app signature as the package argument.
        Intent intent = new Intent(Configs.ACTION_MONEYTREE_FINISH_TASK);
        intent.putExtra(Configs.RECIVER_ARG_PKG, taskInfo.getAppSignature());
        intent.putExtra(Configs.RECIVER_ARG_ISFINISH, isFinish);
        LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(intent);
        finish();
    }

    /**
     * Sends the user's uid and token, the task id, the "goods_id" extra and the device id as URL
     * parameters. The callback touches only the application object, not this activity.
     */
    private void submitTask() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", MoneyTreeApplication.user.getUid());
        params.put("token", MoneyTreeApplication.user.getToken());
        params.put("taskid", String.valueOf(taskInfo.getId()));
        params.put("goodsid", getIntent().getStringExtra("goods_id"));
        params.put("device", MoneyTreeApplication.getDeviceId_2());
        String url = Utils.buildURL(params, "https://api.app.example/v/task/submit.json");
        new AQuery(MoneyTreeApplication.app).ajax(url, BaseJsonRequest.class, new AjaxCallback<BaseJsonRequest>() {
            @Override
            public void callback(String url, BaseJsonRequest object, AjaxStatus status) {
                // Success means a parsed body with status 200. Anything else, including a null
                // object, shows a toast with the server message or a network-error text.
                if (object != null && object.getStatus() == 200) {
                    LocalBroadcastManager.getInstance(MoneyTreeApplication.app).sendBroadcast(new Intent(TaskListFragment.ACTION_UPDATE_TASKS_DATA));
                } else {
                    Toast.makeText(MoneyTreeApplication.app, object == null ? "网络异常,请稍后再试！" : object.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new BaseJsonRequest() {
            @Override
            public void parse(JSONObject json) {
                // Only parseBaseConstructure is applied to the reply; the callback reads just its
                // status and message.
                parseBaseConstructure(json);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed again here because the activity can be destroyed without end() running, and a
        // pending tick would otherwise still fire.
        handler.removeCallbacks(tick);
    }
}
