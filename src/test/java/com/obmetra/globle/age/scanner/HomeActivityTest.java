/*
 * Robolectric tests for the home screen and the exit screen it opens. Buttons are checked through
 * the intents they start. The promoted-apps grid and the top-app banner are checked against a
 * local HTTP feed server, whose address replaces the feed URLs in AppHelper before each screen is
 * created. Feed results arrive from background work, so tests poll the main looper until the views
 * change, and the server is stopped after every test.
 */
package com.obmetra.globle.age.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.obmetra.globle.age.scanner.exit.ExitActivity;
import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The app's own package id, expected in its store links and excluded from the banner.
     */
    private static final String OWN = "com.obmetra.globle.age.scanner";

    /**
     * Holds each test's feed JSON file and is emptied after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @After
    public void stopFeed() {
        // Tests that never serve a feed leave this null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the feed stand-in on this machine with the given entries and points the app at it. */
    private void serveFeed(String... entries) throws Exception {
        File json = folder.newFile();
        // The entries are joined into the data array that the feed server returns.
        Files.write(json.toPath(), ("{\"data\":[" + String.join(",", entries) + "]}").getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which is read back from the server address.
        server = FeedServer.start(0, json.getPath());
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both feed URLs are static AppHelper fields, so they must point here before the home
        // screen is created and starts fetching.
        AppHelper.home_static_url = base + FeedServer.HOME_STATIC_PATH;
        AppHelper.market_app_url = base + FeedServer.MARKET_APP_PATH;
    }

    private static String entry(String name, String pakage, String icon) {
        // Values are pasted in without escaping, so they must hold no quotes or backslashes.
        return "{\"app_name\":\"" + name + "\",\"package_name\":\"" + pakage + "\",\"app_icon\":\"" + icon + "\"}";
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The main looper is idled every 20 ms for up to 10 seconds until the condition holds;
        // otherwise the test fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    @Test
    public void startOpensEnterDetail() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Button start = home.findViewById(R.id.home_btn_start);
        assertEquals("Start", start.getText().toString());
        start.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EnterDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rateUsOpensStoreListingOrWebListing() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.home_btn_rateus).performClick();
        // Robolectric does not check for a handler by default, so the store URI starts without
        // error.
        assertEquals("market://details?id=" + OWN, shadowOf(home).getNextStartedActivity().getDataString());

        // No store app: only a browser handles the web listing.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // With activity checks on, only intents with a registered handler can start. The market
        // URI has none and throws ActivityNotFoundException, so RateApp falls back to the web
        // listing, which the browser entry resolves.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.rate_url + OWN)), browser);
        shadowOf(home.getApplication()).checkActivities(true);
        home.findViewById(R.id.home_btn_rateus).performClick();
        assertEquals(AppHelper.rate_url + OWN, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void gridShowsTwoDistinctAppsAndAsksBeforeOpeningStore() throws Exception {
        // Three entries are served, but the grid shows two, each with a different package.
        serveFeed(entry("One", "com.example.one", ""), entry("Two", "com.example.two", ""),
                entry("Three", "com.example.three", ""));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The grid can be found only once the feed has been handled.
        waitFor(() -> home.findViewById(R.id.gridView1) != null);
        GridView grid = home.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        TapToStartActivity.AdData first = (TapToStartActivity.AdData) grid.getAdapter().getItem(0);
        TapToStartActivity.AdData second = (TapToStartActivity.AdData) grid.getAdapter().getItem(1);
        assertNotEquals(first.getPackage_name(), second.getPackage_name());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(first.getApp_name(), ((TextView) cell.findViewById(R.id.appname)).getText().toString());

        // Tapping a cell asks first: the dialog names the app, and Yes closes it and opens the
        // app's market URI.
        grid.performItemClick(cell, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(first.getApp_name(), ((TextView) dialog.findViewById(R.id.dialog_clear_txt_header)).getText().toString());
        assertEquals("Are you sure you want to open " + first.getApp_name() + " in Play Store?",
                ((TextView) dialog.findViewById(R.id.dialog_clear_txt_message)).getText().toString());
        dialog.findViewById(R.id.dialog_clear_btn_yes).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + first.getPackage_name(), store.getDataString());

        // No closes the dialog and starts nothing.
        grid.performItemClick(cell, 1, 1);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_clear_btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void topAppBannerShowsAnotherAppAndOpensItsListing() throws Exception {
        // The icon only needs to be non-empty; an empty icon or the app's own package keeps the
        // banner hidden, as the next test shows.
        serveFeed(entry("Other", "com.example.other", "http://127.0.0.1:1/icon.png"));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        View banner = home.findViewById(R.id.home_topapp_layout);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Other", ((TextView) home.findViewById(R.id.home_txt_newapp)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_img_appicon).getVisibility());
        // The banner opens the web listing, not the market URI.
        banner.performClick();
        assertEquals(AppHelper.rate_url + "com.example.other", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void bannerStaysHiddenForOwnPackageOrEmptyIcon() throws Exception {
        serveFeed(entry("Age Scanner", OWN, "http://127.0.0.1:1/icon.png"));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The name text turning GONE marks the feed as handled, and the banner layout must then be
        // hidden too.
        waitFor(() -> home.findViewById(R.id.home_txt_newapp).getVisibility() == View.GONE);
        assertEquals(View.GONE, home.findViewById(R.id.home_topapp_layout).getVisibility());
        // The first server is stopped before another one replaces it in the field, since the
        // after-test hook reaches only the last one.
        stopFeed();

        serveFeed(entry("No Icon", "com.example.noicon", ""));
        HomeActivity other = Robolectric.setupActivity(HomeActivity.class);
        waitFor(() -> other.findViewById(R.id.home_txt_newapp).getVisibility() == View.GONE);
        assertEquals(View.GONE, other.findViewById(R.id.home_topapp_layout).getVisibility());
    }

    @Test
    public void offlineFetchesNoFeed() throws Exception {
        // A bare socket on a free port sits where the feed should be, so any connection to it
        // would mean a fetch.
        try (ServerSocket feed = new ServerSocket(0)) {
            AppHelper.home_static_url = "http://127.0.0.1:" + feed.getLocalPort() + FeedServer.HOME_STATIC_PATH;
            AppHelper.market_app_url = "http://127.0.0.1:" + feed.getLocalPort() + FeedServer.MARKET_APP_PATH;
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, RatingClass.isOnline returns false, which keeps the screen
            // from fetching.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
            // One second without a connection counts as no fetch: accept times out and the
            // expected exception is swallowed.
            feed.setSoTimeout(1000);
            try {
                feed.accept().close();
                fail("a feed was fetched while offline");
            } catch (SocketTimeoutException expected) {
            }
            // Both feed-driven areas stay GONE.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, home.findViewById(R.id.home_topapp_layout).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.staticlink_lay).getVisibility());
        }
    }

    @Test
    public void backOpensExitScreenWhoseNoReturnsHomeAndYesLeaves() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Back finishes home and opens the exit screen instead of leaving directly.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertEquals(ExitActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ExitActivity exit = Robolectric.setupActivity(ExitActivity.class);
        // No finishes the exit screen and starts a new home screen, while Yes only finishes it.
        exit.findViewById(R.id.dialog_clear_btn_no).performClick();
        assertTrue(exit.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(exit).getNextStartedActivity().getComponent().getClassName());

        ExitActivity leaving = Robolectric.setupActivity(ExitActivity.class);
        leaving.findViewById(R.id.dialog_clear_btn_yes).performClick();
        assertTrue(leaving.isFinishing());
        assertNull(shadowOf(leaving).getNextStartedActivity());
    }
}
