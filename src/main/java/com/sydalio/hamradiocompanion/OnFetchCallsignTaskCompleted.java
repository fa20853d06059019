/*
 * Callback through which a callsign fetch hands back its resulting record.
 */
package com.sydalio.hamradiocompanion;

public interface OnFetchCallsignTaskCompleted {
    void processFinish(CallsignEntity output);
}
