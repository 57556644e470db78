/*
 * Tests TZSDKBridge, the static JS-facing entry points of the game, against a TestServer answering
 * init, login, pay and ticket red-dot, with the channel SDK's activity visible only through its
 * "YSDK" log lines. Most tests first wait for a successful init via startReady, since calls such
 * as login are held until init has succeeded. Results reach JS as TZSDKCallback calls, checked by
 * exact text, and side effects reach the crash reporter through RecordingCrashReporter. Events
 * built for the "TZSDK" log are parsed back as JSON to check their shape.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.ralvenor.common.base.http.api.TZApiUrl;
import com.ralvenor.common.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.RecordedRequest;
import testsupport.AppTest;
import testsupport.RecordingCrashReporter;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class TZSDKBridgeTest {
    /**
     * Prefix shared by every JS callback; awaitJs adds the event name, code and payload, and
     * compares the whole call exactly.
     */
    private static final String JS = "window.TZSDKCallback&&window.TZSDKCallback(";

    private TestServer server;
    private RecordingCrashReporter crash;
    private ActivityController<TZAppActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Defaults for the four endpoints; tests hold or replace single answers.
        server.ok(TZApiUrl.SDK_INIT, "{\"register_agreement_url\":\"\",\"privacy_agreement_url\":\"\"}")
                .ok(TZApiUrl.SDK_LOGIN, "{\"user_id\":100001,\"token\":\"srv-token\"}")
                .ok(TZApiUrl.SDK_PAY, "{\"order_id\":\"o-1\",\"pay_param\":{\"zoneId\":\"34435\",\"url_params\":\"o-1\"}}")
                .ok(TZApiUrl.SDK_TICKET_REDDOT, "{\"show\":true}");
        crash = RecordingCrashReporter.install();
        AppTest.resetJsBridge();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.shutdown();
    }

    private TZAppActivity start() {
        controller = Robolectric.buildActivity(TZAppActivity.class).setup();
        return controller.get();
    }

    /**
     * Waits for the init success callback, so later bridge calls are not held waiting for init.
     */
    private TZAppActivity startReady() {
        TZAppActivity activity = start();
        TZSDKBridge.triggerInit();
        awaitJs("'onInitResult',0,'{}')");
        return activity;
    }

    private static void awaitJs(String call) {
        AppTest.await(() -> AppTest.jsCalls().contains(JS + call));
    }

    private static boolean logged(String tag, String text) {
        return AppTest.logs(tag).stream().anyMatch(m -> m.contains(text));
    }

    @Test
    public void loginBeforeInitIsHeldAndSentOnceInitSucceeds() throws Exception {
        // Init is held, so the login call must be queued: the await only makes sure init has
        // begun, and no loginWithUi may appear yet.
        CountDownLatch initAnswer = server.hold(TZApiUrl.SDK_INIT);
        start();
        TZSDKBridge.login();
        AppTest.await(() -> logged("YSDK", "init") || server.server.getRequestCount() > 0);
        assertEquals(0, AppTest.logs("YSDK").stream().filter(m -> m.startsWith("loginWithUi YsdkLoginConfig")).count());

        initAnswer.countDown();
        // Once init answers, login runs exactly once and JS gets code 1 with the server's user_id
        // and token.
        awaitJs("'onLoginResult',1,'{\"user_id\":100001,\"token\":\"srv-token\"}')");
        RecordedRequest login = server.take(TZApiUrl.SDK_LOGIN);
        String form = login.getBody().readUtf8();
        // The login form sends ext beginning with "qq|" (the | is url-encoded as %7C) together
        // with a uid.
        assertTrue(form, form.contains("ext=qq%7C") && form.contains("uid="));
        assertEquals(1, AppTest.logs("YSDK").stream().filter(m -> m.startsWith("loginWithUi YsdkLoginConfig")).count());
    }

    @Test
    public void payAndLogoutReachTheChannelAndAnswerJs() {
        startReady();
        TZSDKBridge.pay("{\"order_id\":\"o-1\",\"price\":6,\"server_id\":34435}");

        String form = server.take(TZApiUrl.SDK_PAY).getBody().readUtf8();
        // The pay form carries the order fields plus app_id. The server's zoneId and url_params
        // come back as buyGoods zoneId and remark, and the channel's answer reaches JS as
        // onPayResult code 0.
        assertTrue(form, form.contains("order_id=o-1") && form.contains("price=6") && form.contains("app_id=1001"));
        awaitJs("'onPayResult',0,'用户取消支付')");
        assertTrue(logged("YSDK", "buyGoods zoneId=34435 remark=o-1"));

        TZSDKBridge.logout();
        awaitJs("'onLogout',0,'')");
    }

    @Test
    public void roleReportsReachTheChannelAndTheCrashReporter() {
        startReady();
        // createRole sets user id u7 and copies role_name, roleUpGrade sets r9, and the full
        // enterGame reports role info and sets u7 again. Invalid JSON adds nothing, which makes
        // exactly three setUserId calls.
        TZSDKBridge.createRole("{\"uid\":\"u7\",\"role_name\":\"芳辉\"}");
        TZSDKBridge.roleUpGrade("{\"role_id\":\"r9\"}");
        TZSDKBridge.enterGame("{\"uid\":\"u7\",\"server_id\":310,\"server_name\":\"s1\",\"role_id\":\"r9\",\"role_name\":\"n\",\"role_level\":\"12\"}");
        TZSDKBridge.enterGame("not json");

        assertTrue(crash.calls.contains("setUserId u7"));
        assertTrue(crash.calls.contains("putUserData role_name=芳辉"));
        assertTrue(crash.calls.contains("setUserId r9"));
        assertTrue(logged("YSDK", "reportGameRoleInfo serverId=310 serverName=s1 roleId=r9 roleName=n"));
        assertTrue(logged("YSDK", "level=12"));
        assertEquals(3, crash.calls.stream().filter(c -> c.startsWith("setUserId")).count());
    }

    @Test
    public void questionnaireAndCustomerServiceEventsAreBuiltOrNormalised() throws Exception {
        startReady();
        // The test expects exactly three events, in call order. openWJX with a target_id builds
        // target_type 1 and moves the other keys into ext. A doubly quoted openKeFu payload is
        // unwrapped and gets target_type 2. An already formed event keeps its sdk_params and drops
        // the null ext. The triply quoted and non-JSON inputs yield no event.
        TZSDKBridge.openWJX("{\"target_id\":5,\"role_id\":\"r1\"}");
        TZSDKBridge.openKeFu(JSONObject.quote(JSONObject.quote("{\"target_id\":2}")));
        TZSDKBridge.openKeFu("{\"sdk_action\":\"openKeFu\",\"sdk_params\":{\"target_id\":3},\"ext\":null}");
        TZSDKBridge.openWJX(JSONObject.quote(JSONObject.quote(JSONObject.quote("{\"target_id\":4}"))));
        TZSDKBridge.openWJX("not json");
        AppTest.await(() -> AppTest.logs("TZSDK").stream().filter(m -> m.startsWith("tzEvent: ")).count() == 3);

        List<String> events = new ArrayList<>();
        for (String m : AppTest.logs("TZSDK")) {
            if (m.startsWith("tzEvent: ")) events.add(m.substring("tzEvent: ".length()));
        }
        JSONObject wjx = new JSONObject(events.get(0));
        assertEquals("openWJX", wjx.getString("sdk_action"));
        assertEquals("{\"target_id\":5,\"target_type\":1,\"target_args\":\"\"}", wjx.getString("sdk_params"));
        assertEquals("{\"role_id\":\"r1\"}", wjx.getString("ext"));
        assertEquals("{\"target_id\":2,\"target_type\":2,\"target_args\":\"\"}", new JSONObject(events.get(1)).getString("sdk_params"));
        JSONObject normalised = new JSONObject(events.get(2));
        assertEquals("{\"target_id\":3}", normalised.getString("sdk_params"));
        assertTrue(!normalised.has("ext"));
    }

    @Test
    public void ticketRedDotComesFromTheServerOnceReady() {
        CountDownLatch initAnswer = server.hold(TZApiUrl.SDK_INIT);
        start();
        // Before init, the query answers show false without contacting the server.
        TZSDKBridge.queryTicketRedDot();
        awaitJs("'onTicketRedDot',0,'{\"show\":false}')");

        initAnswer.countDown();
        TZSDKBridge.triggerInit();
        awaitJs("'onInitResult',0,'{}')");
        TZSDKBridge.queryTicketRedDot();
        RecordedRequest request = server.take(TZApiUrl.SDK_TICKET_REDDOT);
        // Once ready, the request carries the channel_id header and the server's show value
        // reaches JS.
        assertEquals("yyb", request.getHeader("channel_id"));
        awaitJs("'onTicketRedDot',0,'{\"show\":true}')");

        // An error code from the server also answers show false, which makes the second show-false
        // call.
        server.answer(TZApiUrl.SDK_TICKET_REDDOT, "{\"code\":3,\"msg\":\"no\"}");
        TZSDKBridge.queryTicketRedDot();
        server.take(TZApiUrl.SDK_TICKET_REDDOT);
        AppTest.await(() -> AppTest.jsCalls().stream().filter(c -> c.endsWith("'onTicketRedDot',0,'{\"show\":false}')")).count() == 2);
    }

    @Test
    public void valuesForJsComeFromConfigAndDevice() throws Exception {
        TZAppActivity activity = start();
        // Channel and device values come from config and DeviceUtils; with nothing configured,
        // getValue and getYxCfg return empty strings.
        assertEquals("yyb", TZSDKBridge.getChannelId());
        String uuid = DeviceUtils.getUUID(activity);
        assertEquals(uuid, TZSDKBridge.getDeviceUUID());
        JSONObject equipment = new JSONObject(TZSDKBridge.getEquipment(""));
        assertEquals(uuid, equipment.getString("uuid"));
        assertEquals(Build.MODEL, equipment.getString("phone_model"));
        assertEquals("", TZSDKBridge.getValue("any"));
        assertEquals("", TZSDKBridge.getYxCfg());
    }

    @Test
    public void callbackToJsEscapesTheJsonForAQuotedLiteral() {
        start();
        // Single quote, backslash, newline and carriage return are each escaped, so the payload
        // fits inside a single-quoted JS literal: a'b\c<LF>d<CR>e becomes a\'b\\c\nd\re.
        TZSDKBridge.callbackToJS("onTest", 2, "a'b\\c\nd\re");
        awaitJs("'onTest',2,'a\\'b\\\\c\\nd\\re')");
    }
}
