/*
 * Reports an event only by writing it to the debug log under the tag "Analytic".
 */
package com.solralix.lingzhuanbao.analytics;

import com.solralix.util.dLog;

/**
 * 统计事件：只写日志
 */
public class Analytic {

    public static void onAnalyticEvent(String event) {
        dLog.i("Analytic", event);
    }
}
