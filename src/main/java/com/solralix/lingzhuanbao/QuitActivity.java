/*
 * Acts as a launch gate: a launch without a true "quit" extra opens the splash screen and sets up
 * push, while a launch with "quit" set does neither and closes itself in onStart. Both onCreate
 * and onStart read the same extra from the launching intent.
 */
package com.solralix.lingzhuanbao;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseActivity;
import com.solralix.lingzhuanbao.entity.UMengPushMessage;
import com.solralix.lingzhuanbao.service.UMengNotifyTool;
import com.solralix.util.androidquery.AQuery;
import com.solralix.util.dLog;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

public class QuitActivity extends AnalyticBaseActivity {
    private AQuery mAquery;
    private UMengPushMessage message;
    final static String LOGTAG = "quit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mAquery=new AQuery(this);
        Intent intent=getIntent();
        // A missing extra reads as false, so a plain launch takes the start-up branch below.
        boolean quit=intent.getBooleanExtra("quit", false);
        boolean fromnotify=intent.getBooleanExtra(UMengNotifyTool.MSG_FROMONTIFY, false);
        if(fromnotify){
            // The pushed message arrives as a Serializable extra under the notify tool's key and
            // is read only when the from-notification flag is set.
            message=(UMengPushMessage) intent.getSerializableExtra(UMengNotifyTool.MSG_NOTICE);
            switch (message.type) {
            default:
                break;
            }
        }
        if(!quit){
            Intent actualIntent=new Intent(this, SplashActivity.class);
            startActivity(actualIntent);
            PushAgent mPushAgent = PushAgent.getInstance(this);
            mPushAgent.enable();
            String device_token = UmengRegistrar.getRegistrationId(this);
            dLog.i(LOGTAG, "device_token:"+device_token);
            // The alias task runs only after the push service has issued a registration id; a null
            // or empty id skips it.
            if(!TextUtils.isEmpty(device_token)){
                new MoneyTreeApplication.AddAliasTask().execute(new Void[]{null, null});
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        dLog.d("crash", "QuitActivity.onStart");

        Intent intent=getIntent();
        boolean quit=intent.getBooleanExtra("quit", false);
        // With quit true, onCreate skipped the splash launch and the push setup, so the activity
        // closes without doing other work.
        if(quit){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
