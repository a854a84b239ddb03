/*
 * At process start, turns on DorbeVex debug mode and then initializes AnalyticsSdk, before any
 * activity or service runs.
 */
package org.valvilia.mynssf;

import android.app.Application;

import com.talmetec.AnalyticsSdk;
import com.dorbevex.android.DorbeVex;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DorbeVex.setDebugMode(true);
        AnalyticsSdk.initialize(this);
    }
}
