/*
 * Drives page navigation end to end: the launch activity, rendering with initial data, appear and
 * disappear events, retries when a bundle can't load, and back handling. It also covers the event
 * module's openURL, back, backToPage, interceptBack and scanCode, and the storage and camera
 * permission prompts. Pages come from the bundle server, or from the unreachable DOWN address to
 * force load failures. Assertions read the instance's fired events, Robolectric's recorded toasts
 * and logs, the activities a page starts, and the PageRouter and UrlResolver registries that track
 * pages and saved bundles.
 */
package com.dratalia.ebike;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.dratalia.ebike.Utils.PageRouter;
import com.dratalia.ebike.weex.Module.WXEventModule;
import com.dratalia.ebike.weex.Utils.UrlResolver;
import com.dratalia.ebike.weex.Utils.WXBaseActivity;
import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.DexterActivity;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class NavigationTest extends AppTestBase {

    private static final String LAUNCH = "www.app.example'&~launch'&~launch";
    /**
     * Loopback port 1 refuses connections, so every bundle load from this address fails.
     */
    private static final String DOWN = "http://127.0.0.1:1/";

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Modules are created once per instance, so repeated calls in one test reach the same event
     * module.
     */
    private static WXEventModule event(Activity page) throws Exception {
        return (WXEventModule) instanceOf(page).requireModule("event");
    }

    /**
     * Each failed render logs under the tag "fail". Five rounds wait for min(round, 4) logs, that
     * is 1, 2, 3, 4, 4, idling 500 ms each time and sleeping so the loading thread can finish. The
     * fifth round gives a further retry the chance to happen, and the final count of 4, the first
     * load plus three retries, shows none did.
     */
    private static void assertRetriedThreeTimes() throws InterruptedException {
        for (int failures = 1; failures <= 5; failures++) {
            final int count = failures;
            waitFor(() -> ShadowLog.getLogsForTag("fail").size() >= Math.min(count, 4));
            idleFor(500);
            Thread.sleep(50);
        }
        waitFor(() -> true);
        assertEquals(4, ShadowLog.getLogsForTag("fail").size());
    }

    @Test
    public void launchShowsTheImageThenRendersTheVersionedLaunchPage() throws Exception {
        // Storage is granted so launch goes straight to rendering without the permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity main = start(MainActivity.class, new Intent());
        ViewGroup content = main.findViewById(android.R.id.content);
        // Before the page renders, the first content child shows the launch mipmap as its
        // background.
        assertEquals(R.mipmap.launch, shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());
        // A "suc" log marks a finished render.
        waitFor(() -> !ShadowLog.getLogsForTag("suc").isEmpty());
        // The launch page is registered under its name plus "$$" and the app version, 1.0.0 here.
        assertEquals("www.app.example'&~launch'&~launch$$1.0.0", WXEventModule.getUrlWithPageName(main, LAUNCH));
        assertTrue(PageRouter.getInstance().isRegistered("www.app.example'&~launch'&~launch$$1.0.0"));
        controllerOf(main).pause().resume();
        // Pause then resume fires disappear then appear; the events are recorded with a null
        // element ref.
        assertEquals("[viewWillDisappear null, viewWillAppear null]", instanceOf(main).getFiredEvents().toString());
    }

    @Test
    public void launchAsksForStorageWithARationaleAndRetriesRenderThreeTimes() throws Exception {
        // The server setting points at DOWN, so the launch render fails and is retried.
        System.setProperty(UrlResolver.SERVER_SETTING, DOWN);
        // With a rationale due, the user first sees the storage toast, then both storage
        // permissions are requested together.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        MainActivity main = start(MainActivity.class, new Intent());
        Activity dexter = startNext(main);
        assertEquals(text(R.string.need_storage_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(dexter).getLastRequestedPermission().requestedPermissions.length);
        assertRetriedThreeTimes();
    }

    @Test
    public void pageRendersItsDataAndTellsAppearAndDisappear() throws Exception {
        // The init data JSON becomes the render options: objects turn into maps and arrays into
        // lists.
        WXBaseActivity page = openPage(server.getAddress() + LOGIN, "{\"user\":{\"id\":7},\"list\":[1]}", LOGIN);
        WXSDKInstance instance = instanceOf(page);
        assertEquals("{id=7}", instance.getOptions().get("user").toString());
        assertEquals("[1]", instance.getOptions().get("list").toString());
        assertTrue(PageRouter.getInstance().isRegistered(LOGIN));
        // Pausing only after a second of idling means appear is recorded before disappear.
        idleFor(1000);
        controllerOf(page).pause();
        assertEquals("[viewWillAppear null, viewWillDisappear null]", instance.getFiredEvents().toString());
    }

    @Test
    public void pageThatCannotLoadRetriesThreeTimesAndMapPageTimesOut() throws Exception {
        // Started directly with a url extra instead of through openPage, because this load is
        // meant to fail.
        WXBaseActivity page = start(WXBaseActivity.class, new Intent().putExtra("url", DOWN + MAP));
        assertRetriedThreeTimes();
        // Three more seconds after the retries: a map page that never rendered shows the
        // page_timeout toast.
        idleFor(3000);
        assertFalse(rendered(page));
        assertEquals(text(R.string.page_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renderedMapPageDoesNotTimeOut() {
        openPage(server.getAddress() + MAP, null, MAP);
        // Six seconds is past that timeout, yet a rendered map page shows no toast.
        idleFor(6000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnMapAndLoginGoesToThePageAndDisableBackPressedIsKept() throws Exception {
        // On the map and login pages, back is forwarded as an androidback event with ref _root,
        // and the activity stays open.
        for (String url : new String[]{MAP, LOGIN}) {
            WXBaseActivity page = openPage(server.getAddress() + url, null, url);
            page.onBackPressed();
            assertFalse(page.isFinishing());
            assertTrue(instanceOf(page).getFiredEvents().contains("androidback _root"));
        }
        // With disable_back_pressed set, back is ignored while the page isn't the task root, but
        // it finishes the page once it is.
        Intent intent = new Intent().putExtra("url", server.getAddress() + "x").putExtra("disable_back_pressed", true);
        WXBaseActivity page = start(WXBaseActivity.class, intent);
        shadowOf(page).setIsTaskRoot(false);
        page.onBackPressed();
        assertFalse(page.isFinishing());
        shadowOf(page).setIsTaskRoot(true);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void openUrlFetchesAnUnknownPageFirstThenBackReturnsData() throws Exception {
        WXBaseActivity caller = openPage(server.getAddress() + LOGIN, null, LOGIN);
        // A page name the server can't supply starts nothing, even after idling.
        event(caller).openURL("www.app.example'&~none'&~none", null, true, false);
        idleFor(500);
        waitFor(() -> true);
        assertNull(shadowOf(caller).peekNextStartedActivity());

        // MAP has no saved bundle yet, so it is fetched before the page starts; with the last
        // argument true, the caller finishes.
        event(caller).openURL(MAP, "{\"a\":1}", true, true);
        waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
        assertTrue(caller.isFinishing());
        Intent opened = shadowOf(caller).peekNextStartedActivity();
        // The first open uses the server URL; once rendered, the bundle is saved and MAP then
        // resolves to a file URL.
        assertEquals(server.getAddress() + MAP, opened.getStringExtra("url"));
        WXBaseActivity page = (WXBaseActivity) startNext(caller);
        waitFor(() -> rendered(page));
        waitFor(() -> UrlResolver.getInstance().getUrl(MAP) != null);
        assertTrue(UrlResolver.getInstance().resolve(MAP).startsWith("file:"));

        // Back with data finishes the page with a result that the caller turns into a PageData
        // event holding the parsed map.
        event(page).back("{\"b\":2}");
        assertTrue(page.isFinishing());
        // The result is handed to the caller by hand, since the shadow activities don't pass
        // results between each other.
        shadowOf(caller).receiveResult(opened, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(instanceOf(caller).getFiredEvents().contains("PageData {b=2}"));
    }

    @Test
    public void openUrlOpensASavedPageAtOnceAndBackWithoutDataReturnsNothing() throws Exception {
        WXBaseActivity caller = openPage(server.getAddress() + LOGIN, null, LOGIN);
        // Saving the launch bundle first lets openURL start the page at once from the file, and
        // with the last argument false the caller stays open.
        UrlResolver.getInstance().load(server.getAddress() + LAUNCH, caller);
        waitFor(() -> UrlResolver.getInstance().getUrl(LAUNCH) != null);
        event(caller).openURL(LAUNCH, null, false, false);
        Intent opened = shadowOf(caller).peekNextStartedActivity();
        assertTrue(opened.getStringExtra("url").startsWith("file:"));
        assertFalse(caller.isFinishing());
        WXBaseActivity page = (WXBaseActivity) startNext(caller);
        waitFor(() -> rendered(page));
        event(page).back(null);
        assertTrue(page.isFinishing());
        // Back without data leaves the result cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void backToPageSendsDataToAnOpenPageOrOpensItInPlace() throws Exception {
        WXBaseActivity login = openPage(server.getAddress() + LOGIN, null, LOGIN);
        WXBaseActivity map = openPage(server.getAddress() + MAP, null, MAP);
        // The unparseable data is ignored, so the login page gets exactly one PageData event,
        // {c=3}, and the map page finishes.
        event(map).backToPage(LOGIN, "not json");
        event(map).backToPage(LOGIN, "{\"c\":3}");
        assertTrue(map.isFinishing());
        assertEquals(1, instanceOf(login).getFiredEvents().stream().filter(e -> e.startsWith("PageData")).count());
        assertTrue(instanceOf(login).getFiredEvents().contains("PageData {c=3}"));

        // A page routed as "other" goes back to LAUNCH, which has no open page, so a new page
        // starts with that router name, a url ending in it and the raw data, and the current page
        // finishes.
        WXBaseActivity other = openPage(server.getAddress() + MAP, null, "other");
        event(other).backToPage(LAUNCH, "{\"d\":4}");
        Intent opened = shadowOf(other).getNextStartedActivity();
        assertEquals(LAUNCH, opened.getStringExtra("router"));
        assertTrue(opened.getStringExtra("url").endsWith(LAUNCH));
        assertEquals("{\"d\":4}", opened.getStringExtra("data"));
        assertTrue(other.isFinishing());
    }

    @Test
    public void interceptBackExitsOnlyOnASecondPressWithinASecond() throws Exception {
        WXBaseActivity first = openPage(server.getAddress() + LOGIN, null, LOGIN);
        WXBaseActivity page = openPage(server.getAddress() + MAP, null, MAP);
        // The first press shows the tap_to_exit toast. A second press 1.5 s later is outside the
        // one-second window and doesn't exit. A third press 0.5 s after that exits and finishes
        // every open page, the first one included.
        idleFor(2000);
        event(page).interceptBack();
        assertEquals(text(R.string.tap_to_exit), ShadowToast.getTextOfLatestToast());
        idleFor(1500);
        event(page).interceptBack();
        assertFalse(page.isFinishing());
        idleFor(500);
        event(page).interceptBack();
        assertTrue(page.isFinishing() && first.isFinishing());
    }

    @Test
    public void scanCodeWithCameraOpensTheScannerAndWithoutTellsTheUser() throws Exception {
        WXBaseActivity page = openPage(server.getAddress() + MAP, null, MAP);
        // Without the camera permission, scanCode opens the permission screen, and a denial shows
        // the permission_camera_request toast.
        event(page).scanCode(new Answers());
        Activity dexter = startNext(page);
        assertTrue(dexter instanceof DexterActivity);
        dexter.onRequestPermissionsResult(42, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> true);
        assertEquals(text(R.string.permission_camera_request), ShadowToast.getTextOfLatestToast());

        // With the permission granted, the scanner starts directly, and its "result" extra is
        // passed to the callback as the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Answers answers = new Answers();
        event(page).scanCode(answers);
        waitFor(() -> true);
        Intent scan = shadowOf(page).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "BIKE-1"));
        assertEquals("[BIKE-1]", answers.values.toString());
    }
}
