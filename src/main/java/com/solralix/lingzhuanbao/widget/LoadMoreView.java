/*
 * Builds a centered footer row holding a small spinner followed by a gray text label, with 12 dp
 * vertical padding. Callers set the label and show or hide the spinner to switch between the
 * loading and idle states.
 */
package com.solralix.lingzhuanbao.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solralix.lingzhuanbao.R;
import com.solralix.util.pickerview.lib.DensityUtil;

/**
 * 列表底部的加载更多
 */
public class LoadMoreView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView loadText;

    public LoadMoreView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // The 12 dp value serves as both the row's top and bottom padding and the gap between the
        // spinner and the text.
        int padding = DensityUtil.dip2px(context, 12);
        setPadding(0, padding, 0, padding);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        loadText = new TextView(context);
        loadText.setPadding(padding, 0, 0, 0);
        loadText.setTextColor(getResources().getColor(R.color.app_gray_font));
        // The spinner is added first, so it sits left of the label; the label stays empty until
        // setLoadText is called.
        addView(progressBar);
        addView(loadText);
    }

    public void setLoadText(String text) {
        loadText.setText(text);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }
}
