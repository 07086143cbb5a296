package com.solralix.lingzhuanbao.analytics;

import android.app.Activity;

/**
 * Base of the plain activities.
 */
public class AnalyticBaseActivity extends Activity {
}
