package com.activity;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import app.util.SoundManager;

/**
 * The application. It keeps the activities added to it, so that exitApp can finish them all.
 */
public class lgApplication extends Application {
    private static lgApplication instance = null;
    private final List<Activity> activities = new ArrayList<>();

    public static lgApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Loads the sounds that SoundManager.playSound plays.
        SoundManager.getInstance(this);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every added activity. The list is copied first, since a finished activity may
     * remove itself.
     */
    public void exitApp() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
