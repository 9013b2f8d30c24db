/*
 * Drives the app's HTML sections, its Facebook page and its email action through Host, reading
 * results from the screen text and from the intents sent to other apps. Sections are opened either
 * by tapping links on the launcher page (Html38178) or by starting an activity built by
 * sectionIntent, which can carry a NAVIGATION_PAGE extra naming a page inside the section's asset
 * folder. Apps that take links are registered by installApp with Robolectric's package manager
 * shadow, and network state is switched through the connectivity shadow. last returns the most
 * recent intent sent out and fails when there is none.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The web sections and the email section, reached from the launcher's page. */
@RunWith(RobolectricTestRunner.class)
public class WebSectionsTest {
    /**
     * Extra key that sectionIntent puts the page under; its value is a path relative to the
     * section's asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE";
    /**
     * Sections that must load a page named in the extra; each has a page2.html in its folder.
     */
    private static final String[] HTML_SECTIONS = {
        "Html38178", "Html38184", "Html38661", "Html58015", "Html59614", "Html62389", "Html77943"};

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherPageOpensEverySectionByItsAppLink() {
        Host h = Host.launch();
        assertTrue(h.activity() instanceof Html38178);
        assertTrue(h.screen().contains("page: file:///android_asset/Html38178/index.html"));

        // Each row holds the link's text, the activity class it must open and text the opened
        // screen must show; the Facebook row's page is on the web, not an asset.
        String[][] links = {
            {"Artistes", "Html38184", "Welcome to the Artistes page"},
            {"Top Songs", "Html38661", "Welcome to the Top Songs page"},
            {"News", "Html58015", "Welcome to the News page"},
            {"Events", "Html59614", "Welcome to the Events page"},
            {"Videos", "Html62389", "Welcome to the Videos page"},
            {"About", "Html77943", "Welcome to the About page"},
            {"Facebook", "Facebook57378", "page: http://www.example.com/facebook57378"}};
        for (String[] link : links) {
            h.tap(link[0]);
            assertEquals(link[1], h.activity().getClass().getSimpleName());
            String screen = h.screen();
            // The opened screen's header starts with "== " and the link text followed by a
            // bracket.
            assertTrue(screen, screen.contains("== " + link[0] + " (") && screen.contains(link[2]));
            // Back must return to the launcher page each time, so every link is tapped from the
            // same start.
            h.back();
            assertTrue(h.activity() instanceof Html38178);
        }

        h.tap("Email us");
        // The email link goes out through a chooser wrapping an ACTION_SENDTO intent whose mailto
        // address and subject come from the string resources, while the launcher stays in front.
        Intent sent = last(h.externalIntents());
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent email = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(app.getString(R.string.Email20512_address), email.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.Email20512_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(h.activity() instanceof Html38178);
    }

    @Test
    public void sectionsShowTheirNavigationPageAndRefuseOneOutsideTheirFolder() {
        for (String section : HTML_SECTIONS) {
            Host h = Host.start(sectionIntent(section, "/page2.html"));
            String screen = h.screen();
            assertTrue(screen, screen.contains("page: file:///android_asset/" + section + "/page2.html")
                    && screen.contains("This is the second"));
        }
        // The two sections that check the page keep to their own start page.
        for (String section : new String[] {"Html38178", "Html59614"}) {
            // The path climbs out of the folder, from the section into Html38184; these sections
            // load their own index.html instead.
            Host h = Host.start(sectionIntent(section, "/../Html38184/index.html"));
            assertTrue(h.screen().contains("page: file:///android_asset/" + section + "/index.html"));
        }
    }

    @Test
    public void linksGoToTheAppsForTheirSchemesAndPagesStayInTheWebView() {
        // Apps are registered before the taps, because without an activity to take them the links
        // show toasts and send nothing, as the next test shows; tel links use ACTION_DIAL and the
        // others ACTION_VIEW.
        installApp(Intent.ACTION_DIAL, "tel");
        for (String scheme : new String[] {"mailto", "geo", "market", "vnd.youtube", "sms"}) {
            installApp(Intent.ACTION_VIEW, scheme);
        }
        Host h = Host.launch();
        String[][] links = {
            {"Call us", Intent.ACTION_DIAL, "tel:+2341234567"},
            {"Write to us", Intent.ACTION_VIEW, "mailto:info@example.com"},
            {"Find us", Intent.ACTION_VIEW, "geo:6.5244,3.3792"},
            {"Get the player", Intent.ACTION_VIEW, "market://details?id=com.example.player"},
            {"Watch the video", Intent.ACTION_VIEW, "vnd.youtube:VIDEO_ID"}};
        for (String[] link : links) {
            h.tap(link[0]);
            Intent sent = last(h.externalIntents());
            assertEquals(link[1], sent.getAction());
            assertEquals(link[2], sent.getDataString());
        }
        // From the launcher an sms link is wrapped in a chooser rather than sent directly.
        h.tap("Text us");
        Intent chooser = last(h.externalIntents());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("sms:+2341234567", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // A link to a page in the same folder loads in the WebView instead of going out as an
        // intent.
        h.tap("More on Home");
        assertTrue(h.screen().contains("page: file:///android_asset/Html38178/page2.html"));
        h.tap("Back to Home");
        // A web link also loads in the WebView, and the launcher activity stays in front.
        h.tap("Visit the website");
        assertTrue(h.screen().contains("page: http://www.example.com/"));
        assertTrue(h.activity() instanceof Html38178);

        // Sections that send links out hand an sms link to an outside app as it is; pages still load inside.
        for (String section : new String[] {"Html59614", "Html77943"}) {
            h = Host.start(sectionIntent(section, null));
            h.tap("Text us");
            Intent sent = last(h.externalIntents());
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals("sms:+2341234567", sent.getDataString());
            h.tap("Visit the website");
            assertTrue(h.screen().contains("page: http://www.example.com/"));
        }
    }

    @Test
    public void linkWithNoAppToTakeItShowsItsToast() {
        Host h = Host.launch();
        h.screen();
        String[][] links = {
            {"Call us", "No dialer is available"},
            {"Write to us", "No email app is set up"},
            {"Find us", "No app found to open the map location"},
            {"Get the player", "No app found to open the store link"},
            {"Watch the video", "No app found to open the link"}};
        // No apps are registered in this test, so every link finds no activity and shows its own
        // toast.
        for (String[] link : links) {
            h.tap(link[0]);
            String screen = h.screen();
            assertTrue(screen, screen.contains("toast: " + link[1]));
        }
        h = Host.start(sectionIntent("Html77943", null));
        h.tap("Text us");
        assertTrue(h.screen().contains("toast: No app found to open the link"));
        // The failed sms link sends nothing out.
        assertTrue(h.externalIntents().isEmpty());
    }

    @Test
    public void offlinePageShowsTheDialogAndRetryLoadsItOnceOnline() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current network is saved before it is cleared, so it can be put back to go online
        // again.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        Host h = Host.start(sectionIntent("Facebook57378", null));
        String screen = h.screen();
        // Offline, the page is not loaded: the dialog shows and the WebView holds about:blank.
        assertTrue(screen, screen.contains("No Internet connection") && screen.contains("page: about:blank"));

        network.setActiveNetworkInfo(online);
        // Retry loads the intended page once the network is back, and the dialog is gone.
        h.tap("Retry");
        screen = h.screen();
        assertTrue(screen, screen.contains("page: http://www.example.com/facebook57378"));
        assertFalse(screen, screen.contains("No Internet connection"));
    }

    @Test
    public void refreshLoadsThePageThatFailedRatherThanTheBlankOne() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        Host h = Host.launch();
        network.setActiveNetworkInfo(null);
        h.tap("Visit the website");
        // Cancelling the offline dialog leaves about:blank loaded.
        h.tap("Cancel");
        assertTrue(h.screen().contains("page: about:blank"));

        network.setActiveNetworkInfo(online);
        // Refresh loads the web page that failed, not the blank page the WebView holds.
        h.menu("Refresh");
        assertTrue(h.screen().contains("page: http://www.example.com/"));
    }

    private Intent sectionIntent(String section, String page) {
        // Names the activity class as the package name plus the section, so "Html59614" gives the
        // package followed by ".Html59614"; a null page adds no extra, leaving the section on its
        // own start page.
        Intent intent = new Intent().setClassName(app, app.getPackageName() + "." + section);
        return page == null ? intent : intent.putExtra(NAVIGATION_PAGE, page);
    }

    /** An app on the device that takes this action for links of this scheme. */
    private void installApp(String action, String scheme) {
        // Package name built from the scheme with dots removed, so "vnd.youtube" gives
        // "com.example.vndyoutube"; each scheme gets its own activity.
        ComponentName app = new ComponentName("com.example." + scheme.replace(".", ""), "App");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // A filter can only be added to an activity the package manager already knows, so this
        // call comes first.
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static Intent last(List<Intent> intents) {
        // Fails with this message when no intent went out, rather than with an index error.
        assertFalse("nothing was sent to another app", intents.isEmpty());
        return intents.get(intents.size() - 1);
    }
}
