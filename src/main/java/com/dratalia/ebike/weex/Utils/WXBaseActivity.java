/*
 * Hosts one Weex page inside an Android activity. onCreate reads the url, data and router extras
 * from the launching intent, parses data as JSON into a map, and posts a RenderTask to the main
 * looper that renders the url. Lifecycle, result and permission callbacks are forwarded to the
 * WXSDKInstance, and the page also receives viewWillDisappear on pause and viewWillAppear 1000 ms
 * after each resume. EventBus RouterEvents either push passData into the page when their action
 * equals routerName, or, when their instanceId matches this instance, start a new activity of this
 * class and finish this one. Urls containing the map marker also make the single-argument
 * PageRouter.register call and arm a 5000 ms TimeoutWatcher timeout, which onDestroy cancels.
 */
package com.dratalia.ebike.weex.Utils;

import android.app.Activity;
import android.content.Context;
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

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.PageRouter;
import com.dratalia.ebike.Utils.timeout.TimeoutWatcher;
import com.dratalia.ebike.weex.Module.WXEventModule;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WXBaseActivity extends AppCompatActivity implements IWXRenderListener {

    /**
     * Created in onCreate and used by nearly every callback below; renderPage and
     * UpdateDataMessage use it without a null check.
     */
    WXSDKInstance weexInstance;

    private Handler handler;
    private RenderTask renderTask;
    private String routerName;

    /**
     * Caps the retries that onException schedules; retryCount counts the ones already posted.
     */
    private int maxRetryCount = 3;
    private int retryCount = 0;


    /**
     * Keeps url and data together so that onException can post the same render again.
     */
    public class RenderTask implements Runnable {

        private String url;
        private HashMap<String, Object>data;

        public RenderTask(String url, HashMap<String, Object>data) {
            this.url = url;
            this.data = data;
        }

        @Override
        public void run() {
            renderPage(url, data);
        }
    }


    /**
     * Registers this activity as the render listener before rendering, so onViewCreated,
     * onRenderSuccess and onException reach it.
     */
    private void renderPage(String url, Map<String, Object> data) {
        Log.d("render", "url : " + url + " sdkinstance ; " + weexInstance.getInstanceId());
        weexInstance.registerRenderListener(this);
        weexInstance.renderByUrl("", url, data, null, WXRenderStrategy.APPEND_ASYNC);

    }

    /**
     * On API 21 and later, content is laid out behind a transparent status bar; older versions
     * keep the default bar.
     */
    private void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * EventBus delivers this method on the main thread, so it can touch the Weex instance and
     * start activities directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateDataMessage(RouterEvent message) {
        Log.e("UpdateDataMessage", message.intent.toString());
        // Only the page whose router name equals the event's action gets the data; a non-null
        // check on routerName covers pages opened without a router extra.
        if (routerName != null && routerName.equals(message.intent.getAction()) ) {
            String data = message.intent.getStringExtra("passData");
            try {
                // If passData is not valid JSON, the exception is printed and no PageData event is
                // fired.
                HashMap<String, Object> map = JsonMapConverter.toMap(new JSONObject(data));
                weexInstance.fireGlobalEventCallback("PageData", map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(message.intent != null &&  weexInstance.getInstanceId().equals(message.intent.getStringExtra("instanceId"))){ //如果是instanceId匹配，那么交给这个页面处理跳转逻辑


            String urlToOpen = message.intent.getStringExtra("urlToOpen");
            String url =  UrlResolver.getInstance().resolve(urlToOpen);
            // Urls registered with PageRouter are not handled here; any other url opens in a new
            // WXBaseActivity.
            if(PageRouter.getInstance().isRegistered(urlToOpen)){
                return;

            }else{
                Intent intent = new Intent(WXBaseActivity.this,WXBaseActivity.class);
                if (urlToOpen != null) {
                    // The extras use the same keys that onCreate reads, so the new activity
                    // renders the resolved url with passData as its data.
                    intent.putExtra("router",message.intent.getAction());
                    intent.putExtra("url", url);
                    intent.putExtra("data", message.intent.getStringExtra ("passData"));
                    startActivity(intent);
                    // finish runs only if this activity is not already finishing.
                    if (!isFinishing()) {
                       finish();
                    }
                }
            }

        }

    }

    @Override
    public void finish(){

        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult","navigateTorequestCode : " + requestCode +
        "resultCode : "+ resultCode + " intent : " + data);
        if (weexInstance != null) {
            // Forwarded so that Weex modules on the page receive activity results.
            weexInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        String url = getIntent().getStringExtra("url");
        // Map and login pages get an "androidback" event on "_root" instead of the default back
        // action.
        if (weexInstance != null && getIntent() != null && url != null &&(url.contains("'&~map'&~map") || url.contains("'&~login'&~login"))) {
            weexInstance.fireEvent("_root", "androidback");
        }
        else if (getIntent() != null && getIntent().getBooleanExtra(WXEventModule.DISABLE_BACK_PRESSED, false) && !isTaskRoot()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout is only shown until onViewCreated replaces it with the Weex root view.
        setContentView(R.layout.activity_wx_base);
        makeStatusBarTransparent();
        weexInstance = new WXSDKInstance(this);
        handler = new Handler();
        Intent intent = getIntent();

        String url = intent.getStringExtra("url");
        String data = intent.getStringExtra("data");
        String router =intent.getStringExtra("router");
        routerName = router;
        HashMap<String, Object> weexData = new HashMap<>();
        // Missing or empty data, and data that fails to parse, both leave weexData as an empty
        // map.
        if (!TextUtils.isEmpty(data)) {
            try {
                weexData = JsonMapConverter.toMap(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Replaces the handler created above with one bound to the main looper. Posting the
        // render, rather than calling it inline, runs it after onCreate returns.
        handler = new Handler(Looper.getMainLooper());
        renderTask = new RenderTask(url, weexData);
        handler.post(renderTask);
        // Registered under the router name; onDestroy removes it with unregister(null, this).
        PageRouter.getInstance().register(router,this);
        final TimeoutWatcher timeoutWatcher = TimeoutWatcher.getInstance();
        timeoutWatcher.watch(this);
        // Only map pages arm the timeout: if the activity is not destroyed first,
        // timeoutWatcher.onTimeout runs after 5000 ms.
        if (url.contains("'&~map'&~map")) {
            PageRouter.getInstance().register(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeoutWatcher.onTimeout();
                }
            }, 5000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getIntent() != null) {
            String url = getIntent().getStringExtra("url");
            if(!TextUtils.isEmpty(url)){
                  // The watcher is cancelled only for map pages, matching the timeout armed in
                  // onCreate.
                  if (url.contains("'&~map'&~map")) {
                      TimeoutWatcher.getInstance().cancel();
                  }
            }
        }
        PageRouter.getInstance().unregister(null,this);
        if (weexInstance != null) {
            weexInstance.onActivityDestroy();
        }
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        Log.d("fail", "errCode : " + errCode + " msg: " + msg);
        // contains() takes the whole literal, pipes included, as a single substring; it is not a
        // regex of alternatives. Retries stop once retryCount reaches maxRetryCount.
        if(!TextUtils.isEmpty(msg) && retryCount <maxRetryCount &&msg.contains("degradeToH5|createInstance fail|wx_create_instance_error")){
          // Pending render and appear tasks are removed so that only the new retry runs.
          handler.removeCallbacks(renderTask);
          handler.removeCallbacks(viewWillAppearTask);
          // The delay is taken before the increment, so the three retries wait 0, 200 and 400 ms.
          handler.postDelayed(renderTask,retryCount*200);
          retryCount++;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (weexInstance != null) {
            weexInstance.onActivityPause();
            // Fired at once on every pause, unlike viewWillAppear, which waits 1000 ms.
            weexInstance.fireGlobalEventCallback("viewWillDisappear", null);
        }
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        Log.d("suc", "on render success");
        // The instance's create lifecycle starts only after a successful render, not in onCreate.
        instance.onActivityCreate();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (weexInstance != null) {
            weexInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(handler !=null) {
            // Posted on every resume, 1000 ms late, replacing one still pending; onException
            // removes it while a retry is pending.
            handler.removeCallbacks(viewWillAppearTask);
            handler.postDelayed(viewWillAppearTask, 1000);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (weexInstance != null) {
            weexInstance.onActivityStop();
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // The Weex root view replaces the placeholder layout from onCreate.
        setContentView(view);
    }

    Runnable viewWillAppearTask = new Runnable() {
        @Override
        public void run() {
            // The resume and the appear event are skipped when the instance's context is an
            // activity that is finishing.
            if (weexInstance != null && weexInstance.getContext() != null) {
                Context context = weexInstance.getContext();
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                } else {
                    weexInstance.onActivityResume();
                    weexInstance.fireGlobalEventCallback("viewWillAppear", null);
                }
            }
        }
    };
}
