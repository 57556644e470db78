/*
 * Robolectric tests for the YSDK-backed GameSdk channel. Each test drives a channel call or a
 * simulated YSDK event. It then checks the events the game listener receives and the YSDK calls
 * logged under the YSDK tag. setUp resets static state, builds a fresh activity and initialises
 * the SDK, then clears events. Every test therefore starts after a successful init with an empty
 * event list.
 */
package com.ralvenor.channel.yingyongbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.ralvenor.channel.yingyongbao.utils.YSDKAntiAddictHelper;
import com.ralvenor.common.callback.TZGameGlobalListener;
import com.ralvenor.common.juhesdk.module.Global;
import com.ralvenor.common.utils.LayoutUtil;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class GameSdkTest {
    /**
     * A minimal server order; buyGoods receives pay_param's zoneId and url_params as zoneId and
     * remark.
     */
    private static final String ORDER = "{\"order_id\":\"o-1\",\"pay_param\":{\"zoneId\":\"7\",\"url_params\":\"r\"}}";

    /**
     * Listener results stored as "<kind> <code> <msg>" strings; exit requests are not recorded.
     */
    private final List<String> events = new ArrayList<>();
    private final TZGameGlobalListener listener = new TZGameGlobalListener() {
        public void onInitResult(int code, String msg) { events.add("init " + code + " " + msg); }
        public void onLoginResult(int code, String msg) { events.add("login " + code + " " + msg); }
        public void onLogOut() { events.add("logout"); }
        public void onPayResult(int code, String msg) { events.add("pay " + code + " " + msg); }
        public void doExitGame() { }
    };
    private Activity activity;
    private GameSdk sdk;

    @Before
    public void setUp() {
        // Static flags on these classes survive between tests in the same JVM, so they are reset
        // before each one.
        AppTest.setStatic(YSDKAntiAddictHelper.class, "mAntiAddictExecuteState", false);
        AppTest.setStatic(YSDKApi.class, "nextPayResult", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new GameSdk();
        sdk.init(activity, new HashMap<>(), listener);
        events.clear();
    }

    /** YSDK calls logged in this test, those starting with prefix. */
    private static List<String> ysdk(String prefix) {
        // Copied first, so that removeIf never changes the list AppTest returns.
        List<String> found = new ArrayList<>(AppTest.logs("YSDK"));
        found.removeIf(msg -> !msg.startsWith(prefix));
        return found;
    }

    private static JSONObject loginJson(String event) throws Exception {
        assertTrue(event, event.startsWith("login 1 "));
        // Fails with the event text unless the event is a successful login, then parses everything
        // after "login 1 " as JSON.
        return new JSONObject(event.substring("login 1 ".length()));
    }

    private static void notice(int ret, int type, int modal) {
        AntiAddictRet n = new AntiAddictRet();
        n.ret = ret;
        n.type = type;
        n.modal = modal;
        n.title = "提醒";
        n.content = "时间已用完";
        n.url = "https://y.example/" + type;
        YSDKApi.notifyAntiAddict(n);
        // Idling the main looper runs the dialog or popup work the notice posts, so the assertions
        // that follow can see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private <T extends View> T popupView(PopupWindow popup, String id) {
        return popup.getContentView().findViewById(LayoutUtil.getIdByName(id, "id", activity));
    }

    @Test
    public void initAnswersSuccessAndRegistersAntiAddictListener() {
        ShadowLog.clear();

        // A second init after clearing the logs exposes the exact YSDK call sequence, which ends
        // with both anti-addiction listeners registered.
        sdk.init(activity, new HashMap<>(), listener);

        assertEquals(List.of("init 1 init success"), events);
        assertEquals(List.of("init", "start", "setAntiAddictListener true", "setAntiRegisterWindowCloseListener true"),
                AppTest.logs("YSDK"));
    }

    @Test
    public void qqLoginReportsOpenIdTokenAndExtWithPrivacyLinks() throws Exception {
        Global.getInstance().setRegister_agreement_url("https://t.example/reg");
        Global.getInstance().setPrivacy_agreement_url("https://t.example/priv");

        sdk.login(activity);

        // The login config carries the agreement links from Global under their labels, plus the QQ
        // and WX platforms in landscape.
        String config = ysdk("loginWithUi YsdkLoginConfig").get(0);
        assertTrue(config, config.contains("《用户注册服务协议》=https://t.example/reg")
                && config.contains("《隐私政策协议》=https://t.example/priv")
                && config.contains("platforms=[QQ, WX], orientation=LANDSCAPE"));
        JSONObject user = loginJson(events.get(0));
        // ext has the form "type|pf|pf_key|token". For QQ the last part is the pay token, while
        // uid and token hold the open id and the access token.
        String[] ext = user.getString("ext").split("\\|");
        String ret = ysdk("loginWithUi success").get(0);
        assertEquals("open_id=" + user.getString("uid") + ", pf=" + ext[1] + ", pf_key=" + ext[2] + ", accessToken="
                + user.getString("token") + ", payToken=" + ext[3] + "}", ret.substring(ret.indexOf("open_id=")));
        assertEquals("qq", ext[0]);
        assertEquals(1, ysdk("onGameLoginSuccess").size());
    }

    @Test
    public void wechatAndPhoneLoginsSendAccessTokenInExt() throws Exception {
        // loginVerify is private, so it is called by reflection with a no-op controller to feed
        // non-QQ results in directly.
        Method verify = GameSdk.class.getDeclaredMethod("loginVerify", UserLoginRet.class, IYsdkLoginController.class);
        verify.setAccessible(true);
        IYsdkLoginController controller = () -> { };

        // A first argument of 2 produces a wx login and 9 produces a phone login; in both, ext
        // ends with the access token rather than the pay token.
        verify.invoke(sdk, new UserLoginRet(2, "O-WX", "pf-wx", "key-wx", "acc-wx", "pay-wx"), controller);
        verify.invoke(sdk, new UserLoginRet(9, "O-PH", "pf-ph", "key-ph", "acc-ph", "pay-ph"), controller);

        JSONObject wx = loginJson(events.get(0));
        assertEquals("O-WX acc-wx wx|pf-wx|key-wx|acc-wx", wx.get("uid") + " " + wx.get("token") + " " + wx.get("ext"));
        assertEquals("phone|pf-ph|key-ph|acc-ph", loginJson(events.get(1)).getString("ext"));
    }

    @Test
    public void payHandsOrderToYsdkAndReportsUnpaidAsCancelled() {
        sdk.pay(activity, ORDER);

        String buy = ysdk("buyGoods zoneId").get(0);
        // picBytes must be a positive number and ysdkExt must be empty. With no preset pay result,
        // the outcome is reported as cancelled.
        assertTrue(buy, buy.matches("buyGoods zoneId=7 remark=r picBytes=[1-9]\\d* ysdkExt="));
        assertEquals(List.of("pay 0 用户取消支付"), events);
    }

    @Test
    public void payResultsMapByStateAndFlagAndExpiredLoginLogsOut() {
        // Each triple goes to setNextPayResult as ret, payState, flag, matching the PayRet text in
        // the expected messages.
        int[][] results = {{0, 0, 0}, {0, -1, 0}, {0, 2, 0}, {1, 0, 4001}, {1, 0, 4002}, {1, 0, 5000}, {1, 0, 3100}};
        for (int[] result : results) {
            YSDKApi.setNextPayResult(result[0], result[1], result[2]);
            sdk.pay(activity, ORDER);
        }

        // With ret 0 the pay state decides: 0 is success, -1 is result unknown and 2 is an error.
        // With ret 1 the flag decides, and 3100 also logs out, both in YSDK and through onLogOut.
        assertEquals(List.of("pay 1 支付完毕", "pay 0 支付完毕，支付结果未知", "pay 0 支付异常", "pay 0 用户取消支付",
                "pay 0 支付失败，参数错误: PayRet{ret=1, payState=0, flag=4002}",
                "pay 0 支付异常: PayRet{ret=1, payState=0, flag=5000}",
                "pay 0 登陆态过期，请重新登录: PayRet{ret=1, payState=0, flag=3100}", "logout"), events);
        assertEquals(List.of("logout"), ysdk("logout"));
    }

    @Test
    public void orderWithoutPayParamFailsWithoutReachingYsdk() {
        // A missing pay_param and a body that is not JSON both fail with the parameter-error
        // message before buyGoods is called.
        sdk.pay(activity, "{\"order_id\":\"o-1\"}");
        sdk.pay(activity, "not json");

        assertTrue(ysdk("buyGoods").isEmpty());
        assertEquals(List.of("pay 0 支付失败，参数错误", "pay 0 支付失败，参数错误"), events);
    }

    @Test
    public void tipNoticeShowsBlockingDialogUntilAcknowledged() {
        // A notice with a non-zero ret is ignored, so no dialog appears.
        notice(1, 1, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        notice(0, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提醒 时间已用完", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // While a notice dialog is open, a further notice is dropped: no new dialog, no popup and
        // no second execute report.
        notice(0, 3, 1);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(latestPopup());
        assertEquals(1, ysdk("reportAntiAddictExecute").size());

        // Acknowledging a type 1 notice closes it without any listener event, and the next notice
        // opens a new dialog.
        clickPositive(dialog);
        assertTrue(events.isEmpty());
        notice(0, 1, 0);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forcedNoticeLogsOutOnAcknowledge() {
        notice(0, 2, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(1, ysdk("reportAntiAddictExecute").size());

        // Acknowledging a modal type 2 notice logs out in YSDK and tells the game through
        // onLogOut.
        clickPositive(dialog);

        assertEquals(List.of("logout"), ysdk("logout"));
        assertEquals(List.of("logout"), events);
        notice(0, 2, 1);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void webNoticeOpensPageAndCloseLogsOutOnlyWhenModal() {
        // Type 3 shows the notice URL in a WebView popup rather than in a dialog.
        notice(0, 3, 1);
        PopupWindow forced = latestPopup();
        assertTrue(forced.isShowing());
        WebView web = popupView(forced, "pop_window_webview");
        assertEquals("https://y.example/3", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, ysdk("reportAntiAddictExecute").size());

        // Closing the modal popup logs out, but closing a non-modal one does not, so only one YSDK
        // logout is logged.
        popupView(forced, "pop_window_close").performClick();
        assertFalse(forced.isShowing());
        assertEquals(List.of("logout"), events);

        notice(0, 3, 0);
        PopupWindow optional = latestPopup();
        assertNotSame(forced, optional);
        popupView(optional, "pop_window_close").performClick();
        assertFalse(optional.isShowing());
        assertEquals(List.of("logout"), events);
        assertEquals(1, ysdk("logout").size());
    }

    @Test
    public void enterGameReportsRoleWithParsedLevel() {
        // The string level "35" becomes 35. Create time, level-up time and ext are absent from the
        // map and are reported as 0, 0 and null.
        sdk.enterGame(Map.of("server_id", 12, "server_name", "一服", "role_id", "r-9", "role_name", "阿星",
                "role_level", "35"));

        assertEquals(List.of("reportGameRoleInfo serverId=12 serverName=一服 roleId=r-9 roleName=阿星"
                + " roleCreateTime=0 level=35 roleLevelUpTime=0 ext=null"), ysdk("reportGameRoleInfo"));
    }

    @Test
    public void enterGameSkipsUnparsableLevelAndDefaultsMissingOne() {
        Map<String, Object> role = new HashMap<>(Map.of("server_id", "12", "role_level", "35级"));
        // A level that does not parse as an integer skips the report entirely, while a missing
        // level is sent as 0.
        sdk.enterGame(role);
        assertTrue(ysdk("reportGameRoleInfo").isEmpty());

        role.remove("role_level");
        sdk.enterGame(role);
        assertTrue(ysdk("reportGameRoleInfo").get(0).contains(" level=0 "));
    }

    @Test
    public void activityResultReachesYsdk() {
        // The request code, result code (-1 for RESULT_OK) and intent reach YSDK unchanged.
        sdk.onActivityResult(10001, Activity.RESULT_OK, new Intent("ysdk.result"));

        assertEquals(List.of("onActivityResult requestCode=10001 resultCode=-1 data=Intent { act=ysdk.result }"),
                ysdk("onActivityResult"));
    }
}
