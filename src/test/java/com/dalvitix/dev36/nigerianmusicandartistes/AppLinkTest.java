package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app-link rules of IntentUtils.openAppLink that no page link reaches: a link with a path opens
 * that page of its section, and a link naming no section is refused (the section shows its toast).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {

    @Test
    public void linkWithAPathOpensThatPageAndALinkNamingNothingIsRefused() {
        Host h = Host.launch();
        follow(h, "andromo://Html38184/page2.html");
        assertTrue(h.activity() instanceof Html38184);
        String screen = h.screen();
        assertTrue(screen, screen.contains("page: file:///android_asset/Html38184/page2.html"));

        h.back();
        follow(h, "andromo://Html99999");
        screen = h.screen();
        assertTrue(h.activity() instanceof Html38178);
        assertTrue(screen, screen.contains("toast: Failed to open andromo://Html99999"));
    }

    /** The page navigates to the link, as a script on it would. */
    private static void follow(Host h, String url) {
        WebView web = (WebView) h.activity().findViewById(R.id.webView1);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        h.idle();
    }
}
