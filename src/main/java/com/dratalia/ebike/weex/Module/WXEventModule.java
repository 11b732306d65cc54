/*
 * Exposes navigation, exit, scan and version helpers to Weex scripts. openURL starts a
 * WXBaseActivity for result with request code 201. A page closed through back hands its string
 * back, and onActivityResult parses it as JSON and fires it to the script as the global "PageData"
 * event. scanCode asks for the camera permission through Dexter, keeps the script callback in
 * scanCallback and starts the scanner with code 200. The scanner's "result" extra later goes to
 * that callback. back, openURL and scanCode cast the instance context to Activity.
 */
package com.dratalia.ebike.weex.Module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.PageRouter;
import com.dratalia.ebike.weex.Utils.JsonMapConverter;
import com.dratalia.ebike.weex.Utils.UrlResolver;
import com.dratalia.ebike.weex.Utils.WXBaseActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEventModule extends WXModule {

    public static final String EBIKE_DRATALIA_TECH_COM = "www.vendor.example";
    public static final String WEEX_WX_PREFIX = ".weex.WX";

    private static final String TAG = WXEventModule.class.getSimpleName();

    /**
     * Request code for the scanner activity; onActivityResult routes an OK result with this code
     * to scanCallback.
     */
    private static final int scanRequestCode = 200;

    /**
     * Request code for pages opened by openURL; an OK result with it carries the "passData" string
     * that back stored.
     */
    private static final int backDataRequestCode = 201;

    /**
     * elapsedRealtime of the last back press that showed the exit hint; 0 until the first one.
     */
    private long lastTime = 0;

    private static final String REG = "[^a-zA-Z]";

    /**
     * Callback of the latest scan whose permission was granted; a later grant replaces it.
     */
    private JSCallback scanCallback;

    public static final int RE_RENDER = 2018;

    public static final String EXTRA_PARAMS = "extra_params";

    public static final String DISABLE_BACK_PRESSED = "disable_back_pressed";

    /**
     * Page name joined with the app version name.
     */
    public static String getUrlWithPageName(Context context,String pageName){
        // For example, "home" with version name "1.2" gives "home$$1.2", and a failed version
        // lookup gives "home$$".
        return pageName + "$$" + getVersionName(context);
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Finishes the page's activity. With non-null retData it first sets RESULT_OK and a "passData"
     * extra, which the opener gets in onActivityResult under backDataRequestCode. With null no
     * result is set, so the opener receives no OK result and fires nothing.
     */
    @JSMethod
    public void back(String retData) {
        Intent intent = new Intent();
        if (retData != null) {
            intent.putExtra("passData", retData);
            ((Activity) mWXSDKInstance.getContext()).setResult(Activity.RESULT_OK, intent);
        }
        ((Activity) mWXSDKInstance.getContext()).finish();
    }

    /**
     * A second back press within one second exits; the first only shows a hint.
     */
    @JSMethod
    public void interceptBack() {
        // With lastTime 5000, a press at 5600 is 600 ms later, not above 1000, so the app exits. A
        // press at 6200 shows the hint again and sets lastTime to 6200. A gap of exactly 1000 ms
        // also exits.
        if ((SystemClock.elapsedRealtime() - lastTime) > 1000) {
            lastTime = SystemClock.elapsedRealtime();
            Toast.makeText(mWXSDKInstance.getContext(), R.string.tap_to_exit, Toast.LENGTH_SHORT).show();
        } else {
            PageRouter.getInstance().exitApp();
        }
    }


    /**
     * getUrl gives a known address for url, or null. With null the page opens only after fetch
     * succeeds, using the fetched path as both "router" and "url"; a failed fetch opens nothing.
     * Otherwise the page opens at once, with the original url as "router" and the resolved one as
     * "url".
     */
    @JSMethod
    public void openURL(String url, String passData, boolean disableBack, boolean disableKill) {
        final Context context = mWXSDKInstance.getContext();
        final String retUrl = UrlResolver.getInstance().getUrl(url);
        final Intent intent = new Intent(context, WXBaseActivity.class);

        if (retUrl == null) {
            UrlResolver.getInstance().fetch(url, new UrlResolver.ResultCallback() {
                @Override
                public void onResult(boolean ret, String path) {
                    if (ret) {
                        intent.putExtra("router", path);
                        intent.putExtra("url", path);
                        intent.putExtra("data", passData);
                        intent.putExtra(DISABLE_BACK_PRESSED, !disableBack);
                        ((Activity) context).startActivityForResult(intent, backDataRequestCode);
                        // With disableKill the caller finishes right after launching, leaving the
                        // new page in its place.
                        if (disableKill) {
                            if (context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                        }
                        UrlResolver.getInstance().load(path, context);
                    }
                }
            });
        } else {
            intent.putExtra("router", url);
            intent.putExtra("url", retUrl);
            intent.putExtra("data", passData);
            intent.putExtra(DISABLE_BACK_PRESSED, !disableBack);
            ((Activity) context).startActivityForResult(intent, backDataRequestCode);
            if (disableKill) {
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
            // The page has already started from the known address; this fetch only passes a
            // successful path to load.
            UrlResolver.getInstance().fetch(url, new UrlResolver.ResultCallback() {
                @Override
                public void onResult(boolean ret, String path) {
                    if (ret) {
                        UrlResolver.getInstance().load(path, context);
                    }
                }
            });
        }
    }

    /**
     * The intent's action is url, and it is delivered through PageRouter.sendToPage. "url" holds
     * getUrl's result, which is null when the resolver knows none. It also carries this instance's
     * id and, when data is non-null, "passData".
     */
    @JSMethod
    public void backToPage(String url, String data) {
        final String retUrl = UrlResolver.getInstance().getUrl(url);
        Intent intent = new Intent();
        intent.putExtra("url", retUrl);
        intent.putExtra("instanceId",mWXSDKInstance.getInstanceId());
        intent.setAction(url);
        intent.putExtra("urlToOpen", url);
        if (data != null) {
            intent.putExtra("passData", data);
        }
        PageRouter.getInstance().sendToPage(url, intent);
    }

    /**
     * The scanner starts only when Dexter reports the camera granted. On denial, or when a
     * rationale is due, only a toast appears and callback is never invoked.
     */
    @JSMethod
    public void scanCode(final JSCallback callback) {
        final Activity activity = (Activity) mWXSDKInstance.getContext();
        if (activity != null) {
            Dexter.withActivity(activity)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            final Intent intent = new Intent(activity, CaptureActivity.class);
                            // Kept in a field because the scan result arrives later, in
                            // onActivityResult.
                            scanCallback = callback;
                            activity.startActivityForResult(intent,scanRequestCode);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toast.makeText(activity, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            Toast.makeText(activity, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
                        }
                    }).check();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled scan leaves scanCallback uninvoked.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case scanRequestCode:
                    scanCallback.invoke(data.getStringExtra("result"));
                    break;
                case backDataRequestCode:
                    String backData = data.getStringExtra("passData");
                    try {
                        // passData must be JSON object text: '{"ok":true}' fires "PageData" with
                        // the map {ok=true}. Other text ends in the catch, and no event is fired.
                        JSONObject json = new JSONObject(backData);
                        HashMap<String, Object> map = JsonMapConverter.toMap(json);
                        mWXSDKInstance.fireGlobalEventCallback("PageData", map);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
