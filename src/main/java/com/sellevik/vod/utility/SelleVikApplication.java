/*
 * Process-wide application object. onCreate stores the instance, the application context and the
 * app id in static fields. The constructor installs a crash handler that schedules a restart.
 * getImageLoader and getImageCache lazily build one Volley RequestQueue and an ImageLoader backed
 * by ImageCache.
 */
package com.sellevik.vod.utility;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.sellevik.vod.R;

public class SelleVikApplication extends Application {

    /**
     * Field initializers run before the constructor body, so this captures the handler that was in
     * place before the one set below.
     */
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    private ImageCache imageCache;
    private static SelleVikApplication instance;
    private static Context appContext;
    private static String appId;
    private RequestQueue requestQueue;
    private ImageLoader mImageLoader;
    private static final String TAG = "SelleVikApplication";

    public static Boolean debugMode = false;

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized SelleVikApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        appContext = getApplicationContext();

        appId = getString(R.string.app_id);

    }

    public SelleVikApplication() {
        // On any uncaught exception, the crash is logged, a restart is scheduled through
        // SelleVikBaseActivity.restartPendingIntent, and the process exits with status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, thread.toString(), e);

                // Schedule a restart of the app before exiting
                AlarmManager mgr = (AlarmManager) SelleVikApplication.this
                        .getSystemService(Context.ALARM_SERVICE);

                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the restart
                // fires 15000 ms (15 seconds) after the crash even if the screen is off.
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000,
                        SelleVikBaseActivity.restartPendingIntent);

                System.exit(2);

                defaultExceptionHandler.uncaughtException(thread, e);

            }
        });

    }

    /**
     * Built on first call from appContext, so onCreate must already have set appContext.
     */
    RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }

        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called only for its side effect of making sure requestQueue exists before the loader is
        // built.
        getRequestQueue();

        if (mImageLoader == null) {
            imageCache = new ImageCache(this);
            mImageLoader = new ImageLoader(requestQueue, imageCache);
        }

        return this.mImageLoader;
    }

    /**
     * imageCache is created only inside getImageLoader, so asking for the cache alone also builds
     * the loader and request queue.
     */
    public ImageCache getImageCache() {
        if (imageCache == null) {
            getImageLoader();
        }

        return imageCache;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
