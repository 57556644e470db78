/*
 * Runs the app in Robolectric against a separate server process so it can be watched from the
 * console. `start` reads the port from the manifest's TZ_SDK_HOST entry and starts the server
 * process. It then plays either the launcher flow or the channel demo screen, and it stops the
 * server in a finally block. Each step prints what it does and what came back: toasts, YSDK and
 * TZSDK log lines and calls into JavaScript. `AppTest.await` waits for each asynchronous step
 * before the next one begins.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvenor.channel.yingyongbao.activity.MainActivity;
import com.ralvenor.common.R;
import com.ralvenor.common.activity.UserGuideActivity;
import com.ralvenor.common.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.TZAppActivity;
import org.cocos2dx.javascript.TZSDKBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTest;

/**
 * Starts the app the way a phone does, with Robolectric as its Android host and the server
 * stand-in stubs/TzServer.java on the port of TZ_SDK_HOST. Run by ./start.sh, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = URI.create(AppUtils.getMetaInfo(app, "TZ_SDK_HOST")).getPort();
        Process server = startServer(port);
        try {
            // The system property start.screen set to "demo" picks the demo screen, with
            // start.price defaulting to "6"; any other value runs the launcher flow.
            if ("demo".equals(System.getProperty("start.screen"))) {
                demoScreen(System.getProperty("start.price", "6"));
            } else {
                launcher();
            }
        } finally {
            // Runs even when a step throws, so the server process never outlives the run; the wait
            // is capped at 5 s.
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
    }

    private static Process startServer(int port) throws Exception {
        // Uses the java binary of the running JVM to run the server as a single-file source
        // program, with the port as its argument.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging stderr into stdout lets one reader drain all output, so the child never blocks
        // on a full pipe.
        Process server = new ProcessBuilder(java, "stubs/TzServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        CountDownLatch listening = new CountDownLatch(1);
        Thread output = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                // Every server line is echoed; the line starting "TzServer listening" releases the
                // latch.
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println(line);
                    if (line.startsWith("TzServer listening")) {
                        listening.countDown();
                    }
                }
            } catch (Exception ignored) {
                // the server was stopped
            }
        });
        // A daemon thread, so the reader cannot keep the JVM alive after the run.
        output.setDaemon(true);
        output.start();
        // If the server has not reported listening within 30 s, it is killed and the run fails
        // before any screen starts.
        if (!listening.await(30, TimeUnit.SECONDS)) {
            server.destroy();
            throw new IllegalStateException("server stand-in did not start on port " + port);
        }
        return server;
    }

    /** The launcher's tap: consent guide, agree, game screen, then what the game's JS does. */
    private static void launcher() {
        // The package manager's launch intent is the one a home screen would fire, and the guide
        // is started with it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, launch).setup().get();
        AppTest.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Guide shows: " + ((TextView) dialog.findViewById(R.id.tx_tips)).getText());
        System.out.println("Tapping 同意");
        dialog.findViewById(R.id.tv_consent).performClick();

        // After consent the guide has started the game activity, and that intent is used to build
        // the game screen.
        Intent next = shadowOf(guide).getNextStartedActivity();
        System.out.println("Opens: " + next.getComponent().getClassName());
        Robolectric.buildActivity(TZAppActivity.class, next).setup();
        // Init is triggered by hand, as the game's JS would do; each printJs then waits for the
        // matching callback into JS.
        TZSDKBridge.triggerInit();
        printJs("onInitResult");
        System.out.println("JS calls TZSDKBridge.login()");
        TZSDKBridge.login();
        printJs("onLoginResult");
        // The order id is the current time in milliseconds, so each run sends a new id.
        String order = "{\"order_id\":\"" + System.currentTimeMillis() + "\",\"price\":6,\"goods_id\":52,"
                + "\"goods_name\":\"8号电池\",\"role_id\":\"19283\",\"server_id\":34435}";
        System.out.println("JS calls TZSDKBridge.pay(" + order + ")");
        TZSDKBridge.pay(order);
        printJs("onPayResult");
    }

    /** The channel demo screen: type a price, tap login and pay. */
    private static void demoScreen(String price) {
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The channel SDK logs "start" once init is done, and only then is login tapped.
        AppTest.await(() -> AppTest.logs("YSDK").contains("start"));
        System.out.println("Tapping 登录");
        demo.findViewById(com.ralvenor.channel.yyb.R.id.btn_login).performClick();
        // Waits for the first toast after login, whether it reports success or failure.
        AppTest.await(() -> ShadowToast.shownToastCount() > 0);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Typing price " + price + ", tapping 支付");
        ((EditText) demo.findViewById(com.ralvenor.channel.yyb.R.id.edit_text)).setText(price);
        demo.findViewById(com.ralvenor.channel.yyb.R.id.btn_pay).performClick();
        AppTest.await(() -> payResult() != null);
        AppTest.logs("YSDK").stream().filter(m -> m.startsWith("buyGoods")).forEach(m -> System.out.println("YSDK: " + m));
        System.out.println("Pay result: " + payResult());
    }

    private static String payResult() {
        // The first TZSDK log line containing 支付 is taken as the pay result, or null while none
        // has appeared.
        return AppTest.logs("TZSDK").stream().filter(m -> m.contains("支付")).findFirst().orElse(null);
    }

    private static void printJs(String method) {
        // Waits until some JS call names the method, as in "('onPayResult'", then prints every
        // matching call.
        AppTest.await(() -> AppTest.jsCalls().stream().anyMatch(js -> js.contains("('" + method + "'")));
        List<String> calls = AppTest.jsCalls();
        calls.stream().filter(js -> js.contains("('" + method + "'")).forEach(js -> System.out.println("JS gets: " + js));
    }
}
