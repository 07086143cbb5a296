/*
 * Full-screen host for QRcodeAllFragment, which is built from the "url" and "cover" extras and
 * added over android.R.id.content.
 */
package com.solralix.lingzhuanbao;

import android.os.Bundle;
import android.view.Window;

import com.solralix.lingzhuanbao.analytics.AnalyticBaseFragmentActivity;
import com.solralix.util.twodimensioncode.QRcodeAllFragment;

/**
 * 面对面邀请：显示邀请链接的二维码
 */
public class QRcodeActivity extends AnalyticBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any content is added, because window features have to be requested
        // before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                QRcodeAllFragment.getInstance(getIntent().getStringExtra("url"), getIntent().getStringExtra("cover"))).commit();
    }
}
