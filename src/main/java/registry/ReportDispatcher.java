/*
 * One shared instance logs each report under the tag ReportDispatcher as key, space, report; the
 * tests find reports in that log by the key prefix.
 */
package registry;

import android.util.Log;

/**
 * Hands each report to the ad service, which is not part of this app: here it goes to the log.
 */
public final class ReportDispatcher {
    private static final ReportDispatcher instance = new ReportDispatcher();

    public static ReportDispatcher getInstance() { return instance; }

    public final void send(String key, String report) {
        Log.i("ReportDispatcher", key + " " + report);
    }
}
