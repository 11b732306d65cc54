package com.dratalia.ebike.Utils;

import android.app.Activity;
import android.content.Intent;

import com.dratalia.ebike.weex.Utils.RouterEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open pages in the order they opened, with the router names they registered under, and
 * carries RouterEvents to them through EventBus.
 */
public class PageRouter {

    private static final PageRouter instance = new PageRouter();

    private final List<String> routers = new ArrayList<>();
    private final List<Activity> pages = new ArrayList<>();

    public static PageRouter getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        register(null, activity);
    }

    public void register(String router, Activity activity) {
        routers.add(router);
        pages.add(activity);
        if (!EventBus.getDefault().isRegistered(activity)) {
            EventBus.getDefault().register(activity);
        }
    }

    /**
     * Drops the page's records under router, or all of them when router is null.
     */
    public void unregister(String router, Activity activity) {
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i) == activity && (router == null || router.equals(routers.get(i)))) {
                pages.remove(i);
                routers.remove(i);
            }
        }
        if (!pages.contains(activity)) {
            EventBus.getDefault().unregister(activity);
        }
    }

    public boolean isRegistered(String router) {
        return router != null && routers.contains(router);
    }

    /**
     * Posts the intent to the pages; the page registered under url comes back on top.
     */
    public void sendToPage(String url, Intent intent) {
        int index = url == null ? -1 : routers.indexOf(url);
        if (index >= 0) {
            Activity target = pages.get(index);
            for (Activity page : new ArrayList<>(pages.subList(index + 1, pages.size()))) {
                if (page != target) {
                    page.finish();
                }
            }
        }
        EventBus.getDefault().post(new RouterEvent(intent));
    }

    public void exitApp() {
        for (Activity page : new ArrayList<>(pages)) {
            page.finish();
        }
    }
}
