package com.dratalia.ebike.weex.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dratalia.ebike.weex.Module.WXEventModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the bundle of a page by its name: a copy saved under the app's files, else the page bundle
 * server's url, the server address (the setting "ebike.bundle.server") followed by the page name.
 */
public class UrlResolver {

    public static final String SERVER_SETTING = "ebike.bundle.server";

    private static final UrlResolver instance = new UrlResolver();

    private final Map<String, String> savedUrls = new HashMap<>();

    public interface ResultCallback {
        void onResult(boolean ret, String path);
    }

    public static UrlResolver getInstance() {
        return instance;
    }

    private static String serverUrl(String page) {
        return System.getProperty(SERVER_SETTING, "http://" + WXEventModule.EBIKE_DRATALIA_TECH_COM + "/") + page;
    }

    /**
     * The saved copy's file url, or null for a page never saved.
     */
    public synchronized String getUrl(String page) {
        return savedUrls.get(page);
    }

    public String resolve(String page) {
        String saved = getUrl(page);
        return saved != null ? saved : serverUrl(page);
    }

    /**
     * Asks the server for the page off the main thread; answers on the main thread with the page's
     * server url, or with (false, null) when the server hasn't it or can't be reached.
     */
    public void fetch(final String page, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = serverUrl(page);
                boolean found = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    found = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean ret = found;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(ret, ret ? url : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Saves the bundle at path under the app's files, off the main thread, named by its page.
     */
    public void load(final String path, Context context) {
        final String page = path.substring(path.lastIndexOf('/') + 1);
        final File file = new File(context.getFilesDir(), page);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(path).openStream(); OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                synchronized (UrlResolver.this) {
                    savedUrls.put(page, file.toURI().toString());
                }
            }
        }).start();
    }
}
