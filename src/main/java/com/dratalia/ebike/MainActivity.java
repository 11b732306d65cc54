/*
 * Hosts a Weex page as the app's first screen. onCreate shows the launch image, requests storage
 * permissions and posts launchRunnable. That runnable resolves the launch page URL, renders it
 * into a fresh WXSDKInstance and registers the page with PageRouter. Render errors reach
 * onException, which may post the runnable again up to three times. The lifecycle methods pass
 * activity events and results on to whichever instance is current, a field they all share that
 * each load replaces.
 */
package com.dratalia.ebike;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.dratalia.ebike.Utils.PageRouter;
import com.dratalia.ebike.weex.Module.WXEventModule;
import com.dratalia.ebike.weex.Utils.RouterEvent;
import com.dratalia.ebike.weex.Utils.UrlResolver;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements IWXRenderListener so that the instance created in loadWeexPage reports render
 * outcomes and errors back to this activity.
 */
public class MainActivity extends AppCompatActivity implements IWXRenderListener {

    /**
     * Current Weex instance; it stays null until launchRunnable first runs, so every lifecycle
     * method checks it before use.
     */
    WXSDKInstance wxSdkInstance;
    private Handler handler;

    /**
     * Counts retries already scheduled by onException; it is never reset, so the limit of three
     * holds for the whole life of the activity.
     */
    private int errorRetryCount = 0;

    /**
     * Runs on the main handler, first from onCreate and again for each retry; reusing this one
     * Runnable lets removeCallbacks cancel a run that is still pending.
     */
    Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            // The page name is turned into a URL here and then passed through UrlResolver before
            // loading, while the unresolved name is what gets registered with PageRouter.
            String launchPage = WXEventModule.getUrlWithPageName(MainActivity.this, "www.app.example'&~launch'&~launch");
            String launchPageUrl = UrlResolver.getInstance().resolve(launchPage);
            loadWeexPage(launchPageUrl);
            PageRouter.getInstance().register(launchPage, MainActivity.this);
        }
    };

    private void loadWeexPage(String pageUrl) {
        // Each call builds a fresh instance and overwrites the field, so a retry first destroys
        // the instance of the earlier attempt.
        if (wxSdkInstance != null) {
            wxSdkInstance.onActivityDestroy();
        }
        wxSdkInstance = new WXSDKInstance(this);
        wxSdkInstance.registerRenderListener(this);
        // Rendering is asynchronous, so the outcome arrives later through this activity's
        // IWXRenderListener methods.
        wxSdkInstance.renderByUrl("MainPage", pageUrl, null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    /**
     * Only on API 21 and later is content laid out under the status bar and the bar made
     * transparent; older versions keep the default bar.
     */
    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * EventBus delivers this on the main thread; event.data must be non-null or the logging call
     * throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateDataMessage(RouterEvent event) {
        Log.e("UpdateDataMessage", event.data.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the Weex instance, if one exists yet, so page modules that started
        // an activity for a result can read it.
        if (wxSdkInstance != null) {
            wxSdkInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBar();
        FrameLayout background = new FrameLayout(this);
        FrameLayout.LayoutParams fillParentLayout =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );

        background.setLayoutParams(fillParentLayout);
        // The launch image stays visible behind everything while the Weex page loads.
        background.setBackgroundResource(R.mipmap.launch);
        setContentView(background);

        handler = new Handler(Looper.getMainLooper());
        // Posting instead of calling directly starts the first load only after onCreate has
        // returned.
        handler.post(launchRunnable);
        // Requests write and read external storage together, while the launch page loads in
        // parallel.
        Dexter.withActivity(this).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Shows a short notice when a rationale is due, then goes on to ask. The granted or
                // denied outcome is not acted on here.
                Toast.makeText(MainActivity.this, R.string.need_storage_permission, Toast.LENGTH_SHORT).show();
                token.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {

            }
        }).check();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a launch or retry still pending, and releases the registration made by
        // launchRunnable.
        handler.removeCallbacks(launchRunnable);
        PageRouter.getInstance().unregister(null, this);

        if (wxSdkInstance != null) {
            wxSdkInstance.onActivityDestroy();
        }
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        Log.d("fail", "errCode : " + errCode + " msg: " + msg);

        //retry only while fewer than 3 retries were made and msg contains : degradeToH5|createInstance fail|wx_create_instance_error
        if (TextUtils.isEmpty(msg) || errorRetryCount >= 3 || !msg.contains("degradeToH5|createInstance fail|wx_create_instance_error")) {
            return;
        }

        // Cancels any retry still queued, so at most one is pending.
        handler.removeCallbacks(launchRunnable);
        // The delay uses the count read before the increment, so the three retries wait 0, 200 and
        // 400 ms; a fourth error is only logged.
        handler.postDelayed(launchRunnable, errorRetryCount * 200);
        ++errorRetryCount;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wxSdkInstance != null) {
            wxSdkInstance.onActivityPause();
            // Fires viewWillDisappear as a global event so the page can react to leaving the
            // screen; onResume sends the matching viewWillAppear.
            wxSdkInstance.fireGlobalEventCallback("viewWillDisappear", null);
        }
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        Log.d("suc", "on render success");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wxSdkInstance != null) {
            wxSdkInstance.onActivityResume();
            wxSdkInstance.fireGlobalEventCallback("viewWillAppear", null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (wxSdkInstance != null) {
            wxSdkInstance.onActivityStop();
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {

    }
}
