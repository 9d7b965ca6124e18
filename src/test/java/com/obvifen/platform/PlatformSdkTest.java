/*
 * Sends each platform call the game's scripts make through CallPlatformFunc to a started
 * MainActivity and checks what follows: SDK calls logged under the SDK's tag, payment lines logged
 * under "T19_Test", toasts, and answers the game receives through CallScriptFunc. setUp starts the
 * activity before every test, so each test begins with the SDK that start built. The sdkCalls and
 * statisticCalls helpers filter SDK log lines by their "method(" prefix, so assertions compare
 * exact call texts with their arguments. The pay tests move Robolectric's clock, because the pay
 * gate compares the current time with the last pay.
 */
package com.obvifen.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obvifen.x3dgame.GameTestBase;
import com.obvifen.x3dgame.PlatformHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The channel SDK's jobs as the game starts them: what reaches the SDK is read from the channel
 * stand-in's log, what comes back from the game's messages.
 */
// instrumented, so that PlatformSdk's System.currentTimeMillis() (the pay gate) runs on Robolectric's clock
@Config(instrumentedPackages = "com.obvifen.platform")
public class PlatformSdkTest extends GameTestBase {
    /**
     * One full pay request; price 648 and ext1 "prod_648" are checked below as the amount 6.48 and
     * the product id passed to paymentDefault, with ext3 as the order id.
     */
    private static final String PAY = "{\"chargeId\":11,\"amount\":1,\"price\":648,\"pid\":3,\"sid\":7,"
            + "\"rid\":42,\"platformUserId\":\"u1\",\"platformUserName\":\"bob\",\"serverName\":\"Seven\","
            + "\"moneyName\":\"USD\",\"exchange\":10,\"roleName\":\"hero\",\"extra\":\"e0\","
            + "\"ext1\":\"prod_648\",\"ext2\":\"e2\",\"ext3\":\"order-9\"}";

    @Before
    public void setUp() {
        start();
    }

    /**
     * Keeps only the message text of each log line under the tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** What reached the channel SDK. */
    private static List<String> sdk() {
        return logs("EskyfunSDK");
    }

    private void statistic(String type, String msg) throws Exception {
        // Wraps type and message as the JSON object with msgtype and msg that SendStatistic reads;
        // msg is itself JSON text, so it is escaped as a string inside the outer object.
        call("SendStatistic", new JSONObject().put("msgtype", type).put("msg", msg).toString(), "");
    }

    @Test
    public void openLoginAnswersTheGuestToTheLoginCallback() throws Exception {
        // OpenLogin returns null at once; the login result comes back afterwards as data for the
        // callback id cb_login.
        assertNull(call("OpenLogin", "", "cb_login"));

        List<String> answers = scriptCalls("cb_login");
        assertEquals(1, answers.size());
        JSONObject login = new JSONObject(answers.get(0));
        assertFalse(login.getString("user_id").isEmpty());
        assertFalse(login.getString("token").isEmpty());
    }

    @Test
    public void loginWithoutPendingCallbackGoesToDefaultLoginCallback() throws Exception {
        call("OpenLogin", "", "cb_login");
        // First login, answered to cb_login; its user id and token are compared with the second
        // login below.
        JSONObject first = new JSONObject(scriptCalls("cb_login").get(0));

        // the SDK signs in again with no script callback waiting
        PlatformHelper.mOpenLoginCallback = null;
        // With mOpenLoginCallback cleared the answer has no callback id to go to and is sent to
        // DefaultLoginCallback; idle runs what openLogin posted to the UI thread.
        PlatformHelper.openLogin();
        idle();

        List<String> answers = scriptCalls("DefaultLoginCallback");
        assertEquals(1, answers.size());
        JSONObject again = new JSONObject(answers.get(0));
        assertEquals(first.getString("user_id"), again.getString("user_id"));
        // Same guest user but a new token on each sign-in, and cb_login still holds only its first
        // answer.
        assertNotEquals(first.getString("token"), again.getString("token"));
        assertEquals(1, scriptCalls("cb_login").size());
    }

    @Test
    public void openPayReachesTheSdkAndEndsUnpaid() throws Exception {
        // The gate counts from when the SDK was made at start, so 1001 ms must pass before this
        // first pay is let through.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        call("OpenPay", PAY, "cb_pay");

        List<String> platform = logs("T19_Test");
        assertTrue(platform.contains("chargeId=11; amount=1; price=648; pid=3"));
        assertTrue(platform.contains("sid=7; rid=42; platformUserId=u1; platformUserName=bob"));
        // exchange 10 is logged as 10.0, so it is read as a floating-point value.
        assertTrue(platform.contains("serverName=Seven; exchange=10.0; roleName=hero; moneyName=USD"));
        assertTrue(platform.contains("extra=e0; ext1=prod_648; ext2=e2; ext3=order-9"));
        // Price 648 reaches paymentDefault as 6.48, divided by 100, together with ext1 as product
        // id, moneyName and ext3.
        assertEquals(Arrays.asList("paymentDefault(prod_648, 6.48, USD, order-9)"), sdkCalls("paymentDefault"));
        assertTrue(platform.contains("PaymentStart,productId = prod_648"));
        // The pay ends in the failure branch and no success line is logged.
        assertTrue(platform.stream().anyMatch(m -> m.startsWith("Pay is failed")));
        assertFalse(platform.stream().anyMatch(m -> m.startsWith("Pay is successful")));
    }

    @Test
    public void payWithinOneSecondOfTheLastIsRefused() {
        // the gate starts when the SDK is made, so a pay right after start is refused too
        call("OpenPay", PAY, "");
        // A refused pay shows this toast and makes no paymentDefault call.
        assertEquals("频繁点击支付，请稍候！", ShadowToast.getTextOfLatestToast());
        assertTrue(sdkCalls("paymentDefault").isEmpty());

        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        call("OpenPay", PAY, "");
        // 999 ms after the accepted pay is still inside the one-second gate: only the pay at 1001
        // ms gets through, and the two refused pays each show a toast.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        call("OpenPay", PAY, "");
        assertEquals(1, sdkCalls("paymentDefault").size());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private static List<String> sdkCalls(String method) {
        List<String> out = new ArrayList<>();
        for (String msg : sdk()) {
            // The "(" after the name keeps a method from matching another whose name merely starts
            // with it.
            if (msg.startsWith(method + "(")) {
                out.add(msg);
            }
        }
        return out;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void setUserInfoIsKeptWithServerNameFallback() throws Exception {
        // serverName is empty, so the stored serverName falls back to a value built from sid 7,
        // checked below.
        call("SetUserInfo", "{\"pid\":3,\"sid\":7,\"rid\":42,\"platformUserId\":\"u1\",\"platformUserName\":\"bob\","
                + "\"serverName\":\"\",\"roleName\":\"hero\",\"roleLevel\":12,\"extraInfo\":\"x\"}", "");

        // mSdk is a static field, hence get(null); userInfoMap is a private field of the
        // PlatformSdk instance it holds.
        Field sdkField = PlatformHelper.class.getDeclaredField("mSdk");
        sdkField.setAccessible(true);
        Field mapField = PlatformSdk.class.getDeclaredField("userInfoMap");
        mapField.setAccessible(true);
        Map<String, Object> info = (Map<String, Object>) mapField.get(sdkField.get(null));
        assertEquals("7服", info.get("serverName"));
        assertEquals("hero", info.get("roleName"));
        // roleLevel arrives as the JSON number 12 and is stored as the string "12".
        assertEquals("12", info.get("roleLevel"));
        assertEquals("u1", info.get("platformUserId"));
    }

    @Test
    public void sendStatisticReachesTheSdk() throws Exception {
        statistic("SelectServer", "{\"server_id\":\"7\",\"server_name\":\"Seven\"}");
        statistic("CreateRole", "{\"role_id\":\"42\",\"role_name\":\"hero\"}");
        statistic("EnterGame", "{\"role_id\":\"42\",\"role_name\":\"hero\",\"server_id\":\"7\",\"role_level\":\"12\"}");
        statistic("LevelChange", "{\"role_level\":\"13\"}");
        statistic("EventName", "{\"event_name\":\"tutorial\",\"event_value\":\"done\"}");

        // Each statistic type maps to one SDK method taking fields from msg; EventName becomes
        // trackEvent with a map from event_name to event_value.
        assertEquals(Arrays.asList(
                "selectGameServer(7, Seven)",
                "createGameRole(42, hero)",
                "enterGame(42, hero, 12)",
                "roleLevelUpgrade(13)",
                "trackEvent(tutorial, {tutorial=done})"), statisticCalls());
    }

    @Test
    public void unknownStatisticsAndBadLevelsSendNothing() throws Exception {
        // None of the five statistic methods is called for any of these: three types the game has
        // no mapping for, EnterGame with a non-numeric role_level, and LevelChange without
        // role_level.
        statistic("CompleteRegistration", "{}");
        statistic("Retention_D1", "{}");
        statistic("NoSuchEvent", "{\"role_level\":\"1\"}");
        statistic("EnterGame", "{\"role_id\":\"42\",\"role_name\":\"hero\",\"role_level\":\"high\"}");
        statistic("LevelChange", "{}");

        assertTrue(statisticCalls().isEmpty());
    }

    private static List<String> statisticCalls() {
        List<String> out = new ArrayList<>();
        // Results are grouped in this array's order, not call order; sendStatisticReachesTheSdk
        // sends them in the same order, so its expected list lines up.
        for (String method : new String[] {"selectGameServer", "createGameRole", "enterGame",
                "roleLevelUpgrade", "trackEvent"}) {
            out.addAll(sdkCalls(method));
        }
        return out;
    }

    @Test
    public void startUserCenterSendsItsTypeAndLogoutReachesTheSdk() {
        // the statistic's message is not JSON, so its values arrive empty
        call("StartUserCenter", "{\"type\":\"SelectServer\"}", "");
        // StartUserCenter passes its type on as a statistic; no fields are found, so both
        // arguments are logged as null.
        assertEquals(Arrays.asList("selectGameServer(null, null)"), sdkCalls("selectGameServer"));

        call("Logout", "{\"username\":\"bob\"}", "");
        // Logout logs the username taken from its JSON.
        assertTrue(logs("T19_Test").contains("Game call logout username = bob"));
    }

    @Test
    public void msgSecureCheckAnswersTheFilteredText() throws Exception {
        call("MsgSecureCheck", "hello there", "cb_chk");

        assertTrue(sdk().contains("chatMessageMasking(hello there)"));
        List<String> answers = scriptCalls("cb_chk");
        assertEquals(1, answers.size());
        JSONObject answer = new JSONObject(answers.get(0));
        // Code "1" with the text unchanged: "hello there" passes the masking as it is.
        assertEquals("1", answer.getString("code"));
        assertEquals("hello there", answer.getString("content"));
    }

    @Test
    public void resourceAndCdnReportsReachTheSdk() {
        call("onGameResLoading", "{\"resName\":\"base\",\"resVersion\":\"1.2\",\"totalSize\":5,"
                + "\"currentSize\":2,\"speed\":1.5}", "");
        call("onGameResLoadError", "disk full", "");
        call("cdnDownloadStart", "", "");
        call("cdnDownloadEnd", "", "");
        call("startLoadingImage", "", "");

        List<String> sdk = sdk();
        // totalSize 5 and currentSize 2 reach the SDK as 5242880 and 2097152, multiplied by 1024 *
        // 1024; resName, resVersion and speed pass through unchanged.
        assertTrue(sdk.contains("onGameResourceLoading(base, 1.2, 5242880, 2097152, 1.5)"));
        assertTrue(sdk.contains("onGameResourceLoadError(disk full)"));
        assertTrue(sdk.contains("cdnDownloadStart()"));
        assertTrue(sdk.contains("cdnDownloadEnd()"));
        assertTrue(sdk.contains("startLoadingImage()"));

        // Called on the activity directly rather than through call, so the exception from a
        // request lacking its size fields reaches assertThrows.
        assertThrows(RuntimeException.class,
                () -> activity.CallPlatformFunc("onGameResLoading", "{\"resName\":\"base\"}", ""));
    }

    @Test
    public void channelGettersAndFixedAnswers() {
        // The four id getters answer null here, while GetAnti_Addiction answers an empty string.
        assertNull(call("GetChannelId", "", ""));
        assertNull(call("GetChanelId", "", ""));
        assertNull(call("GetDitchId", "", ""));
        assertNull(call("GetPlatformId", "", ""));
        assertEquals("", call("GetAnti_Addiction", "", ""));
        for (String name : new String[] {"LightSetting_Right", "select_bind", "is_webus", "have_staticdeviceid",
                "is_Anti", "solve_exitlogic_error", "exit_game_extstatic", "CheckQQVPlus"}) {
            // The name is the assertion message, so a failure says which flag did not answer
            // "true".
            assertEquals(name, "true", call(name, "", ""));
        }
        assertEquals("success", call("OpenNotification", "", ""));
        assertEquals("success", call("OpenGuideWebview", "{}", ""));
        assertEquals("success", call("QQVPlus", "", ""));
        // OpenWebus and the three notification queries answer an empty string.
        assertEquals("", call("OpenWebus", "{\"url\":\"x\"}", ""));
        assertEquals("", call("NotificationIsOpen", "", ""));
        assertEquals("", call("IsCheckPushOpen", "", ""));
        assertEquals("", call("IsCheckPushNew", "", ""));
    }
}
