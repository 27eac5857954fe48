package it.tectonic.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import it.tectonic.example.MainActivity;
import it.tectonic.stub.TecServiceStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example Cordova app against the TEC service stand-in (port 8790, as the app's
 * config.xml names it), a new device each test, and plays the page's and cordova.js's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String PAGE = "http://127.0.0.1:8790/android-polling.html";

    /**
     * Started once per JVM and shared by all tests; only its per-test fields are reset below.
     */
    static TecServiceStub stub;
    static int devices;
    ActivityController<MainActivity> appController;
    MainActivity app;

    @Before
    public void startStub() throws Exception {
        // Each test is a new app process: the static state starts as in one. Robolectric drops the
        // main looper's pending runs between tests, so the reconnect loop is not pending either.
        TECPlugin.varsJS = "";
        TecVote.active = false;
        TecVoteAd.active = false;
        reset(TECPlugin.class, "enabled", false);
        reset(TEC.class, "_reconnecting", 0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + ++devices);
        if (stub == null)
            stub = new TecServiceStub(8790).startAll();
        stub.received.clear();
        stub.silent = false;
        stub.heartbeat = 30;
        stub.watchdog = 90;
    }

    /**
     * Sets a private static field. The value must fit the field's type; a boxed Integer is unboxed
     * into an int field.
     */
    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void disconnect() {
        // Closes TEC's link after each test, since the TEC instance outlives the test.
        TEC.getInstance().disconnect();
    }

    /**
     * Starts the app as a user would, and waits until TEC has connected, the page has loaded and
     * the new device's login reply has reached the page.
     */
    void startApp() throws Exception {
        appController = Robolectric.buildActivity(MainActivity.class).setup();
        app = appController.get();
        // The login reply reaches the page as JSON escaped inside a javascript: URL, so its quotes
        // appear as \".
        waitFor(() -> TEC.getInstance().isConnected() && String.valueOf(loaded()).contains("\\\"login\\\""));
    }

    /** Lets time pass, on the main looper too, until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails the test after 2000 passes, about 20 s of sleeping. Each pass also moves the main
        // looper's clock 10 ms, so posted delays fire.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 2000);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets a second pass on the main looper, longer than the plugin's delays. */
    static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    TECPlugin plugin() {
        WebView view = app.findViewById(100);
        return (TECPlugin) ((CordovaWebViewEngine.EngineView) view).getCordovaWebView().getPluginManager().getPlugin("TECPlugin");
    }

    /** cordova.exec(ok, fail, "TECPlugin", action, args) as cordova.js sends it; returns the replies. */
    String exec(String action, String args) {
        // cordova.js's prompt bridge. gap_init returns the bridge secret, which must come first in
        // every gap: call; the prompt's message carries the args.
        String secret = prompt("", "gap_init:0");
        return prompt(args, "gap:[" + secret + ",\"TECPlugin\",\"" + action + "\",\"TECPlugin1\"]");
    }

    private String prompt(String message, String defaultValue) {
        WebView view = app.findViewById(100);
        // The listener does nothing; only the string that the chrome client sets on the result is
        // read.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", message, defaultValue, result);
        return result.getStringResult();
    }

    /** The page's Android bridge. */
    TECPlugin.TecWebAppInterface bridge() {
        return (TECPlugin.TecWebAppInterface) shadowOf(TECPlugin.tecVoteWebView).getJavascriptInterface("Android");
    }

    /** A navigation of the polling page. */
    boolean navigate(String url) {
        return shadowOf(TECPlugin.tecVoteWebView).getWebViewClient().shouldOverrideUrlLoading(TECPlugin.tecVoteWebView, url);
    }

    /** What the shared WebView loaded last. */
    static String loaded() {
        return shadowOf(TECPlugin.tecVoteWebView).getLastLoadedUrl();
    }

    /** The page's vars with one visible poll. */
    static String poll(String id, boolean open, String results) {
        // org.json accepts the single quotes. For example, poll("p1", true, "hidden") gives
        // {'polls':{'p1':{'id':'p1','pollVisible':true,'pollOpen':true,'resultsStatus':'hidden'}}}.
        return "{'polls':{'" + id + "':{'id':'" + id + "','pollVisible':true,'pollOpen':" + open + ",'resultsStatus':'" + results + "'}}}";
    }

    /** Waits for the screen that the given activity starts next, and runs it. */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept for both the
        // check and the start.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup();
    }
}
