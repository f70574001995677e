/*
 * Application base that registers lifecycle callbacks in onCreate to track two things. The first
 * is the most recently created, started or resumed activity, held through a weak reference so it
 * can still be collected. The second is a count of started activities. When that count goes from
 * zero to one on a LiveGuideActivity, isAppFromBg becomes true, and any activity stop clears it.
 */
package com.netease.cc.cclivehelper.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.netease.cc.cclivehelper.ui.liveguide.LiveGuideActivity;
import com.netease.cc.common.log.Log;

import java.lang.ref.WeakReference;

public abstract class BaseApp extends Application {

    private static final String TAG = "BaseApplication";


    private boolean isAppFromBg;

    public boolean isAppFromBg() {
        return isAppFromBg;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(mCallbacks);
    }

    private WeakReference<Activity> mTopActivityWeakRef;

    /**
     * Number of activities started but not yet stopped; zero means none is started.
     */
    private int actNum = 0;

    private ActivityLifecycleCallbacks mCallbacks = new ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.d(TAG, "onActivityCreated() called with: activity = []" + activity, true);
            setTopActivityWeakRef(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(TAG, "onActivityStarted() called with: activity = []" + activity, true);
            // Only a start from a count of zero, such as a launch or a return to the foreground,
            // can set the flag, and only for LiveGuideActivity.
            if (actNum == 0) {
                if (activity instanceof LiveGuideActivity) {
                    isAppFromBg = true;
                }
            }
            actNum++;
            setTopActivityWeakRef(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "onActivityResumed() called with: activity = []" + activity, true);
            setTopActivityWeakRef(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(TAG, "onActivityPaused() called with: activity = []" + activity, true);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(TAG, "onActivityStopped() called with: activity = []" + activity, true);
            actNum--;
            // Any stop resets the flag, even while other activities are still started.
            isAppFromBg = false;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Log.d(TAG, "onActivitySaveInstanceState() called with: activity = []" + activity, true);

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(TAG, "onActivityDestroyed() called with: activity = []" + activity, true);

        }
    };

    private void setTopActivityWeakRef(Activity activity) {
        // A new reference is made when the activity differs from the held one, including when the
        // held one has been collected and get returns null.
        if (mTopActivityWeakRef == null || activity != mTopActivityWeakRef.get()) {
            mTopActivityWeakRef = new WeakReference<>(activity);
        }

    }

    /**
     * Throws NullPointerException before any activity has been created, because the reference
     * starts null; returns null once the tracked activity is collected.
     */
    public Activity getTopActivity() {
        return mTopActivityWeakRef.get();
    }
}
