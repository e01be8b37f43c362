/*
 * Detects when the app as a whole moves between foreground and background by watching activity
 * lifecycle events, and forwards every lifecycle event to registered listeners. register must run
 * before any events arrive. A resume that finds no tracked activity reports foreground, and each
 * resumed activity is added to resumedActivities. Stopping the last tracked activity posts
 * backgroundCheckTask on the main-looper handler 200 ms later, and any resume before then cancels
 * it. Every dispatch loops over a copy of the listener list, so a listener that calls addListener
 * does not disturb the loop in progress.
 */
package com.syrira.syriraSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SyriraActivityMonitor {
    static SyriraActivityMonitor instance = null;
    /**
     * Filled only through addListener, which drops an entry whose hashCode matches one already
     * held.
     */
    public final List<ActivityListener> listeners = new ArrayList<>();
    protected Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            // Null entries are skipped in this loop and in the destroyed and save-state loops.
            Iterator<ActivityListener> it = new ArrayList<>(SyriraActivityMonitor.this.listeners).iterator();
            while (it.hasNext()) {
                ActivityListener activityListener = it.next();
                if (activityListener != null) {
                    activityListener.onActivityCreated(activity, bundle);
                }
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            Iterator<ActivityListener> it = new ArrayList<>(SyriraActivityMonitor.this.listeners).iterator();
            while (it.hasNext()) {
                ActivityListener activityListener = it.next();
                if (activityListener != null) {
                    activityListener.onActivityDestroyed(activity);
                }
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            for (ActivityListener listener : new ArrayList<>(SyriraActivityMonitor.this.listeners)) {
                listener.onActivityPaused(activity);
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            // A resume within 200 ms of the last stop cancels the pending background notification,
            // so moving between activities never reports background.
            SyriraActivityMonitor.this.handler.removeCallbacks(SyriraActivityMonitor.this.backgroundCheckTask);
            // Activities enter the set on resume and leave it on stop, not on pause, so an empty
            // set here means no activity is currently between those two events.
            if (SyriraActivityMonitor.this.resumedActivities.isEmpty()) {
                Logger2.debug("Foreground");
                System.currentTimeMillis();
                for (ActivityListener listener : new ArrayList<>(SyriraActivityMonitor.this.listeners)) {
                    listener.onForeground();
                }
            }
            // Each instance counts, so a new instance of the same activity keeps the app in the
            // foreground when the old one stops.
            SyriraActivityMonitor.this.resumedActivities.add(activity);
            for (ActivityListener listener : new ArrayList<>(SyriraActivityMonitor.this.listeners)) {
                listener.onActivityResumed(activity);
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Iterator<ActivityListener> it = new ArrayList<>(SyriraActivityMonitor.this.listeners).iterator();
            while (it.hasNext()) {
                ActivityListener activityListener = it.next();
                if (activityListener != null) {
                    activityListener.onActivitySaveInstanceState(activity, bundle);
                }
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            for (ActivityListener listener : new ArrayList<>(SyriraActivityMonitor.this.listeners)) {
                listener.onActivityStarted(activity);
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            // Removing an activity that was never added leaves the set unchanged.
            SyriraActivityMonitor.this.resumedActivities.remove(activity);
            if (SyriraActivityMonitor.this.resumedActivities.isEmpty()) {
                // Records when the delayed check will run: a stop at 1,000 ms stores 1,200.
                SyriraActivityMonitor.this.lastBackgroundTime = System.currentTimeMillis() + 200;
                SyriraActivityMonitor.this.handler.postDelayed(SyriraActivityMonitor.this.backgroundCheckTask, 200);
            }
            for (ActivityListener listener : new ArrayList<>(SyriraActivityMonitor.this.listeners)) {
                listener.onActivityStopped(activity);
            }
        }
    };
    /**
     * Written in onActivityStopped as the stop time plus the 200 ms delay.
     */
    long lastBackgroundTime;
    /**
     * Built once in the constructor so that removeCallbacks in onActivityResumed matches the exact
     * Runnable that postDelayed queued.
     */
    final Runnable backgroundCheckTask;
    final Set<Activity> resumedActivities = new HashSet<>();
    /**
     * Bound to the main looper, so notifyBackground always runs on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public static SyriraActivityMonitor getInstance() {
        try {
            return instance;
        } catch (NullPointerException unused) {
            Logger2.error("SyriraActivityMonitor is Null");
            return instance;
        }
    }

    private void notifyBackground() {
        Logger2.debug("Background");
        for (ActivityListener listener : new ArrayList<>(this.listeners)) {
            listener.onBackground();
        }
    }

    /**
     * The callbacks are attached to the Application, so events from every activity of the app
     * arrive here.
     */
    final void register(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    /**
     * Locks the list itself so concurrent additions cannot both pass the duplicate check.
     */
    public final void addListener(@NonNull ActivityListener activityListener) {
        synchronized (this.listeners) {
            for (ActivityListener next : this.listeners) {
                // Duplicates are judged by hash code alone: two distinct listeners whose hashCode
                // values are equal leave only the first one registered.
                if (next.hashCode() == activityListener.hashCode()) {
                    return;
                }
            }
            this.listeners.add(activityListener);
        }
    }

    @RestrictTo({RestrictTo.Scope.LIBRARY_GROUP_PREFIX})
    public SyriraActivityMonitor() {
        backgroundCheckTask = () -> notifyBackground();
    }

    /**
     * Adds app-wide foreground and background events to the per-activity lifecycle callbacks.
     */
    public interface ActivityListener extends Application.ActivityLifecycleCallbacks {
        void onForeground();

        void onBackground();
    }

    /**
     * Empty implementations of every method, so a subclass overrides only the events it needs.
     */
    public static class ActivityListenerAdapter implements ActivityListener {
        @Override
        public void onForeground() {
        }

        @Override
        public void onBackground() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }
}
