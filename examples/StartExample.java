/*
 * Plays the app's start under Robolectric and prints what happens, asserting nothing. A
 * BundleServer serves page bundles from stubs/bundles, and its address is set as the UrlResolver
 * setting before MainActivity starts and renders the launch page. The launch page's "event" module
 * then opens the map page, and the intent it started is replayed as a WXBaseActivity. Each page's
 * WXSDKInstance is read only after waitFor has run the main looper until that page's render
 * condition holds.
 */
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dratalia.ebike.MainActivity;
import com.dratalia.ebike.R;
import com.dratalia.ebike.weex.Module.WXEventModule;
import com.dratalia.ebike.weex.Utils.UrlResolver;
import com.dratalia.ebike.weex.Utils.WXBaseActivity;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import bundleserver.BundleServer;

/**
 * Starts the app under Robolectric against the bundle server replacement, then plays its launch page: the
 * page opens the map page through the "event" module. Prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        BundleServer server = new BundleServer(new File("stubs/bundles"));
        // Must come before any page resolves its url, because UrlResolver reads this property on
        // each lookup and otherwise falls back to its default host.
        System.setProperty(UrlResolver.SERVER_SETTING, server.getAddress());
        System.out.println("bundle server at " + server.getAddress());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started MainActivity");
        // The launch page's render is judged by anything being logged under the "suc" tag.
        waitFor(() -> !ShadowLog.getLogsForTag("suc").isEmpty());
        WXSDKInstance launch = instanceOf(main);
        System.out.println("launch page rendered (instance " + launch.getInstanceId() + ")");

        WXEventModule event = (WXEventModule) launch.requireModule("event");
        event.openURL("www.app.example'&~map'&~map", "{\"from\":\"launch\"}", true, false);
        Intent[] next = new Intent[1];
        // The lambda keeps the intent it polled in a one-element array, because a lambda can only
        // capture effectively final locals.
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        System.out.println("page started: " + next[0].getStringExtra("url") + " with data " + next[0].getStringExtra("data"));

        WXBaseActivity map = Robolectric.buildActivity(WXBaseActivity.class, next[0]).setup().get();
        waitFor(() -> map.findViewById(R.id.placeholder) == null);
        WXSDKInstance mapInstance = instanceOf(map);
        System.out.println("map page rendered with " + mapInstance.getOptions());
        // Runs a second of main-looper time so work the map page schedules can fire before its
        // events are printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("map page events: " + mapInstance.getFiredEvents());
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and then returns without
        // error, so a later step may meet a null.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static WXSDKInstance instanceOf(Object page) throws Exception {
        // Takes the first field declared by the page's own class whose type is WXSDKInstance;
        // superclass fields are not searched, and the result is null if there is none.
        for (Field field : page.getClass().getDeclaredFields()) {
            if (field.getType() == WXSDKInstance.class) {
                field.setAccessible(true);
                return (WXSDKInstance) field.get(page);
            }
        }
        return null;
    }
}
