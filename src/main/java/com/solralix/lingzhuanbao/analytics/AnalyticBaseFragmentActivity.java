package com.solralix.lingzhuanbao.analytics;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the activities that host support fragments.
 */
public class AnalyticBaseFragmentActivity extends FragmentActivity {
}
