package testsupport;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.javascript.service.crash.CrashConfig;
import org.cocos2dx.javascript.service.crash.CrashReporter;
import org.cocos2dx.javascript.service.crash.ICrashReporter;

/** A crash reporter that records what the facade hands it, one line a call. */
public class RecordingCrashReporter implements ICrashReporter {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<Throwable> throwables = new CopyOnWriteArrayList<>();

    /** Puts a new recorder behind the CrashReporter facade. */
    public static RecordingCrashReporter install() {
        RecordingCrashReporter recorder = new RecordingCrashReporter();
        AppTest.setStatic(CrashReporter.class, "sImpl", recorder);
        return recorder;
    }

    @Override
    public boolean init(Context context, CrashConfig config) {
        return true;
    }

    @Override
    public void log(int level, String tag, String msg) {
        calls.add("log " + level + " " + tag + " " + msg);
    }

    @Override
    public void putUserData(String key, String value) {
        calls.add("putUserData " + key + "=" + value);
    }

    @Override
    public void removeUserData(String key) {
        calls.add("removeUserData " + key);
    }

    @Override
    public void reportException(int type, String name, String reason, String stack, Map<String, String> extraInfo) {
        calls.add("reportException " + type + " " + name + " " + reason + " | " + stack + " | " + extraInfo);
    }

    @Override
    public void reportException(Throwable t) {
        throwables.add(t);
        calls.add("reportThrowable " + t.getMessage());
    }

    @Override
    public void setChannel(String channel) {
        calls.add("setChannel " + channel);
    }

    @Override
    public void setDeviceId(String deviceId) {
        calls.add("setDeviceId " + deviceId);
    }

    @Override
    public void setDeviceModel(String model) {
        calls.add("setDeviceModel " + model);
    }

    @Override
    public void setSceneTag(int tag) {
        calls.add("setSceneTag " + tag);
    }

    @Override
    public void setUserId(String userId) {
        calls.add("setUserId " + userId);
    }

    @Override
    public void testCrash() {
        calls.add("testCrash");
    }

    @Override
    public void testNativeCrash() {
        calls.add("testNativeCrash");
    }
}
