/*
 * Application subclass that installs MultiDex when its base context is attached. In onCreate it
 * stores the resources and application context in static fields and runs AppInitializer.
 * setupAnalytics starts or stops analytics with that stored context, so it depends on onCreate
 * having run first.
 */
package com.renverix.india.romantic.songs;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;

    private static Context context;

    public static Context getContext() {
        return context;
    }

    static void setupAnalytics(boolean optOut) {
            if (optOut)
                AnalyticsHelper.stop();
            else
                AnalyticsHelper.start(context);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.resources = getResources();
        this.context = getApplicationContext();

        AppInitializer.initialize();
    }

}
