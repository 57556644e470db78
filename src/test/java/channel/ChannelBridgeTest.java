/*
 * Checks that ChannelBridge and the GameSdk channel defaults answer callers synchronously with
 * empty or false values. It also checks that a null channel with a null callback is tolerated.
 */
package channel;

import static org.junit.Assert.assertEquals;

import com.ralvenor.channel.yingyongbao.GameSdk;
import com.ralvenor.common.api.ChannelApi;
import com.ralvenor.common.callback.TzCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChannelBridgeTest {

    /**
     * Records success data as is and failures as "fail <code>", so any failure would show up in
     * the compared list.
     */
    private static <T> TzCallback<T> recordInto(List<Object> answers) {
        return new TzCallback<T>() {
            public void onSuccess(T data) { answers.add(data); }
            public void onFail(int code, String msg) { answers.add("fail " + code); }
        };
    }

    @Test
    public void placeholderAndChannelDefaultsAnswerCallersAtOnce() {
        ChannelApi channel = new GameSdk();
        List<Object> answers = new ArrayList<>();
        ChannelBridge.fetchUserInfo(channel, null, "m", "{}", "cb", recordInto(answers));
        ChannelBridge.checkRealName(channel, null, recordInto(answers));
        ChannelBridge.showExitDialog(channel, null, recordInto(answers));
        // No channel and no callback: the test passes as long as nothing throws.
        ChannelBridge.fetchUserInfo(null, null, "m", "{}", "cb", null);
        channel.getTransferInfo(null, "1001", "u", "t", recordInto(answers));
        channel.queryTicketRedDot(null, recordInto(answers));

        // Five callbacks are passed but four answers are expected, all successes and in this
        // order, recorded before any looper runs.
        assertEquals(List.of("", Boolean.FALSE, "", Boolean.FALSE), answers);
        assertEquals("[]", ChannelBridge.getProductList(channel));
        assertEquals("[]", channel.getAllProductsInfo());
        assertEquals("", channel.getYxCfg());
        assertEquals(false, channel.interceptsLogout());
    }
}
