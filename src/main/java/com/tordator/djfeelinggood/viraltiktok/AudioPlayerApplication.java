package com.tordator.djfeelinggood.viraltiktok;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: hands its context to the parts that have none of their own.
 */
public class AudioPlayerApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
