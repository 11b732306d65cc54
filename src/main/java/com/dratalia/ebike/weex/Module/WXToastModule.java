/*
 * Shows one ProgressDialog per module instance, either as a non-cancelable loading indicator or as
 * a timed message for Weex scripts. showLoading and showToast post the show to the main looper and
 * schedule the shared HideRunnable, after 18 seconds or after the given seconds. hideLoading
 * schedules its own hide and clears the pending callback. Each show first removes every message
 * pending on mHandler, and onActivityDestroy does the same before dismissing.
 */
package com.dratalia.ebike.weex.Module;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;

public class WXToastModule extends WXModule {

    /**
     * Milliseconds until showLoading's automatic hide.
     */
    public static final int DELAY_18_SEC = 18 * 1000;

    private HideRunnable hideRunnable;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ProgressDialog mProgressDialog;

    /**
     * Hides the dialog and invokes a set callback with "". The dialog is held weakly, so a pending
     * post does not keep it reachable, and once it is gone nothing runs.
     */
    private static class HideRunnable implements Runnable {

        private WeakReference<ProgressDialog> dialogRef;
        public JSCallback callback;

        public HideRunnable(ProgressDialog dialog, JSCallback jsCallback) {
            dialogRef = new WeakReference<>(dialog);
            callback = jsCallback;
        }

        @Override
        public void run() {
            if (dialogRef.get() != null) {
                dialogRef.get().hide();
                if (callback != null) {
                    callback.invoke("");
                }
            }
        }
    }

    @JSMethod
    public void showLoading(String text, JSCallback callback) {
        // The dialog and its HideRunnable are created once. Later calls reuse them, and each call
        // stores its own callback.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mWXSDKInstance.getContext());
            hideRunnable = new HideRunnable(mProgressDialog, callback);
        }
        hideRunnable.callback = callback;

        mProgressDialog.setCancelable(false);

        if (mWXSDKInstance != null && (!(mWXSDKInstance.getContext() instanceof Activity) || !(((Activity) mWXSDKInstance.getContext()).isFinishing()))) {
            // Cancels pending hides, the auto-hide and hideLoading's, so the new delay starts from
            // now.
            mHandler.removeCallbacksAndMessages(null);
            mProgressDialog.setMessage(text);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.show();
                }
            });
            mHandler.postDelayed(hideRunnable, DELAY_18_SEC);
        }
    }

    @JSMethod
    public void hideLoading(String text, int delay) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(text);
            // The 18-second auto-hide stays queued but will no longer call showLoading's callback.
            // delay is in seconds: 2 gives 2000 ms, and 0 hides on the next main-loop turn.
            hideRunnable.callback = null;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.hide();
                }
            }, delay*1000);
        }
    }

    @JSMethod
    public void showToast(String text, int delay) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mWXSDKInstance.getContext());
            hideRunnable = new HideRunnable(mProgressDialog, null);
        }
        // A toast never invokes a callback; delay 3 hides it after 3000 ms.
        hideRunnable.callback = null;

        mProgressDialog.setCancelable(false);

        if (mWXSDKInstance != null && (!(mWXSDKInstance.getContext() instanceof Activity) || !(((Activity) mWXSDKInstance.getContext()).isFinishing()))) {
            mHandler.removeCallbacksAndMessages(null);
            mProgressDialog.setMessage(text);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.show();
                }
            });
            mHandler.postDelayed(hideRunnable, delay*1000);
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Drops queued show and hide posts so none runs after destruction, then dismisses the
        // dialog to close its window.
        mHandler.removeCallbacksAndMessages(null);
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }
}
