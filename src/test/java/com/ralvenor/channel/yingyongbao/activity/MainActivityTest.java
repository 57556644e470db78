/*
 * Drives the channel demo screen end to end against a local server and checks what it sends,
 * toasts and logs. Each test builds `MainActivity` through a Robolectric controller and clicks its
 * buttons. `setUp` stubs the init, login and pay answers, and the tests then read the requests
 * with `server.take`. `AppTest.logs` exposes the "YSDK" and "TZSDK" log lines, and `AppTest.await`
 * waits for work done on other threads. `tearDown` closes the activity and stops the server.
 */
package com.ralvenor.channel.yingyongbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ralvenor.channel.yyb.R;
import com.ralvenor.common.base.http.api.TZApiUrl;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTest;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestServer server;
    /**
     * Assigned by every test, because `tearDown` drives its lifecycle to destroy.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The pay answer's zoneId 34435 and url_params "9" are expected later in the buyGoods log
        // as zoneId and remark, and the login's user_id 100001 as open_id in the order body.
        server.ok(TZApiUrl.SDK_INIT, "{\"register_agreement_url\":\"\",\"privacy_agreement_url\":\"\"}")
                .ok(TZApiUrl.SDK_LOGIN, "{\"user_id\":100001,\"token\":\"srv-token\"}")
                .ok(TZApiUrl.SDK_PAY, "{\"order_id\":\"9\",\"pay_param\":{\"zoneId\":\"34435\",\"url_params\":\"9\"}}");
    }

    @After
    public void tearDown() throws Exception {
        // The activity is torn down before the server stops, so late requests from the activity
        // still reach a live server.
        controller.pause().stop().destroy();
        server.shutdown();
    }

    private static long ysdkLogs(String prefix) {
        // Counts the "YSDK" log lines that begin with the prefix, so a test can require an exact
        // number of calls.
        return AppTest.logs("YSDK").stream().filter(m -> m.startsWith(prefix)).count();
    }

    @Test
    public void demoScreenDrivesTheChannelThroughThePlatform() {
        // Holds back the init answer, so the first login click lands while init is still pending
        // and shows the init failure toast.
        CountDownLatch initAnswer = server.hold(TZApiUrl.SDK_INIT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("初始化失败", ShadowToast.getTextOfLatestToast());
        initAnswer.countDown();
        // Once init is released, the channel SDK is expected to log "start" exactly once.
        AppTest.await(() -> ysdkLogs("start") == 1);

        activity.findViewById(R.id.btn_login).performClick();
        server.take(TZApiUrl.SDK_LOGIN);
        AppTest.await(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.edit_text)).setText("6");
        activity.findViewById(R.id.btn_pay).performClick();
        String order = server.take(TZApiUrl.SDK_PAY).getBody().readUtf8();
        // The pay body carries the typed price 6, the open_id taken from the login answer and a
        // signature.
        assertTrue(order, order.contains("price=6") && order.contains("open_id=100001") && order.contains("sign="));
        AppTest.await(() -> ysdkLogs("buyGoods zoneId=34435 remark=9") == 1);

        activity.findViewById(R.id.create_role_btn).performClick();
        activity.findViewById(R.id.role_upgrade_btn).performClick();
        activity.findViewById(R.id.btn_cfg).performClick();
        activity.findViewById(R.id.btn_kfsd).performClick();
        // Of the four clicks, exactly two log a tzEvent naming openWJX or openKeFu.
        assertEquals(2, AppTest.logs("TZSDK").stream()
                .filter(m -> m.startsWith("tzEvent: ") && (m.contains("openWJX") || m.contains("openKeFu"))).count());

        activity.findViewById(R.id.btn_log_out).performClick();
        // Logging out calls loginWithUi a second time, so a second login request follows.
        assertEquals("logging out signs in again", 2, ysdkLogs("loginWithUi YsdkLoginConfig"));
        server.take(TZApiUrl.SDK_LOGIN);
        // Waits for a third toast after the repeated login request has been taken.
        AppTest.await(() -> ShadowToast.shownToastCount() == 3);
    }

    @Test
    public void payWithoutANumberAsksForTheAmount() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppTest.await(() -> ysdkLogs("start") == 1);
        ((EditText) controller.get().findViewById(R.id.edit_text)).setText("");
        controller.get().findViewById(R.id.btn_pay).performClick();
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        // The init request from setup is the only request, so an empty amount stops pay before
        // anything is sent.
        assertEquals(1, server.server.getRequestCount());
    }

    @Test
    public void backKeyOffersToLeave() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppTest.await(() -> ysdkLogs("start") == 1);
        // The back key is delivered straight to onKeyDown rather than through the window.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出游戏？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.await(() -> true);
        assertTrue(controller.get().isFinishing());
    }
}
