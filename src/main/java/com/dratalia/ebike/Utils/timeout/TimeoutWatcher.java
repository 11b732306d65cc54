package com.dratalia.ebike.Utils.timeout;

import android.app.Activity;
import android.widget.Toast;

import com.dratalia.ebike.R;

import java.lang.ref.WeakReference;

/**
 * Watches the page opened last; on a timeout, tells the user when that page still shows its
 * placeholder layout, unless the timeout was cancelled.
 */
public class TimeoutWatcher {

    private static final TimeoutWatcher instance = new TimeoutWatcher();

    private WeakReference<Activity> watched = new WeakReference<>(null);
    private boolean cancelled;

    public static TimeoutWatcher getInstance() {
        return instance;
    }

    public void watch(Activity activity) {
        watched = new WeakReference<>(activity);
        cancelled = false;
    }

    public void cancel() {
        cancelled = true;
    }

    public void onTimeout() {
        Activity activity = watched.get();
        if (!cancelled && activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && activity.findViewById(R.id.placeholder) != null) {
            Toast.makeText(activity, R.string.page_timeout, Toast.LENGTH_LONG).show();
        }
    }
}
