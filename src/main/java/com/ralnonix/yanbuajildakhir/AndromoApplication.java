/*
 * Keeps the running Application in a static field set in onCreate; getInstance() answers null
 * before that, so callers must run afterwards.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.Application;

/**
 * The app's Application. Code without a Context of its own reaches the app through getInstance().
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
