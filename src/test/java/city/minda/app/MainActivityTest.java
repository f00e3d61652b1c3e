/*
 * Robolectric tests drive MainActivity, a WebView shell around the site at HOME, through launch,
 * deep links, bottom tabs, the language and theme buttons, sharing, link routing, page callbacks,
 * the offline overlay, back handling, pull-to-refresh, geolocation and file upload. The helpers
 * build an activity with setup(), then reach through the WebView's shadow for its WebViewClient
 * and WebChromeClient and call their callbacks directly, so no page is ever really fetched. The
 * "minda_city_prefs" keys lang_code and dark_mode are shared state: the activity reads them at
 * launch and the buttons write them, so a test must seed them before launching.
 */
package city.minda.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base URL of the site; a language adds a path segment, as in HOME + "ka/". A URL with no
     * segment shows RU on the language button, which is why the default launch loads HOME itself.
     */
    private static final String HOME = "https://cityboard.example/";

    /**
     * setup() takes the activity through create, start and resume; the controller is returned so a
     * test can deliver a later intent with newIntent().
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * A null intent carries no deep link, so the activity falls back to its home page.
     */
    private static MainActivity launch() {
        return start(null).get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.mindaWebView);
    }

    /**
     * The shadow records the argument of the last loadUrl call, so this shows where the activity
     * chose to navigate, not what a page might redirect to.
     */
    private static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The shadow keeps the client the activity installed; tests invoke its callbacks by hand to
     * stand in for real page events.
     */
    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static WebChromeClient chrome(Activity activity) {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    /**
     * Only the URL and the main-frame flag vary; the other fields are fixed so that routing and
     * error handling can depend on nothing else.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static Intent view(String url) {
        // A null URL yields an intent with no data, the case where a view intent arrives without a
        // link.
        return new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url));
    }

    @Test
    public void launchOpensHomeInStoredLanguage() {
        MainActivity activity = launch();
        assertEquals(HOME, loadedUrl(activity));
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getSettings().getDomStorageEnabled());
        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" MindaCityApp/1.0"));

        // commit() writes synchronously, so the relaunch below reads "ka" and dark mode; it must
        // load HOME + "ka/", show the localized labels and the KA button, and offer the sun icon
        // because dark mode is already on.
        RuntimeEnvironment.getApplication().getSharedPreferences("minda_city_prefs", Context.MODE_PRIVATE)
                .edit().putString("lang_code", "ka").putBoolean("dark_mode", true).commit();
        activity = launch();
        assertEquals(HOME + "ka/", loadedUrl(activity));
        assertEquals("მთავარი", text(activity, R.id.lblHome));
        assertEquals("KA", text(activity, R.id.btnLang));
        assertEquals(R.drawable.ic_sun, shadowOf(((ImageButton) activity.findViewById(R.id.btnTheme))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deepLinkOpensUrlAndTakesItsLanguage() {
        // The "en/" segment of the deep link sets the language, so the button reads EN and the tab
        // labels switch to English.
        ActivityController<MainActivity> controller = start(view(HOME + "en/search.html?q=flat"));
        MainActivity activity = controller.get();
        assertEquals(HOME + "en/search.html?q=flat", loadedUrl(activity));
        assertEquals("EN", text(activity, R.id.btnLang));
        assertEquals("Search", text(activity, R.id.lblSearch));

        // A new intent to a running activity navigates again and takes the language of the new
        // URL, here KA.
        controller.newIntent(view(HOME + "ka/item.html"));
        assertEquals(HOME + "ka/item.html", loadedUrl(activity));
        assertEquals("KA", text(activity, R.id.btnLang));
    }

    @Test
    public void deepLinkRefusedOpensHome() {
        // Refused links: plain http, another subdomain, a foreign host and no data at all. Each
        // must fall back to HOME both at start and through newIntent; String.valueOf keeps the
        // null case readable in the failure message.
        for (String url : new String[]{"http://cityboard.example/en/", "https://m.cityboard.example/en/",
                "https://other.example/en/", null}) {
            ActivityController<MainActivity> controller = start(view(url));
            assertEquals(String.valueOf(url), HOME, loadedUrl(controller.get()));
            controller.newIntent(view(url));
            assertEquals(String.valueOf(url), HOME, loadedUrl(controller.get()));
        }
    }

    @Test
    public void bottomTabsOpenTheirPagesAndColourTheActiveTab() {
        MainActivity activity = launch();
        int[] tabs = {R.id.navHome, R.id.navSearch, R.id.navAdd, R.id.navFav, R.id.navProfile};
        String[] pages = {"", "search.html", "add-listing.html", "my-favorites.html", "my-profile.html"};
        // Clicking from last to first leaves Home as the final click, so the colour checks below
        // see Home active. No language is stored, so every page sits directly under HOME.
        for (int i = tabs.length - 1; i >= 0; i--) {
            click(activity, tabs[i]);
            assertEquals(HOME + pages[i], loadedUrl(activity));
        }
        TextView home = activity.findViewById(R.id.lblHome);
        TextView search = activity.findViewById(R.id.lblSearch);
        // Active tab text uses #0D2B52 and inactive tabs #64748B.
        assertEquals(Color.parseColor("#0D2B52"), home.getCurrentTextColor());
        assertEquals(Color.parseColor("#64748B"), search.getCurrentTextColor());
    }

    @Test
    public void languageButtonCyclesStoresAndReloadsCurrentTab() {
        MainActivity activity = launch();
        click(activity, R.id.navFav);
        // The cycle runs RU, KA, EN, RU. Each step reloads the current tab under the new segment:
        // my-favorites.html becomes ka/my-favorites.html, then en/my-favorites.html, then the bare
        // page again. Texts outside the tabs, such as the hidden offline overlay, are relocalized
        // too.
        click(activity, R.id.btnLang);
        assertEquals(HOME + "ka/my-favorites.html", loadedUrl(activity));
        assertEquals("ინტერნეტთან კავშირი არ არის", text(activity, R.id.txtOfflineTitle));
        assertEquals("ka", activity.getSharedPreferences("minda_city_prefs", Context.MODE_PRIVATE)
                .getString("lang_code", null));

        click(activity, R.id.btnLang);
        assertEquals(HOME + "en/my-favorites.html", loadedUrl(activity));
        assertEquals("Saved", text(activity, R.id.lblFav));
        assertEquals("Try Again", text(activity, R.id.btnRetry));

        click(activity, R.id.btnLang);
        assertEquals(HOME + "my-favorites.html", loadedUrl(activity));
        assertEquals("RU", text(activity, R.id.btnLang));
    }

    @Test
    public void themeButtonTogglesDarkMode() {
        MainActivity activity = launch();
        // One click stores dark_mode, colours the top bar #0B1629, shows the sun icon and injects
        // a script whose condition is the literal true, adding the minda-dark class to the page.
        click(activity, R.id.btnTheme);
        assertTrue(activity.getSharedPreferences("minda_city_prefs", Context.MODE_PRIVATE)
                .getBoolean("dark_mode", false));
        assertEquals(Color.parseColor("#0B1629"),
                ((ColorDrawable) activity.findViewById(R.id.topAppBar).getBackground()).getColor());
        ImageButton theme = activity.findViewById(R.id.btnTheme);
        assertEquals(R.drawable.ic_sun, shadowOf(theme.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript()
                .contains("if(true){h.classList.add('minda-dark');}"));

        // A second click reverses it: moon icon and a script built with the literal false.
        click(activity, R.id.btnTheme);
        assertEquals(R.drawable.ic_moon, shadowOf(theme.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript().contains("if(false)"));
    }

    @Test
    public void shareSendsTitleAndUrl() {
        MainActivity activity = launch();
        // Share wraps an ACTION_SEND intent in a chooser; the subject is the page title and the
        // text is the title, a newline and the current URL, compared against whatever the WebView
        // reports as its title.
        click(activity, R.id.btnShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String title = webView(activity).getTitle();
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(title + "\n" + HOME, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkRoutingOpensOutsideOrStaysInside() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Phone links, messenger and map links and unknown hosts are taken away from the WebView
        // (true) and handed to an ACTION_VIEW intent carrying the same URI.
        for (String url : new String[]{"tel:+995555", "https://t.me/cityboard",
                "https://maps.google.com/?q=Tbilisi", "https://unknown.example/page"}) {
            assertTrue(url, client(activity).shouldOverrideUrlLoading(webView, request(url, true)));
            Intent opened = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // Site pages, site subdomains such as img., the Google sign-in host and about:blank stay
        // in the WebView (false). Subdomains load inside here even though a deep link from m. is
        // refused at launch.
        for (String url : new String[]{HOME + "search.html", "https://img.cityboard.example/a.jpg",
                "https://accounts.google.com/signin", "about:blank"}) {
            assertFalse(url, client(activity).shouldOverrideUrlLoading(webView, request(url, true)));
            // getNextStartedActivity pops the queue of started intents, so null proves nothing was
            // launched for this URL.
            assertNull(url, shadow.getNextStartedActivity());
        }
    }

    @Test
    public void pageLoadingDrivesProgressTabLanguageAndStyles() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        View progress = activity.findViewById(R.id.progressBar);
        // A page start alone shows the progress bar, sets the language from the "en/" segment and
        // highlights the Saved tab.
        client(activity).onPageStarted(webView, HOME + "en/my-favorites.html", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("EN", text(activity, R.id.btnLang));
        assertEquals(Color.parseColor("#0D2B52"), ((TextView) activity.findViewById(R.id.lblFav)).getCurrentTextColor());
        // The bar stays visible at 50 percent and is hidden by 95.
        chrome(activity).onProgressChanged(webView, 50);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome(activity).onProgressChanged(webView, 95);
        assertEquals(View.GONE, progress.getVisibility());

        // Each finished page gets an injected script marked minda-android-ui.
        client(activity).onPageFinished(webView, HOME + "en/my-favorites.html");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("minda-android-ui"));
        // The back button follows canGoBack even when the finished page is on a foreign host.
        shadowOf(webView).setCanGoBack(true);
        client(activity).onPageFinished(webView, "https://other.example/");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnBack).getVisibility());
    }

    @Test
    public void tabAndLanguageFollowTheUrl() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        TextView profile = activity.findViewById(R.id.lblProfile);
        TextView search = activity.findViewById(R.id.lblSearch);
        int active = Color.parseColor("#0D2B52");

        // my-listings.html selects the Profile tab; the query containing "search" still leaves
        // Profile highlighted. With no language segment the button reads RU.
        client(activity).onPageStarted(webView, HOME + "my-listings.html?search=x", null);
        assertEquals(active, profile.getCurrentTextColor());
        assertEquals("RU", text(activity, R.id.btnLang));

        client(activity).onPageStarted(webView, HOME + "en/search.html", null);
        assertEquals(active, search.getCurrentTextColor());
        assertEquals("EN", text(activity, R.id.btnLang));

        // A "ka/" segment on a foreign host does not change the language, which stays EN from the
        // previous page.
        client(activity).onPageStarted(webView, "https://other.example/ka/", null);
        assertEquals("EN", text(activity, R.id.btnLang));
    }

    @Test
    public void offlineOverlayShowsOnMainFrameErrorAndRetryReloads() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        View overlay = activity.findViewById(R.id.offlineOverlay);
        // A failed subresource leaves the overlay hidden. The handler is given a null error object
        // and must still work.
        client(activity).onReceivedError(webView, request(HOME + "logo.png", false), null);
        assertEquals(View.GONE, overlay.getVisibility());

        // A main-frame failure shows the overlay in the current language, Russian by default;
        // Retry hides it and reloads exactly once.
        client(activity).onReceivedError(webView, request(HOME, true), null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Нет подключения к интернету", text(activity, R.id.txtOfflineTitle));
        click(activity, R.id.btnRetry);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    /** MainActivity is instrumented so that its clock is Robolectric's. */
    @Test
    @Config(instrumentedPackages = "city.minda.app")
    public void backStepsHistoryClosesFromOverlayAndAsksTwiceOnFirstPage() {
        MainActivity activity = launch();
        // The clock is moved well past its start so the first press counts as a first press.
        // Timeline: a press at t shows the prompt; t+2.5 s is outside the window and acts as a new
        // first press; t+4.0 s is 1.5 s after that and finishes the activity.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Нажмите ещё раз для выхода", ShadowToast.getTextOfLatestToast());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        activity = launch();
        // With history, both the system back key and the back button call goBack, two in all, and
        // the activity stays open.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(activity, R.id.btnBack);
        assertEquals(2, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once the offline overlay is up, back finishes the activity even though canGoBack is
        // still true.
        client(activity).onReceivedError(webView(activity), request(HOME, true), null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsOnlyAtTheTop() {
        MainActivity activity = launch();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout has no getter for its listener, so the private field is read by
        // reflection; calling onRefresh stands in for the pull gesture and must reload once.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());

        // The layout may start a refresh only when the WebView cannot scroll up: false at the top,
        // true after scrolling 300 pixels down.
        assertFalse(swipe.canChildScrollUp());
        webView(activity).scrollTo(0, 300);
        assertTrue(swipe.canChildScrollUp());
    }

    @Test
    public void geolocationGrantedToSiteOriginsOnly() {
        MainActivity activity = launch();
        List<Object[]> answers = new ArrayList<>();
        // A foreign origin is answered at once with allow false and no runtime permission request.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://other.example",
                (origin, allow, retain) -> answers.add(new Object[]{origin, allow}));
        assertArrayEquals(new Object[]{"https://other.example", false}, answers.get(0));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // An origin on a site subdomain is allowed and fine location is requested from the user.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://m.cityboard.example",
                (origin, allow, retain) -> answers.add(new Object[]{origin, allow}));
        assertArrayEquals(new Object[]{"https://m.cityboard.example", true}, answers.get(1));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Opens the page's file chooser; answers to the page are added to {@code answers}. */
    private static Intent openChooser(MainActivity activity, List<Uri[]> answers) {
        // answers::add acts as the page's ValueCallback and the params are null; the intent the
        // activity started for a result is returned so tests can answer it.
        chrome(activity).onShowFileChooser(webView(activity), answers::add, null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void photoUploadOffersGalleryAndCameraAndReturnsTheShot() {
        // A fake camera activity is registered for ACTION_IMAGE_CAPTURE before launch so that the
        // chooser can include a camera option.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Shot"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity activity = launch();
        List<Uri[]> answers = new ArrayList<>();
        Intent chooser = openChooser(activity, answers);

        // The chooser's main intent picks gallery content and allows several files; the camera
        // intent comes as an initial intent whose output URI uses the app's FileProvider
        // authority.
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent shot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("city.minda.app.fileprovider", output.getAuthority());

        // RESULT_OK with no data means the camera was used, so the page receives the camera output
        // URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{output}, answers.get(0));
    }

    @Test
    public void fileChooserAnswersEachCallbackOnce() {
        MainActivity activity = launch();
        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");

        List<Uri[]> first = new ArrayList<>();
        Intent chooser = openChooser(activity, first);
        // Without a camera app no initial intents are added. A second result for the same chooser
        // is ignored because the callback was already answered.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(b));
        assertEquals(1, first.size());
        assertArrayEquals(new Uri[]{a}, first.get(0));

        List<Uri[]> several = new ArrayList<>();
        chooser = openChooser(activity, several);
        // When ClipData is present it wins over the single data URI, and the page gets every item
        // in clip order, a then b.
        ClipData clip = ClipData.newRawUri("photos", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent().setData(a);
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, several.get(0));

        List<Uri[]> waiting = new ArrayList<>();
        List<Uri[]> cancelled = new ArrayList<>();
        // Opening a second chooser while one is pending answers the pending callback with null;
        // cancelling answers null too, and the earlier callback is never answered again.
        openChooser(activity, waiting);
        chooser = openChooser(activity, cancelled);
        assertEquals(1, waiting.size());
        assertNull(waiting.get(0));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
        assertEquals(1, waiting.size());
    }
}
