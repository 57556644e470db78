/*
 * Checks the consent guide that runs before the game screen. `launch` starts `UserGuideActivity`
 * with an optional data URI. The guide fetches its text from the config endpoint, or it skips the
 * request when consent is already stored. Agreeing stores consent and opens `TZAppActivity` with
 * the same URI. Declining, or closing the network error dialog, ends the process, and `ExitGuard`
 * catches that exit and reports its status.
 */
package com.ralvenor.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ralvenor.common.R;
import com.ralvenor.common.base.config.SDKDataConfig;
import com.ralvenor.common.base.http.api.TZApiUrl;
import com.ralvenor.common.dialog.NetErrDialog;
import com.ralvenor.common.dialog.UserGuideDialog;

import org.cocos2dx.javascript.TZAppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.RecordedRequest;
import testsupport.ExitGuard;
import testsupport.AppTest;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private UserGuideActivity launch(Uri data) {
        // The data URI rides on the launch intent so a test can check that it is handed on to the
        // game activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserGuideActivity.class).setData(data);
        return Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
    }

    @Test
    public void firstLaunchShowsServerGuideAndAgreeOpensGameWithLaunchData() {
        server.ok(TZApiUrl.SDK_CONFIG2, "{\"config\":{\"content\":\"请阅读并同意协议\"}}")
                .ok(TZApiUrl.SDK_LOG, "{}");
        UserGuideActivity activity = launch(Uri.parse("tzgame://open?room=7"));

        RecordedRequest config = server.take(TZApiUrl.SDK_CONFIG2);
        // The config request is a form body with only the app id and channel, for example
        // "app_id=1001&channel_id=yyb".
        assertEquals("app_id=1001&channel_id=yyb", config.getBody().readUtf8());
        AppTest.await(() -> ShadowDialog.getLatestDialog() instanceof UserGuideDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请阅读并同意协议", ((TextView) dialog.findViewById(R.id.tx_tips)).getText().toString());
        // Showing the guide also posts a log request of type 979.
        assertTrue(server.take(TZApiUrl.SDK_LOG).getBody().readUtf8().contains("type=979"));

        // Consent stores the agreed flag, starts the game with the original URI and finishes the
        // guide.
        dialog.findViewById(R.id.tv_consent).performClick();

        assertTrue(SDKDataConfig.getIsAgrreeGuide(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TZAppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tzgame://open?room=7", next.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedConsentOpensGameAtOnceWithoutRequest() {
        // With consent already stored, the guide opens the game at once and sends no request at
        // all.
        SDKDataConfig.setIsAgrreeGuide(RuntimeEnvironment.getApplication(), true);
        UserGuideActivity activity = launch(null);

        assertEquals(TZAppActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.server.getRequestCount());
    }

    @Test
    public void declineEndsTheProcess() {
        server.ok(TZApiUrl.SDK_CONFIG2, "{\"config\":{\"content\":\"协议\"}}");
        launch(null);
        AppTest.await(() -> ShadowDialog.getLatestDialog() instanceof UserGuideDialog);

        // The decline handler exits the process; `exitStatusOf` runs the click and returns the
        // status it exited with, here 0.
        int status = ExitGuard.exitStatusOf(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_turn_down).performClick());

        assertEquals(0, status);
        // Declining leaves consent unstored, so the guide is shown again on the next launch.
        assertTrue(!SDKDataConfig.getIsAgrreeGuide(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void configWithoutJsonDataShowsNetErrorToo() {
        // A raw answer with code 0 but no data field is treated as a failed config: a type=985 log
        // is sent and the network error dialog is shown.
        server.answer(TZApiUrl.SDK_CONFIG2, "{\"code\":0,\"msg\":\"ok\"}").ok(TZApiUrl.SDK_LOG, "{}");
        launch(null);

        assertTrue(server.take(TZApiUrl.SDK_LOG).getBody().readUtf8().contains("type=985"));
        AppTest.await(() -> ShadowDialog.getLatestDialog() instanceof NetErrDialog);
    }

    @Test
    public void refusedConfigShowsNetErrorAndExitsOnDismiss() {
        server.answer(TZApiUrl.SDK_CONFIG2, "{\"code\":500,\"msg\":\"closed\"}").ok(TZApiUrl.SDK_LOG, "{}");
        launch(null);

        String log = server.take(TZApiUrl.SDK_LOG).getBody().readUtf8();
        // The refusal's msg "closed" is sent as the log's data, next to type=985.
        assertTrue(log, log.contains("type=985") && log.contains("data=closed"));
        AppTest.await(() -> ShadowDialog.getLatestDialog() instanceof NetErrDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals(0, ExitGuard.exitStatusOf(() -> {
            dialog.findViewById(R.id.net_err_btn).performClick();
            // Idling the main looper lets the dismiss handler run, and it is that handler that
            // exits, so the exit happens inside the guarded block.
            shadowOf(Looper.getMainLooper()).idle();
        }));
    }
}
