package org.valvilia.mynssf;

import android.app.Application;

import com.talmetec.b;
import com.dorbevex.android.c;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity or service starts.
        c.a(true);
        b.a(this);
    }
}
