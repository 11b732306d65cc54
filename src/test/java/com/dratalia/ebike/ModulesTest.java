/*
 * Exercises the http, toast and aliPay modules, each required from a rendered map page. The http
 * checks run against a local MockWebServer and compare the recorded request's method, header, path
 * and body with the options JSON passed in, and the text answer with the canned body. The toast
 * checks advance the main looper's clock to see when the shared progress dialog shows and hides
 * and how often the loading callback is answered. The payment check reads only the answer given
 * when no payment app is installed.
 */
package com.dratalia.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.dratalia.ebike.weex.Module.WXAliPayModule;
import com.dratalia.ebike.weex.Module.WXHttpModule;
import com.dratalia.ebike.weex.Module.WXToastModule;
import com.dratalia.ebike.weex.Utils.WXBaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ModulesTest extends AppTestBase {

    /**
     * Advances the main looper's clock and runs every task due within that time; zero runs only
     * what is already due.
     */
    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void httpSendsEachMethodWithHeadersAndAnswersTheText() throws Exception {
        WXHttpModule http = (WXHttpModule) instanceOf(openPage(server.getAddress() + MAP, null, MAP)).requireModule("http");
        // try-with-resources shuts the web server down even when an assertion fails.
        try (MockWebServer web = new MockWebServer()) {
            // Mixed-case method names check that the module upper-cases any spelling before
            // sending.
            for (String method : new String[]{"GET", "post", "Put", "delete"}) {
                web.enqueue(new MockResponse().setBody("ok " + method));
                Answers answers = new Answers();
                // The data value contains a space and an ampersand to check encoding: a GET puts
                // it in the query as id=5%20%26%206, while the other methods send the data JSON
                // unchanged as the body.
                http.request("{\"url\":\"" + web.url("/bike") + "\",\"method\":\"" + method + "\",\"data\":{\"id\":\"5 & 6\"},\"header\":{\"token\":\"t1\"}}", answers);
                // takeRequest blocks until the request arrives, while the answer comes back
                // asynchronously and is polled for just after.
                RecordedRequest request = web.takeRequest();
                waitFor(() -> !answers.values.isEmpty());
                assertEquals("ok " + method, answers.values.get(0));
                assertEquals(method.toUpperCase(), request.getMethod());
                assertEquals("t1", request.getHeader("token"));
                // Only the exact "GET" entry is the query case here; the other three methods all
                // carry a body.
                boolean get = method.equals("GET");
                assertEquals(get ? "/bike?id=5%20%26%206" : "/bike", request.getPath());
                assertEquals(get ? "" : "{\"id\":\"5 & 6\"}", request.getBody().readUtf8());
            }
            web.enqueue(new MockResponse().setBody("no data"));
            Answers answers = new Answers();
            // A post without data sends an empty body but still gets the response text.
            http.request("{\"url\":\"" + web.url("/bike") + "\",\"method\":\"post\"}", answers);
            assertEquals("", web.takeRequest().getBody().readUtf8());
            waitFor(() -> !answers.values.isEmpty());
            assertEquals("no data", answers.values.get(0));
        }
    }

    @Test
    public void httpAnswersFailureWhenUnreachableAndNothingForBadParams() throws Exception {
        WXHttpModule http = (WXHttpModule) instanceOf(openPage(server.getAddress() + MAP, null, MAP)).requireModule("http");
        Answers bad = new Answers();
        // Neither unparseable options nor options without a url produce an answer; this collector
        // is checked last, after the reachable request has been answered.
        http.request("not json", bad);
        http.request("{\"method\":\"get\"}", bad);
        Answers answers = new Answers();
        // Loopback port 1 refuses connections, so the request fails and answers a map with
        // suc=false and fail=100.
        http.request("{\"url\":\"http://127.0.0.1:1/x\"}", answers);
        waitFor(() -> !answers.values.isEmpty());
        assertEquals("{suc=false, fail=100}", answers.values.get(0).toString());
        assertTrue(bad.values.isEmpty());
    }

    @Test
    public void loadingHidesItselfWithItsCallbackUnlessHiddenFirst() throws Exception {
        WXBaseActivity page = openPage(server.getAddress() + MAP, null, MAP);
        WXToastModule toast = (WXToastModule) instanceOf(page).requireModule("toast");
        Answers answers = new Answers();
        toast.showLoading("Loading", answers);
        // Zero seconds only runs the already posted show, so the dialog is up but no time has
        // passed.
        idleSeconds(0);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading", shadowOf(dialog).getMessage().toString());
        // Eighteen seconds lets the loading dialog hide by itself, and its callback is answered
        // exactly once.
        idleSeconds(18);
        assertFalse(dialog.isShowing());
        assertEquals(1, answers.values.size());
        Answers next = new Answers();
        // The later checks keep reading the first dialog object, so the module reuses one dialog
        // for every loading and toast.
        toast.showLoading("Next", next);
        idleSeconds(18);
        assertEquals(1, next.values.size());

        // Reuses the collector that already holds one value: hiding before the time limit must
        // stop the callback, so its size stays 1 even after 22 more seconds.
        toast.showLoading("Again", answers);
        toast.hideLoading("Done", 2);
        idleSeconds(2);
        assertFalse(dialog.isShowing());
        idleSeconds(20);
        assertEquals(1, answers.values.size());

        // A toast shows in the same dialog for its 3 seconds: still showing after 1 second, hidden
        // after 3.
        toast.showToast("Saved", 3);
        idleSeconds(1);
        assertTrue(dialog.isShowing());
        idleSeconds(2);
        assertFalse(dialog.isShowing());
        toast.showToast("Bye", 3);
        idleSeconds(0);
        // A toast still showing when the page is destroyed is dismissed with it.
        controllerOf(page).pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void finishingPageShowsNoLoading() throws Exception {
        WXBaseActivity page = openPage(server.getAddress() + MAP, null, MAP);
        // Finishing before showLoading means no dialog is ever created.
        page.finish();
        ((WXToastModule) instanceOf(page).requireModule("toast")).showLoading("Loading", new Answers());
        idleSeconds(0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aliPayWithoutTheAlipayAppStaysUnpaid() throws Exception {
        WXAliPayModule pay = (WXAliPayModule) instanceOf(openPage(server.getAddress() + MAP, null, MAP)).requireModule("aliPay");
        Answers answers = new Answers();
        // The order string is only passed through; without the payment app the answer is
        // suc=false.
        pay.callPay("app_id=1&biz_content={}", answers);
        waitFor(() -> !answers.values.isEmpty());
        assertEquals("{suc=false}", answers.values.get(0).toString());
    }
}
