/*
 * Shared base for app tests. Before each test it ensures that one BundleServer, held in a static
 * field and so shared by every test in the JVM, is running, and it points UrlResolver at that
 * server. Tests open activities through start, which records their controllers, and after each
 * test closePages destroys those still alive. waitFor runs the main looper until a condition
 * holds, failing after five seconds, and instanceOf reads a page's WXSDKInstance by reflection so
 * tests can reach its modules.
 */
package com.dratalia.ebike;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dratalia.ebike.weex.Utils.UrlResolver;
import com.dratalia.ebike.weex.Utils.WXBaseActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import bundleserver.BundleServer;

/** Runs the app under Robolectric against the bundle server replacement, and closes the pages a test opened. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * BluetoothGattTest prefixes LOGIN with the server address to open that bundle, and it also
     * passes LOGIN as the router name.
     */
    protected static final String MAP = "www.app.example'&~map'&~map";
    protected static final String LOGIN = "www.app.example'&~login'&~login";
    protected static BundleServer server;

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new BundleServer(new File("stubs/bundles"));
        }
        // The server is built once, but the property is set before every test.
        System.setProperty(UrlResolver.SERVER_SETTING, server.getAddress());
    }

    @After
    public void closePages() {
        // Walks backwards so pages opened later are torn down before the pages beneath them, and
        // it skips pages the test already destroyed.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) {
                controllers.get(i).pause().stop().destroy();
            }
        }
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected ActivityController<? extends Activity> controllerOf(Activity activity) {
        // Throws NoSuchElementException for an activity that was not opened through start.
        return controllers.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    /** A page as WXEventModule opens it, rendered. */
    protected WXBaseActivity openPage(String url, String data, String router) {
        Intent intent = new Intent().putExtra("url", url).putExtra("data", data).putExtra("router", router);
        WXBaseActivity page = start(WXBaseActivity.class, intent);
        waitFor(() -> rendered(page));
        return page;
    }

    /** Starts the activity that from started last, the way Android would. */
    @SuppressWarnings("unchecked")
    protected Activity startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Throws NullPointerException when from has started nothing.
        return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    protected static boolean rendered(Activity page) {
        return page.findViewById(R.id.placeholder) == null;
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // The looper is idled before each check, so waitFor(() -> true) just runs pending
            // main-thread work once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static WXSDKInstance instanceOf(Activity page) throws Exception {
        for (Field field : page.getClass().getDeclaredFields()) {
            if (field.getType() == WXSDKInstance.class) {
                field.setAccessible(true);
                return (WXSDKInstance) field.get(page);
            }
        }
        throw new AssertionError("no instance");
    }

    /** A page's callback: keeps what the module answers. */
    protected static class Answers implements JSCallback {
        /**
         * A copy-on-write list lets answers be added from other threads while the test reads it.
         */
        public final List<Object> values = new CopyOnWriteArrayList<>();

        /**
         * Both invoke forms record the same way, so one-shot and kept-alive answers share one list
         * in arrival order.
         */
        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }
    }
}
