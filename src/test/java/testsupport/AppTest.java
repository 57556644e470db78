package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.TZSDKBridge;
import org.robolectric.shadows.ShadowLog;

/** Helpers shared by the tests: waiting on the main looper, static state, logged output. */
public final class AppTest {
    private AppTest() {
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 5 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric keeps static fields across the tests of a run: tests set the state they start from. */
    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The JS bridge as before any init: not ready, nothing pending, no UUID cached. */
    public static void resetJsBridge() {
        setStatic(TZSDKBridge.class, "sSdkReady", false);
        setStatic(TZSDKBridge.class, "sJsWaitingInit", false);
        setStatic(TZSDKBridge.class, "sPendingLogin", false);
        setStatic(TZSDKBridge.class, "sCachedUUID", "");
    }

    /** Messages logged under the tag during this test. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Scripts the app handed to the JS engine (window.TZSDKCallback calls). */
    public static List<String> jsCalls() {
        return logs("Cocos2dxJsBridge");
    }
}
