/*
 * Application subclass that installs MultiDex in attachBaseContext, then in onCreate stores the
 * application context and resources in static fields and creates the solution singletons.
 * getContext and applyAnalyticsSetting read that static context, so before onCreate they see null.
 * applyAnalyticsSetting(true) disables Analytics, and false enables it with the context.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

    private RefWatcher refWatcher;

    private static Context context;
    private static Resources resources;

    public static Context getContext() {
        return context;
    }


    static void applyAnalyticsSetting(final boolean optOut)
    {
        if (optOut) {
            Analytics.disable();
        } else {
            Analytics.enable(context);
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        AndromoApplication.context = getApplicationContext();

        // instantiate solutions
        AppSolution solution = AppSolution.Holder.INSTANCE;
        LogSolution.getInstance();
        RemoteConfigSolution remoteConfigSolution = RemoteConfigSolution.Holder.INSTANCE;
    }
}
