/*
 * Starts the game, then checks that functions registered by several parts each answer through
 * call(), and that callbacks reach the script side under the callback name passed. One example:
 * MsgSecureCheck returns an empty string itself and delivers its result as JSON to cb_chat.
 */
package com.obvifen.x3dgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void startedGameAnswersFromEveryPartAndCallsBack() throws Exception {
        start();
        // The resume message shows that start() ran the activity through its resume step.
        assertTrue(gameMessages().contains("OnResume "));

        // registered by X3DGameActivity, PlatformInterfaceDelegation and PlatformSdk
        assertTrue(call("BaseLibVersion", "", "").startsWith("x3dgame.V2.version: 123516, base_lib.version: "));
        assertEquals("true", call("is_webus", "", ""));
        assertEquals("", call("MsgSecureCheck", "hello", "cb_chat"));
        // The message comes back unchanged, with code "1", as exactly one call to cb_chat.
        assertEquals(Collections.singletonList("{\"code\":\"1\",\"content\":\"hello\"}"), scriptCalls("cb_chat"));

        // The function answers directly and also calls cb_multi back once.
        assertEquals("truelgy", call("TestMulteCallback", "", "cb_multi"));
        assertEquals(Collections.singletonList("TestMulteCallback.testCB"), scriptCalls("cb_multi"));
        // An unregistered name still answers, with an empty string.
        assertEquals("", call("NoSuchFunction", "", "cb_none"));
    }
}
