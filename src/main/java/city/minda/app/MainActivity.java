/*
 * Runs the site inside one WebView wrapped in a native shell. The shell has a top bar (back,
 * language, theme and share), a five-tab bottom bar, pull-to-refresh and an offline overlay. The
 * saved language and dark-mode choice are read from SharedPreferences in onCreate before any UI is
 * styled. After that, currentLang, activeTab and isDark are shared state that page callbacks,
 * click handlers and URL helpers all read and rewrite. Each page start derives the language and
 * tab from its URL. Each finished page on the site host gets an injected script that hides the
 * site's own chrome and applies the theme classes. Links are either kept in the WebView or handed
 * to other apps, and uploads go through a system chooser whose result returns in onActivityResult.
 */
package city.minda.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Used for deep-link checks, link routing, the geolocation origin check and language
     * detection. Deep links and routing compare it ignoring case; detectLangFromUrl and
     * onPageFinished use a plain substring match.
     */
    private static final String BASE_HOST = "cityboard.example";
    /**
     * Root for every URL from buildLangUrl, and the fallback link shared when the WebView has no
     * URL yet.
     */
    private static final String BASE_URL   = "https://cityboard.example";
    private static final String PREFS_NAME = "minda_city_prefs";
    private static final String KEY_DARK   = "dark_mode";
    /**
     * Holds "ru", "ka" or "en". Every branch tests "ka" and "en" first, so any other stored value
     * behaves as "ru".
     */
    private static final String KEY_LANG   = "lang_code";

    private static final int REQ_FILE_CHOOSER = 1001;
    /**
     * Shared by the location and media permission requests. onRequestPermissionsResult only
     * delegates to super, so neither request has a follow-up here.
     */
    private static final int REQ_PERMISSIONS  = 1002;

    private SharedPreferences prefs;
    /**
     * These defaults are replaced in onCreate by the saved values before any view is styled.
     */
    private boolean isDark = false;
    private String  currentLang = "ru";
    /**
     * One of "home", "search", "add", "fav" or "profile". It decides which bottom tab is coloured
     * active and which page navigateCurrentTab reloads.
     */
    private String  activeTab   = "home";

    /**
     * The WebView's pending upload callback, at most one at a time. It is answered with null when
     * replaced or when the chooser cannot start, and with the picked URIs in onActivityResult,
     * then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Content URI of the temp file the camera app writes into. It is returned only when the
     * chooser result carries no data or clip, which is how a camera capture comes back.
     */
    private Uri cameraImageUri;

    // ─── Views ───────────────────────────────────────────────────────────────
    private LinearLayout rootContainer, topAppBar, bottomNavBar, offlineOverlay;
    private View         bottomDivider;
    private WebView      webView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar  progressBar;

    private ImageButton btnBack, btnTheme, btnShare;
    private TextView    btnLang;
    private Button      btnRetry;
    private TextView    txtOfflineTitle, txtOfflineSub;

    private ImageView   icoHome, icoSearch, icoFav, icoProfile;
    private TextView    lblHome, lblSearch, lblFav, lblProfile, lblAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen library needs this before super.onCreate to hand over from the splash
        // theme.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Preferences must be loaded before applyThemeUi and applyLanguageLabels, which read
        // isDark and currentLang.
        prefs    = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        isDark   = prefs.getBoolean(KEY_DARK, false);
        currentLang = prefs.getString(KEY_LANG, "ru");

        // bindViews has to run first, because every later step dereferences the view fields it
        // fills.
        bindViews();
        setupWebView();
        setupControls();
        applyThemeUi();
        applyLanguageLabels();

        // Deep link
        String deepLink = extractDeepLink(getIntent());
        String startUrl;
        // A deep link sets the language from its own path, so for example a link under /en/
        // switches the labels to English. detectLangFromUrl also persists that choice.
        if (deepLink != null) {
            startUrl = deepLink;
            detectLangFromUrl(startUrl);
            applyLanguageLabels();
        } else {
            startUrl = buildLangUrl("");
        }
        webView.loadUrl(startUrl);

        // Back button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Time of the last back press that fell through to the exit prompt. It lives in this
            // callback instance and starts at 0, so the first press always shows the toast.
            private long lastBackPressMs = 0;

            @Override
            public void handleOnBackPressed() {
                // While the offline overlay is showing, back closes the activity at once instead
                // of walking through WebView history.
                if (offlineOverlay.getVisibility() == View.VISIBLE) {
                    finish();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Two presses under 2000 ms apart exit. Presses at 0 ms and 1500 ms exit;
                    // presses at 0 ms and 2500 ms show the toast again and restart the window.
                    long now = System.currentTimeMillis();
                    if (now - lastBackPressMs < 2000) {
                        finish();
                    } else {
                        lastBackPressMs = now;
                        String msg = "ka".equals(currentLang)
                                ? "გასასვლელად კიდევ დააჭირეთ"
                                : "en".equals(currentLang)
                                ? "Press back again to exit"
                                : "Нажмите ещё раз для выхода";
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The webView null check covers an intent that arrives before the views are bound; such a
        // link is dropped.
        String deepLink = extractDeepLink(intent);
        if (deepLink != null && webView != null) {
            detectLangFromUrl(deepLink);
            applyLanguageLabels();
            webView.loadUrl(deepLink);
        }
    }

    /**
     * Returns the full link only for an ACTION_VIEW intent with an https URI whose host equals
     * BASE_HOST, ignoring case. Subdomains, other schemes and missing data all give null, and so
     * does a null intent.
     */
    private String extractDeepLink(Intent intent) {
        if (intent == null) return null;
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri data = intent.getData();
        if (data == null) return null;
        if (!"https".equalsIgnoreCase(data.getScheme())) return null;
        if (!BASE_HOST.equalsIgnoreCase(data.getHost())) return null;
        return data.toString();
    }

    // ─── Bind views ──────────────────────────────────────────────────────────
    private void bindViews() {
        rootContainer   = findViewById(R.id.rootContainer);
        topAppBar       = findViewById(R.id.topAppBar);
        bottomNavBar    = findViewById(R.id.bottomNavBar);
        bottomDivider   = findViewById(R.id.bottomDivider);
        offlineOverlay  = findViewById(R.id.offlineOverlay);
        webView         = findViewById(R.id.mindaWebView);
        swipeRefresh    = findViewById(R.id.swipeRefresh);
        progressBar     = findViewById(R.id.progressBar);

        btnBack         = findViewById(R.id.btnBack);
        btnLang         = findViewById(R.id.btnLang);
        btnTheme        = findViewById(R.id.btnTheme);
        btnShare        = findViewById(R.id.btnShare);

        txtOfflineTitle = findViewById(R.id.txtOfflineTitle);
        txtOfflineSub   = findViewById(R.id.txtOfflineSub);
        btnRetry        = findViewById(R.id.btnRetry);

        icoHome         = findViewById(R.id.icoHome);
        icoSearch       = findViewById(R.id.icoSearch);
        icoFav          = findViewById(R.id.icoFav);
        icoProfile      = findViewById(R.id.icoProfile);

        lblHome         = findViewById(R.id.lblHome);
        lblSearch       = findViewById(R.id.lblSearch);
        lblAdd          = findViewById(R.id.lblAdd);
        lblFav          = findViewById(R.id.lblFav);
        lblProfile      = findViewById(R.id.lblProfile);
    }

    // ─── WebView ─────────────────────────────────────────────────────────────
    private void setupWebView() {
        // Configures the shared WebView settings; the callbacks below rely on JavaScript being
        // enabled for injectAppUi.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setLoadsImagesAutomatically(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        s.setGeolocationEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        String ua = s.getUserAgentString();
        if (ua != null) {
            // Removes the "; wv" and "Version/4.0 " tokens from the default user agent and appends
            // an app token. For example "...; wv) ... Version/4.0 Chrome/X" becomes "...) ...
            // Chrome/X MindaCityApp/1.0".
            s.setUserAgentString(ua.replace("; wv", "").replace("Version/4.0 ", "") + " MindaCityApp/1.0");
        }

        // Cookies, including third-party ones for this WebView, are accepted. They are written to
        // storage in onPageFinished through flush.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // Pull-to-refresh
        swipeRefresh.setColorSchemeColors(
                Color.parseColor("#0D2B52"),
                Color.parseColor("#FFD400")
        );
        // A pull reloads the current page; onPageFinished and onReceivedError stop the spinner.
        swipeRefresh.setOnRefreshListener(() -> webView.reload());
        // Returning true while the page is scrolled down tells the layout the child can still
        // scroll up, so a pull refreshes only when scrollY is 0.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) -> webView.getScrollY() > 0);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri == null) return false;
                String url = uri.toString();
                // Null scheme or host become "", so the string tests never throw; for example a
                // tel: URI has an empty host.
                String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
                String host   = uri.getHost()   != null ? uri.getHost().toLowerCase(Locale.ROOT)   : "";

                // Schemes that only another app can handle; "intent" is parsed specially in
                // openExternal.
                boolean isExternal =
                        scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("sms") ||
                        scheme.equals("tg") || scheme.equals("viber") || scheme.equals("whatsapp") ||
                        scheme.equals("geo") || scheme.equals("intent");

                boolean isSocial =
                        host.equals("t.me") || host.endsWith(".t.me") ||
                        host.equals("wa.me") || host.contains("whatsapp.com") ||
                        host.contains("maps.google.") || host.equals("maps.app.goo.gl") ||
                        host.equals("play.google.com") || host.equals("apps.apple.com");

                // Hosts kept inside the WebView: the site, its subdomains and the sign-in hosts
                // listed.
                boolean isInternal =
                        host.equals(BASE_HOST) || host.endsWith("." + BASE_HOST) ||
                        host.equals("oauth.telegram.org") || host.equals("telegram.org") ||
                        host.equals("accounts.google.com") || host.endsWith(".google.com") ||
                        host.contains("facebook.com");

                if (isExternal || isSocial) {
                    openExternal(url);
                    return true;
                }
                if (isInternal) {
                    return false;
                }
                // Any other web link opens outside the app.
                if (scheme.equals("http") || scheme.equals("https")) {
                    openExternal(url);
                    return true;
                }
                // Schemes not listed above are left for the WebView to handle itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                offlineOverlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                detectLangFromUrl(url);
                updateActiveTabFromUrl(url);
                applyLanguageLabels();
                updateBackButton();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The finished URL can differ from the started one after redirects, so the tab is
                // derived again. Only URLs containing BASE_HOST get the injected styling.
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                updateBackButton();
                updateActiveTabFromUrl(url);
                if (url != null && url.contains(BASE_HOST)) {
                    injectAppUi();
                }
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the offline overlay; failed subresources such as
                // images leave the page as it is.
                if (request != null && request.isForMainFrame()) {
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    offlineOverlay.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar is hidden from 95 percent on rather than waiting for 100; onPageFinished
                // hides it as well.
                if (newProgress >= 95) progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Origins other than the site are refused, and the refusal is not remembered
                // (retain false).
                if (!isSiteOrigin(origin)) {
                    cb.invoke(origin, false, false);
                    return;
                }
                // Asks for the runtime location permission when it is missing. The site origin is
                // then answered with allow, not retained, without waiting for that dialog.
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    }, REQ_PERMISSIONS);
                }
                cb.invoke(origin, true, false);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A still-pending callback is answered with null first, so the WebView is never
                // left waiting on an earlier request.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                // The missing permissions are requested and the chooser is launched straight away;
                // neither step waits for the other.
                ensureMediaPermissions();
                launchCameraAndGalleryChooser(params);
                // Returning true tells the WebView the app owns this request and will answer the
                // callback.
                return true;
            }
        });
    }

    /**
     * Collects only the permissions not yet granted. On API 33 and up READ_MEDIA_IMAGES takes the
     * place of READ_EXTERNAL_STORAGE. No dialog is shown when nothing is missing.
     */
    private void ensureMediaPermissions() {
        List<String> need = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(android.Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                need.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                need.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    /**
     * Opens a gallery picker for one or more images. A camera option is added only when a camera
     * app resolves and the temp file can be created; otherwise only the gallery is offered.
     */
    private void launchCameraAndGalleryChooser(WebChromeClient.FileChooserParams params) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Cleared first, so a URI from an earlier pick can never be returned for this one.
        cameraImageUri = null;
        Uri photoUri = null;
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            try {
                // The temp name joins a yyyyMMdd_HHmmss stamp with the random suffix from
                // createTempFile. External cache is used when available and internal cache
                // otherwise.
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                File storageDir = getExternalCacheDir();
                if (storageDir == null) storageDir = getCacheDir();
                File tmp = File.createTempFile("CITYBOARD_" + stamp + "_", ".jpg", storageDir);
                // The camera app gets a content URI under the authority package name plus
                // ".fileprovider", with read and write grants, rather than a file path.
                photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tmp);
                cameraImageUri = photoUri;
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (IOException e) {
                cameraIntent = null;
                photoUri = null;
            }
        } else {
            cameraIntent = null;
        }

        // The gallery part asks for openable images and allows several to be picked at once.
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("image/*");
        contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, contentIntent);

        String title = "ka".equals(currentLang)
                ? "ფოტოს არჩევა"
                : "en".equals(currentLang)
                ? "Select or take photo"
                : "Выберите или снимите фото";
        chooser.putExtra(Intent.EXTRA_TITLE, title);

        // The camera is added as an extra entry beside the gallery; the gallery stays the
        // chooser's main intent.
        if (cameraIntent != null && photoUri != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cameraIntent });
        }

        try {
            startActivityForResult(chooser, REQ_FILE_CHOOSER);
        } catch (Exception e) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FILE_CHOOSER) {
            // Without a pending callback there is nothing to answer, so the result is ignored.
            if (filePathCallback == null) return;
            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                if (data == null || (data.getData() == null && data.getClipData() == null)) {
                    if (cameraImageUri != null) {
                        result = new Uri[]{ cameraImageUri };
                    }
                } else {
                    ClipData clipData = data.getClipData();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        result = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            result[i] = clipData.getItemAt(i).getUri();
                        }
                    } else if (data.getData() != null) {
                        result = new Uri[]{ data.getData() };
                    }
                }
            }
            // The callback is answered once and all upload state is reset, ready for the next
            // request.
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
            cameraImageUri = null;
        }
    }

    // ─── Controls ────────────────────────────────────────────────────────────
    private void setupControls() {
        // Back button UI
        btnBack.setOnClickListener(v -> {
            // Same history step as the system back, but this button never exits the app.
            if (webView.canGoBack()) webView.goBack();
        });

        // Language toggle: RU → ka → en → RU
        btnLang.setOnClickListener(v -> {
            // Cycles ru, ka, en and back to ru; any unexpected value also goes to ru. The choice
            // is saved, then the current tab reloads under the new prefix.
            if ("ru".equals(currentLang))       currentLang = "ka";
            else if ("ka".equals(currentLang))  currentLang = "en";
            else                                currentLang = "ru";

            prefs.edit().putString(KEY_LANG, currentLang).apply();
            applyLanguageLabels();
            navigateCurrentTab();
        });

        // Dark/Light mode
        btnTheme.setOnClickListener(v -> {
            // Toggles and saves the theme, recolours the native bars and updates the page classes
            // without reloading it.
            isDark = !isDark;
            prefs.edit().putBoolean(KEY_DARK, isDark).apply();
            applyThemeUi();
            injectAppUi();
        });

        // Share
        btnShare.setOnClickListener(v -> {
            // Falls back to BASE_URL and a fixed title when no page is loaded yet or it has no
            // title.
            String url = webView.getUrl();
            if (url == null || url.isEmpty()) url = BASE_URL;
            String title = webView.getTitle();
            if (title == null || title.isEmpty()) title = "Cityboard";
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, title);
            share.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
            startActivity(Intent.createChooser(share, "Cityboard"));
        });

        // Retry
        btnRetry.setOnClickListener(v -> {
            // The overlay is hidden before reloading; onReceivedError shows it again if the reload
            // also fails.
            offlineOverlay.setVisibility(View.GONE);
            webView.reload();
        });

        // Bottom nav tabs
        findViewById(R.id.navHome).setOnClickListener(v -> {
            // Each tab sets activeTab and its colours at once, before onPageStarted derives the
            // tab again from the new URL.
            activeTab = "home";
            updateBottomBarColors();
            webView.loadUrl(buildLangUrl(""));
        });
        findViewById(R.id.navSearch).setOnClickListener(v -> {
            activeTab = "search";
            updateBottomBarColors();
            webView.loadUrl(buildLangUrl("search.html"));
        });
        findViewById(R.id.navAdd).setOnClickListener(v -> {
            activeTab = "add";
            updateBottomBarColors();
            webView.loadUrl(buildLangUrl("add-listing.html"));
        });
        findViewById(R.id.navFav).setOnClickListener(v -> {
            activeTab = "fav";
            updateBottomBarColors();
            webView.loadUrl(buildLangUrl("my-favorites.html"));
        });
        findViewById(R.id.navProfile).setOnClickListener(v -> {
            activeTab = "profile";
            updateBottomBarColors();
            webView.loadUrl(buildLangUrl("my-profile.html"));
        });
    }

    // ─── URL helpers ─────────────────────────────────────────────────────────
    private String buildLangUrl(String path) {
        String prefix;
        if ("ka".equals(currentLang)) {
            prefix = "/ka";
        } else if ("en".equals(currentLang)) {
            prefix = "/en";
        } else {
            prefix = "";
        }
        if (path == null || path.isEmpty()) {
            return BASE_URL + prefix + "/";
        }
        return BASE_URL + prefix + "/" + path;
    }

    /** После смены языка открываем соответствующую страницу текущей вкладки */
    private void navigateCurrentTab() {
        // Reloads the current tab's page under the current language prefix; "home" and any unknown
        // tab go to the root.
        switch (activeTab) {
            case "search":  webView.loadUrl(buildLangUrl("search.html")); break;
            case "add":     webView.loadUrl(buildLangUrl("add-listing.html")); break;
            case "fav":     webView.loadUrl(buildLangUrl("my-favorites.html")); break;
            case "profile": webView.loadUrl(buildLangUrl("my-profile.html")); break;
            default:        webView.loadUrl(buildLangUrl("")); break;
        }
    }

    /**
     * URLs that don't contain BASE_HOST leave the language untouched. On the site, "/ka/" or a
     * trailing "/ka" gives ka, the same for en, and anything else gives ru. For example
     * ".../ka/search.html" gives ka while ".../kaxyz" gives ru. The result is saved on every call,
     * so browsing overrides the toggle's saved choice.
     */
    private void detectLangFromUrl(String url) {
        if (url == null || !url.contains(BASE_HOST)) return;
        if (url.contains(BASE_HOST + "/ka/") || url.endsWith(BASE_HOST + "/ka")) {
            currentLang = "ka";
        } else if (url.contains(BASE_HOST + "/en/") || url.endsWith(BASE_HOST + "/en")) {
            currentLang = "en";
        } else {
            currentLang = "ru";
        }
        prefs.edit().putString(KEY_LANG, currentLang).apply();
    }

    /**
     * Matches on the lowercased full URL, query included, in a fixed order. A URL containing both
     * "add-listing" and "search" counts as add, and "login" or any my-* page listed counts as
     * profile before search is tested.
     */
    private void updateActiveTabFromUrl(String url) {
        if (url == null) return;
        String u = url.toLowerCase(Locale.ROOT);
        if (u.contains("add-listing"))           activeTab = "add";
        else if (u.contains("my-favorites"))     activeTab = "fav";
        else if (u.contains("my-profile") || u.contains("my-listings") ||
                 u.contains("my-packages")  || u.contains("my-messages") ||
                 u.contains("login"))            activeTab = "profile";
        else if (u.contains("search"))           activeTab = "search";
        else                                     activeTab = "home";
        updateBottomBarColors();
    }

    private void updateBackButton() {
        // The back arrow is shown only while the WebView has history to go back to.
        btnBack.setVisibility(webView != null && webView.canGoBack() ? View.VISIBLE : View.GONE);
    }

    // ─── Language labels ─────────────────────────────────────────────────────
    private void applyLanguageLabels() {
        // Кнопка языка
        btnLang.setText(currentLang.toUpperCase(Locale.ROOT));

        // The language button shows the upper-cased code, for example "KA". The last branch covers
        // "ru" and any other value.
        if ("ka".equals(currentLang)) {
            lblHome.setText("მთავარი");
            lblSearch.setText("ძიება");
            lblAdd.setText("დამატება");
            lblFav.setText("რჩეული");
            lblProfile.setText("პროფილი");
            txtOfflineTitle.setText("ინტერნეტთან კავშირი არ არის");
            txtOfflineSub.setText("შეამოწმეთ Wi-Fi ან მობილური ქსელი და სცადეთ ხელახლა.");
            btnRetry.setText("ხელახლა ცდა");
        } else if ("en".equals(currentLang)) {
            lblHome.setText("Home");
            lblSearch.setText("Search");
            lblAdd.setText("Post");
            lblFav.setText("Saved");
            lblProfile.setText("Profile");
            txtOfflineTitle.setText("No Internet Connection");
            txtOfflineSub.setText("Check your Wi-Fi or mobile network and try again.");
            btnRetry.setText("Try Again");
        } else {
            lblHome.setText("Главная");
            lblSearch.setText("Поиск");
            lblAdd.setText("Подать");
            lblFav.setText("Избранное");
            lblProfile.setText("Профиль");
            txtOfflineTitle.setText("Нет подключения к интернету");
            txtOfflineSub.setText("Проверьте Wi-Fi или мобильную сеть и попробуйте снова.");
            btnRetry.setText("Повторить");
        }
    }

    // ─── Theme ───────────────────────────────────────────────────────────────
    private void applyThemeUi() {
        Window w = getWindow();
        // The status bar stays dark in both themes, which is why its icons are set to light below.
        int statusUi = Color.parseColor(isDark ? "#0B1629" : "#0D2B52");
        int surface  = Color.parseColor(isDark ? "#111B2E" : "#FFFFFF");

        int topAppBarColor  = Color.parseColor(isDark ? "#0B1629" : "#0D2B52");
        int rootColor       = Color.parseColor(isDark ? "#0B1220" : "#F4F6FA");
        int navColor        = Color.parseColor(isDark ? "#111B2E" : "#FFFFFF");
        // In light mode the divider is black at a low alpha, written as #AARRGGBB.
        int dividerColor    = Color.parseColor(isDark ? "#24344F" : "#1A000000");

        topAppBar.setBackgroundColor(topAppBarColor);
        rootContainer.setBackgroundColor(rootColor);
        webView.setBackgroundColor(rootColor);
        bottomNavBar.setBackgroundColor(navColor);
        bottomDivider.setBackgroundColor(dividerColor);

        btnTheme.setImageResource(isDark ? R.drawable.ic_sun : R.drawable.ic_moon);

        w.setStatusBarColor(statusUi);
        w.setNavigationBarColor(surface);

        WindowInsetsControllerCompat ctl = new WindowInsetsControllerCompat(w, w.getDecorView());
        ctl.setAppearanceLightStatusBars(false);          // светлые иконки статус бара
        // The navigation bar is white in light mode, so it gets dark icons then and light icons in
        // dark mode.
        ctl.setAppearanceLightNavigationBars(!isDark);

        // Tab tint colours depend on isDark, so they are recomputed whenever the theme changes.
        updateBottomBarColors();
    }

    private void updateBottomBarColors() {
        // The Add label falls back to the same colour as the active one in each theme, so it looks
        // highlighted whether or not it is selected; it has no icon to tint.
        int activeColor   = Color.parseColor(isDark ? "#FFD400" : "#0D2B52");
        int inactiveColor = Color.parseColor(isDark ? "#94A3B8" : "#64748B");

        setTabColor(icoHome,    lblHome,    "home".equals(activeTab)    ? activeColor : inactiveColor);
        setTabColor(icoSearch,  lblSearch,  "search".equals(activeTab)  ? activeColor : inactiveColor);
        setTabColor(icoFav,     lblFav,     "fav".equals(activeTab)     ? activeColor : inactiveColor);
        setTabColor(icoProfile, lblProfile, "profile".equals(activeTab) ? activeColor : inactiveColor);

        // Плейсхолдер Add
        lblAdd.setTextColor("add".equals(activeTab) ? activeColor :
                (isDark ? Color.parseColor("#FFD400") : Color.parseColor("#0D2B52")));
    }

    /**
     * The icon is tinted through a colour filter so one drawable serves both states.
     */
    private void setTabColor(ImageView ico, TextView lbl, int color) {
        ico.setColorFilter(color);
        lbl.setTextColor(color);
    }

    // ─── JS injection ────────────────────────────────────────────────────────
    private void injectAppUi() {
        // isDark is concatenated in as a literal, so the script reads if(true) or if(false). The
        // style element is added only once, guarded by its id; later injections after each page or
        // theme toggle only switch the minda-dark class. All rules are scoped under html.minda-app
        // or html.minda-dark, so none apply until those classes are set.
        String js = "(function(){"
                + "var h=document.documentElement;"
                + "h.classList.add('minda-app');"
                + "if(" + isDark + "){h.classList.add('minda-dark');}"
                + "else{h.classList.remove('minda-dark');}"
                // Скрываем сайтовый хедер/футер/разный лишний UI — у нас нативный
                + "if(!document.getElementById('minda-android-ui')){"
                + "var st=document.createElement('style');st.id='minda-android-ui';"
                + "st.textContent="
                + "'html.minda-app header.page-header,html.minda-app .main-menu-bar,"
                + "html.minda-app footer.page-footer,html.minda-app .newsletter-block,"
                + "html.minda-app .footer-newsletter{display:none!important;}"
                + "html.minda-app body{padding-top:6px!important;padding-bottom:18px!important;background:#f4f6fa!important;}"
                + "html.minda-app article.item,html.minda-app .content-padding,"
                + "html.minda-app .side_block{border-radius:14px!important;box-shadow:0 2px 10px rgba(13,43,82,.07)!important;}"
                + "html.minda-app input[type=text],html.minda-app input[type=email],"
                + "html.minda-app input[type=password],html.minda-app input[type=number],"
                + "html.minda-app select,html.minda-app textarea{border-radius:10px!important;min-height:42px!important;}"
                + "html.minda-app input[type=submit],html.minda-app button.button,"
                + "html.minda-app a.button{border-radius:11px!important;min-height:44px!important;font-weight:700!important;}"
                // Тёмная тема
                + "html.minda-dark,html.minda-dark body{background:#0b1220!important;color:#f1f5f9!important;}"
                + "html.minda-dark #main_container,html.minda-dark .point1,"
                + "html.minda-dark .content-padding,html.minda-dark .side_block,"
                + "html.minda-dark article.item,html.minda-dark .search-block-content,"
                + "html.minda-dark .listing-details,html.minda-dark .account-menu-cont,"
                + "html.minda-dark .seller-short,html.minda-dark .table-cell{"
                + "background:#131e33!important;color:#f1f5f9!important;border-color:#24344f!important;}"
                + "html.minda-dark h1,html.minda-dark h2,html.minda-dark h3,"
                + "html.minda-dark h4,html.minda-dark .title,"
                + "html.minda-dark .name,html.minda-dark label{color:#f8fafc!important;}"
                + "html.minda-dark a{color:#7cc4ff!important;}"
                + "html.minda-dark .price,html.minda-dark .price-tag{color:#ffd400!important;}"
                + "html.minda-dark input,html.minda-dark select,html.minda-dark textarea{"
                + "background:#0f172a!important;color:#f8fafc!important;border:1px solid #334155!important;}"
                + "html.minda-dark .minda-seo-clamp::after{background:linear-gradient(to bottom,rgba(19,30,51,0),rgba(19,30,51,.96))!important;}"
                + "html.minda-dark .minda-seo-toggle{background:#1e293b!important;color:#ffd400!important;border-color:#334155!important;}"
                + "';"
                + "document.head.appendChild(st);}"
                + "})();";
        // The script's return value is not needed, so no result callback is passed.
        webView.evaluateJavascript(js, null);
    }

    // ─── Utils ───────────────────────────────────────────────────────────────
    private boolean isSiteOrigin(String origin) {
        if (origin == null) return false;
        Uri uri = Uri.parse(origin);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!"https".equalsIgnoreCase(scheme)) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(BASE_HOST) || host.endsWith("." + BASE_HOST);
    }

    /**
     * Any failure, such as a malformed intent URI or no app to handle it, is swallowed, so the tap
     * simply does nothing.
     */
    private void openExternal(String url) {
        try {
            Intent i;
            // An intent: link carries a whole intent, so it is parsed rather than viewed. As in a
            // browser, it reaches only browsable activities and names no component or selector.
            if (url.toLowerCase(Locale.ROOT).startsWith("intent:")) {
                i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
            } else {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // The new-task flag opens the target outside this app's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Grant results are not inspected here; the location and upload flows above carry on without
     * them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
