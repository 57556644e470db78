/*
 * Tests how the game platform reports init, login, pay and ticket red dot failures to the game.
 * The global listener writes each callback as a "kind code msg" string into a thread-safe list,
 * and `awaitResult` waits for a given string to appear. Every test must init first with a stubbed
 * answer before login or pay. `setUp` first confirms that requests go to the manifest host, which
 * the test server is expected to serve.
 */
package com.ralvenor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralvenor.common.base.http.api.TZApiUrl;
import com.ralvenor.common.base.http.api.TZHttpManager;
import com.ralvenor.common.callback.TZGameGlobalListener;
import com.ralvenor.common.callback.TzCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTest;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class TZGamePlatformTest {
    /**
     * Callbacks arrive from network threads, so a copy-on-write list is read and written without
     * locks.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final TZGameGlobalListener game = new TZGameGlobalListener() {
        public void onInitResult(int code, String msg) { results.add("init " + code + " " + msg); }
        public void onLoginResult(int code, String msg) { results.add("login " + code + " " + msg); }
        public void onLogOut() { results.add("logout"); }
        public void onPayResult(int code, String msg) { results.add("pay " + code + " " + msg); }
        public void doExitGame() { results.add("exit"); }
    };
    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        assertEquals("host from the manifest", "http://localhost:8848/x", TZHttpManager.getInstance().getUrl("/x"));
        server = new TestServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void awaitResult(String expected) {
        AppTest.await(() -> results.contains(expected));
    }

    @Test
    public void initFailsOnRefusalOrBadConfigAndStopsWhenServerIsDown() throws Exception {
        server.answer(TZApiUrl.SDK_INIT, "{\"code\":7,\"msg\":\"app closed\"}");
        TZGamePlatform.getInstance().init(activity, null, game);
        // A refusal with code 7 reaches the game as init code 0 together with the server's msg.
        awaitResult("init 0 app closed");

        // data given as the string "[]" instead of an object is reported as an init config error.
        server.answer(TZApiUrl.SDK_INIT, "{\"code\":0,\"msg\":\"ok\",\"data\":\"[]\"}");
        TZGamePlatform.getInstance().init(activity, null, game);
        AppTest.await(() -> results.size() == 2 && results.get(1).startsWith("init 0 init config error"));

        // With the server stopped, init reports the client's generic request failure.
        server.shutdown();
        TZGamePlatform.getInstance().init(activity, null, game);
        awaitResult("init 0 Server request failed");
    }

    @Test
    public void loginRefusedByTheServerReachesTheGameAsFailure() {
        server.ok(TZApiUrl.SDK_INIT, "{}").answer(TZApiUrl.SDK_LOGIN, "{\"code\":1001,\"msg\":\"uid is empty\"}");
        TZGamePlatform.getInstance().init(activity, null, game);
        // A successful init reports code 1 with "init success"; login and pay are only tried after
        // it.
        awaitResult("init 1 init success");

        TZGamePlatform.getInstance().login(activity);
        // A login refusal is passed on as login code 0 with the server's msg.
        awaitResult("login 0 uid is empty");
    }

    @Test
    public void payFailsWhenTheOrderIsRefusedOrNotJson() {
        server.ok(TZApiUrl.SDK_INIT, "{}").answer(TZApiUrl.SDK_PAY, "{\"code\":2001,\"msg\":\"order_id is empty\"}");
        TZGamePlatform.getInstance().init(activity, null, game);
        awaitResult("init 1 init success");

        TZGamePlatform.getInstance().pay(activity, "{\"price\":6}");
        awaitResult("pay 0 order_id is empty");
        TZGamePlatform.getInstance().pay(activity, "price=6");
        // Asserted without waiting, so an order that is not JSON must be reported as "pay 0 order
        // error…" before pay returns.
        assertTrue(results.get(results.size() - 1).startsWith("pay 0 order error"));
    }

    @Test
    public void ticketRedDotWithoutShowFails() {
        server.ok(TZApiUrl.SDK_TICKET_REDDOT, "{}");
        List<String> answers = new CopyOnWriteArrayList<>();
        TZGamePlatform.getInstance().queryTicketRedDot(activity, new TzCallback<Boolean>() {
            public void onSuccess(Boolean show) { answers.add("show " + show); }
            public void onFail(int code, String msg) { answers.add("fail " + code); }
        });
        // An answer whose data has no show field is reported through onFail with code -1, not as a
        // false flag.
        AppTest.await(() -> answers.contains("fail -1"));
    }
}
