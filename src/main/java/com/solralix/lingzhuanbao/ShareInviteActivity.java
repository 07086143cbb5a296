/*
 * Opens the system chooser with a plain-text share, using the "title" extra as subject and the
 * title plus "targetUrl" as text. It then finishes, so no screen of its own stays behind.
 */
package com.solralix.lingzhuanbao;

import android.content.Intent;
import android.os.Bundle;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseActivity;

/**
 * 邀请分享：把标题和链接交给系统分享面板，然后关闭
 */
public class ShareInviteActivity extends AnalyticBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // A missing extra shows as the text "null"; for example, title "Invite" with no url gives
        // "Invite null".
        intent.putExtra(Intent.EXTRA_TEXT, title + " " + getIntent().getStringExtra("targetUrl"));
        startActivity(Intent.createChooser(intent, "分享到"));
        finish();
    }
}
