package city.minda.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String loadedUrl(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.mindaWebView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void launchOpensHomeInStoredLanguage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://cityboard.example/", loadedUrl(activity));

        RuntimeEnvironment.getApplication()
                .getSharedPreferences("minda_city_prefs", Context.MODE_PRIVATE)
                .edit().putString("lang_code", "ka").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://cityboard.example/ka/", loadedUrl(activity));
        assertEquals("მთავარი", ((TextView) activity.findViewById(R.id.lblHome)).getText().toString());
        assertEquals("KA", ((TextView) activity.findViewById(R.id.btnLang)).getText().toString());
    }
}
