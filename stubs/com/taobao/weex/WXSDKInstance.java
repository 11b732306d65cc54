// Stand-in for the Weex SDK's page instance (the Weex SDK, a renderer, is not served). It loads the page
// bundle and shows it as a plain view, creating the modules the bundle requires (requireModule('name')) as its
// script would; it hands the page side the modules registered with WXSDKEngine, and keeps the events fired at
// the page where the page side can read them.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WXSDKInstance {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Context context;
    private final String instanceId = String.valueOf(nextId.getAndIncrement());
    private final Map<String, WXModule> modules = new HashMap<>();
    private final List<String> firedEvents = new ArrayList<>();
    private IWXRenderListener renderListener;
    private Map<String, Object> options;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    /**
     * Reads the bundle at url (http or file) off the main thread, then answers the listener on the main
     * thread with the page's view, or with the create-instance error when the bundle can't be read.
     */
    public void renderByUrl(String pageName, final String url, Map<String, Object> options, String jsonInitData,
                            WXRenderStrategy flag) {
        this.options = options;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String bundle = null;
                try (InputStream in = new URL(url).openStream()) {
                    bundle = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String text = bundle;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (renderListener == null) {
                            return;
                        }
                        if (text == null) {
                            renderListener.onException(WXSDKInstance.this, "-1004",
                                    "degradeToH5|createInstance fail|wx_create_instance_error");
                            return;
                        }
                        Matcher required = Pattern.compile("requireModule\\('(\\w+)'\\)").matcher(text);
                        while (required.find()) {
                            requireModule(required.group(1));
                        }
                        TextView view = new TextView(context);
                        view.setText(text);
                        renderListener.onViewCreated(WXSDKInstance.this, view);
                        renderListener.onRenderSuccess(WXSDKInstance.this, 0, 0);
                    }
                });
            }
        }).start();
    }

    /**
     * The page side's requireModule: the module registered under name, created once for this instance.
     */
    public WXModule requireModule(String name) {
        WXModule module = modules.get(name);
        if (module == null) {
            try {
                module = WXSDKEngine.getModuleClass(name).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("no module " + name, e);
            }
            module.mWXSDKInstance = this;
            modules.put(name, module);
        }
        return module;
    }

    /** What the page was rendered with. */
    public Map<String, Object> getOptions() {
        return options;
    }

    /** The events fired at the page, oldest first, each as its name and its data. */
    public List<String> getFiredEvents() {
        return firedEvents;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        firedEvents.add(eventName + " " + params);
    }

    public void fireEvent(String elementRef, String type) {
        firedEvents.add(type + " " + elementRef);
    }

    public void onActivityCreate() {
        new ArrayList<>(modules.values()).forEach(WXModule::onActivityCreate);
    }

    public void onActivityPause() {
        new ArrayList<>(modules.values()).forEach(WXModule::onActivityPause);
    }

    public void onActivityResume() {
        new ArrayList<>(modules.values()).forEach(WXModule::onActivityResume);
    }

    public void onActivityStop() {
        new ArrayList<>(modules.values()).forEach(WXModule::onActivityStop);
    }

    public void onActivityDestroy() {
        new ArrayList<>(modules.values()).forEach(WXModule::onActivityDestroy);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new ArrayList<>(modules.values()).forEach(module -> module.onActivityResult(requestCode, resultCode, data));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        new ArrayList<>(modules.values()).forEach(module -> module.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }
}
