/*
 * Checks the game's image-share and link functions by looking at the intents they start. Share
 * tests make Robolectric resolve started activities strictly, so an intent with no matching
 * activity fails as it would on a device. For each entry of SHARES, a share screen with an
 * ACTION_SEND image filter is registered before the call. Browser tests build the started
 * WebViewHelper and read the URL its WebView loaded.
 */
package com.obvifen.base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvifen.x3dgame.GameTestBase;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/** Image shares to chat apps, the in-app browser and outside links, as the game calls them. */
public class ShareAndBrowserTest extends GameTestBase {
    /**
     * Each row holds the game function, then the package and activity class of the share screen it
     * must target.
     */
    private static final String[][] SHARES = {
            {"WechatImageShare", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"},
            {"WechatMomentsImageShare", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"},
            {"QQImageShare", "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"},
    };

    /** Started activities fail as on a device when nothing resolves them. */
    private void startStrict() {
        start();
        // With checkActivities on, starting an activity that nothing resolves throws, and the game
        // then answers "false".
        shadowOf(activity.getApplication()).checkActivities(true);
        // Drops intents started during start(), so the next intent read belongs to the call under
        // test.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** The app's share screen, taking images as its manifest would say. */
    private void install(ComponentName screen) throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(screen, filter);
    }

    @Test
    public void imageSharesGoToTheAppsShareScreens() throws Exception {
        startStrict();
        String image = new File(activity.getCacheDir(), "share.png").getPath();
        for (String[] share : SHARES) {
            install(new ComponentName(share[1], share[2]));
            // The first argument is the failure message, naming the function that answered
            // wrongly.
            assertEquals(share[0], "true", call(share[0], image, null));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(new ComponentName(share[1], share[2]), sent.getComponent());
            // The stream extra must be a file Uri of the exact path passed in; the image file need
            // not exist.
            assertEquals(Uri.fromFile(new File(image)), sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        }
    }

    @Test
    public void aShareToAnAbsentAppAnswersFalse() {
        startStrict();
        String image = new File(activity.getCacheDir(), "share.png").getPath();
        for (String[] share : SHARES) {
            // With no share screen installed, every share answers "false" and nothing is recorded
            // as started.
            assertEquals(share[0], "false", call(share[0], image, null));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openBrowserLoadsTheUrlInWebViewHelper() {
        start();
        String url = "http://127.0.0.1/notice.html";
        call("OpenBrowser", url, null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewHelper.class.getName(), intent.getComponent().getClassName());

        WebViewHelper browser = Robolectric.buildActivity(WebViewHelper.class, intent).setup().get();
        // The WebView is taken as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void openLinkAndJumpToLinkViewTheUrl() {
        start();
        // OpenLink and JumpToLink both start ACTION_VIEW with the given URL as data.
        for (String func : new String[]{"OpenLink", "JumpToLink"}) {
            String url = "http://127.0.0.1/" + func;
            call(func, url, null);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(url), intent.getData());
        }
    }
}
