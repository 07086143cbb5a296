/*
 * A WebView subclass that only forwards the two standard constructors, so it can be named in
 * layouts; it adds no behavior of its own.
 */
package com.solralix.lingzhuanbao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the web pages; the page shows its own progress bar.
 */
public class ProgressWebView extends WebView {

    public ProgressWebView(Context context) {
        super(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
