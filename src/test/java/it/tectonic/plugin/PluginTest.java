/*
 * Checks the plugin's jobs end to end in the example app. Each test calls startApp and then acts
 * as the page and cordova.js would: exec for cordova.exec, bridge() for the Android interface and
 * navigate for the page's links. It asserts on what the service stub received, what the shared
 * WebView loaded last and which activity was started next. getNextStartedActivity removes the
 * intent it returns, so an assertNull after settle() shows that nothing opened since the last
 * check.
 */
package it.tectonic.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import it.tectonic.example.MainActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The plugin's jobs, run in the example Cordova app against the service stand-in. */
public class PluginTest extends HostTest {

    /**
     * startApp sends a connect and then a login, so the connect is the stub's first message.
     */
    @Test
    public void cordovaStartsPluginThatConnects() throws Exception {
        startApp();
        assertNotNull(plugin());
        JSONObject connect = new JSONObject(stub.received.get(0));
        assertEquals("connect", connect.getJSONObject("headers").getString("action"));
        assertEquals(TECPlugin.getUniqueID(app), connect.getJSONObject("body").getString("deviceId"));
        assertEquals("69", connect.getJSONObject("body").getString("serviceId"));
        assertNotNull(bridge());
    }

    /**
     * Login is the second message; license hashes id + "a" + id and signature hashes id + "a." +
     * id, both through sha1Hash.
     */
    @Test
    public void connectLoadsPollingPageAndLogsInOnce() throws Exception {
        startApp();
        String id = TECPlugin.getUniqueID(app);
        waitFor(() -> stub.received.size() == 2);
        JSONObject login = new JSONObject(stub.received.get(1)).getJSONObject("body");
        assertEquals("web", login.getString("source"));
        assertEquals(TECPlugin.sha1Hash(id + "a" + id), login.getString("license"));
        assertEquals(TECPlugin.sha1Hash(id + "a." + id), login.getString("signature"));

        // Now authenticated, the device connects again without a login.
        TEC.getInstance().disconnect();
        // A new activity on the same ANDROID_ID gives the same device id, which the stub has
        // recorded as logged in.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> TEC.getInstance().isConnected() && PAGE.equals(loaded()));
        // Settling after the page loads gives a late login the chance to arrive before the count
        // of three is checked.
        settle();
        assertEquals(PAGE, loaded());
        assertEquals(3, stub.received.size());
        assertTrue(stub.received.get(2).contains("\"connect\""));
    }

    @Test
    public void showRepliesReloadsPageAndOpensPopup() throws Exception {
        startApp();
        bridge().varsUpdate(poll("p1", true, "hidden"));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Blanking the page first means the wait below is met only by the reload that show itself
        // makes.
        TECPlugin.tecVoteWebView.loadUrl("about:blank");

        // Replies use Cordova's encoding: S or F for success, then the keep-callback digit and the
        // status number, then the callback id.
        assertTrue(exec("show", "[\"main\"]").contains("S01 TECPlugin1 sshow, main"));
        waitFor(() -> PAGE.equals(loaded()));
        opened(app, TecVote.class);

        // show with an empty argument array fails with Cordova's JSON_EXCEPTION status, 8.
        assertTrue(exec("show", "[]").contains("F08 TECPlugin1 sJSON error"));
    }

    @Test
    public void hideRepliesAndKeepsPopupClosed() throws Exception {
        startApp();
        exec("show", "[\"main\"]");
        // After hide, even a visible open poll starts nothing.
        assertTrue(exec("hide", "[\"main\"]").contains("S01 TECPlugin1 shide, main"));
        bridge().varsUpdate(poll("p1", true, "hidden"));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Any action other than show and hide gets INVALID_ACTION, status 7.
        assertTrue(exec("vote", "[\"main\"]").contains("F07 TECPlugin1 sInvalid action"));
    }

    @Test
    public void visiblePollOpensPopupWithSharedPageAndCloseButton() throws Exception {
        startApp();
        exec("show", "[\"main\"]");
        bridge().varsUpdate(poll("p1", true, "hidden"));
        TecVote vote = opened(app, TecVote.class).get();

        RelativeLayout layout = (RelativeLayout) TECPlugin.tecVoteWebView.getParent();
        // The shared WebView is re-parented into the popup's own window.
        assertEquals(vote.getWindow().getDecorView(), layout.getRootView());
        ImageButton close = (ImageButton) layout.getChildAt(1);
        // The close button's background must be a bitmap, not just any drawable.
        assertTrue(close.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void popupRules() throws Exception {
        startApp();
        exec("show", "[\"main\"]");
        settle();
        // No visible poll, or the popup already on screen: nothing opens.
        bridge().varsUpdate("{'polls':{'p1':{'id':'p1','pollVisible':false,'pollOpen':true}}}");
        // Set by hand as if the popup were already on screen; a visible poll then opens nothing.
        TecVote.active = true;
        bridge().varsUpdate(poll("p1", true, "hidden"));
        TecVote.active = false;
        // Malformed vars must neither throw nor open the popup.
        bridge().varsUpdate("not json");
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The last visible poll is the one shown.
        TECPlugin.varsJS = "{'polls':{'p1':{'id':'p1','pollVisible':false},'p2':{'id':'p2','pollVisible':true}}}";
        assertEquals("p2", plugin().getCurrentVoteId());

        // Paused, or gone, nothing opens; back in front, onResume opens it at once.
        appController.pause();
        bridge().varsUpdate(poll("p1", true, "hidden"));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        appController.stop().destroy();
        bridge().varsUpdate(poll("p1", true, "hidden"));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // setup() runs create, start and resume, so onResume finds the visible poll from the last
        // update and starts TecVote at once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(TecVote.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingPopupSuppressesItUntilFinalResults() throws Exception {
        startApp();
        exec("show", "[\"main\"]");
        bridge().varsUpdate(poll("p1", true, "hidden"));
        ActivityController<TecVote> vote = opened(app, TecVote.class);

        ((RelativeLayout) TECPlugin.tecVoteWebView.getParent()).getChildAt(1).performClick();
        assertTrue(vote.get().isFinishing());
        vote.pause().stop().destroy();
        // The closed poll's id is read only after the popup's teardown and a settle.
        settle();
        assertEquals("p1", TECPlugin._sharedPrefs.getString("closedPollVote", ""));

        // Results going live while voting is still open are not final, so the closed poll stays
        // suppressed.
        bridge().varsUpdate(poll("p1", true, "live"));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Voting over with live results: final, so it opens again, and closing records that phase.
        bridge().varsUpdate(poll("p1", false, "live"));
        vote = opened(app, TecVote.class);
        vote.get().onBackPressed();
        // Back does not close the popup: it starts the home screen, so the teardown is run by hand
        // next.
        assertTrue(shadowOf(vote.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        vote.pause().stop().destroy();
        settle();
        assertEquals("p1", TECPlugin._sharedPrefs.getString("closedPollResults", ""));
        // Once results are recorded as closed, a change to published does not bring the popup
        // back.
        bridge().varsUpdate(poll("p1", false, "published"));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serviceMessagesReachPageButHeartbeats() throws Exception {
        startApp();
        List<String> updated = new ArrayList<>();
        // The receiver runs on the main looper, which waitFor idles, so the broadcast has arrived
        // before the assert.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.add(intent.getStringExtra("varName") + "=" + intent.getStringExtra("value"));
            }
        }, new IntentFilter("TecPluginIntentVarUpdate"));

        stub.publish(poll("p1", true, "hidden"));
        // The quotes are escaped because the plugin passes the service message to the page as a
        // JavaScript string literal.
        waitFor(() -> loaded().startsWith("javascript: Tec._onMessageAndroid(\"{\\\"headers\\\":{\\\"action\\\":\\\"publish\\\"}"));
        // Each published variable is broadcast as its name and its value's JSON text, here the
        // polls object.
        assertTrue(updated.contains("polls=" + new JSONObject(poll("p1", true, "hidden")).get("polls")));

        String[] replies = new String[1];
        // The heartbeat reply must not reach the page: after it, the last load is still the
        // publish.
        TEC.api("hb", new JSONObject(), (error, data) -> replies[0] = "hb");
        waitFor(() -> replies[0] != null);
        settle();
        assertTrue(loaded().contains("publish"));
        TEC.api("echo", new JSONObject(), (error, data) -> { });
        waitFor(() -> loaded().contains("echo"));
    }

    @Test
    public void pageBridgeGivesVarsSendsAndStores() throws Exception {
        startApp();
        // userAccount comes from the publish that answered the login.
        assertTrue(new JSONObject(bridge().init("")).has("userAccount"));

        // sendRaw passes the page's message on unchanged, so the echo reply keeps transaction id
        // 77.
        bridge().sendRaw("{\"headers\":{\"transactionId\":\"77\",\"action\":\"echo\"},\"body\":{\"a\":1}}");
        waitFor(() -> loaded().contains("77"));

        bridge().varsUpdate("{'polls':{}}");
        // init returns the last varsUpdate text exactly, single quotes included, not
        // re-serialized.
        assertEquals("{'polls':{}}", bridge().init(""));
    }

    @Test
    public void adOpensOverPopupCountsDownAndSkips() throws Exception {
        startApp();
        // The link carries URL-encoded JSON with the ad's url and a duration of 1000.
        String ad = "displayad://" + URLEncoder.encode("{\"url\":\"http://127.0.0.1:8790/ad.html\",\"duration\":1000}", "UTF-8");
        // Without the popup on screen, the link is still consumed but no ad opens.
        assertTrue(navigate(ad));
        assertNull(shadowOf(app).getNextStartedActivity());
        exec("show", "[\"main\"]");
        bridge().varsUpdate(poll("p1", true, "hidden"));
        opened(app, TecVote.class);
        // A link whose JSON can't be parsed is consumed and ignored.
        assertTrue(navigate("displayad://{bad"));
        assertNull(shadowOf(app).getNextStartedActivity());
        navigate(ad);
        TecVoteAd screen = opened(app, TecVoteAd.class).get();
        // The duration of 1000 in the link arrives as 1 in the intent's extra.
        assertEquals(1, screen.getIntent().getIntExtra("duration", 0));
        assertEquals("http://127.0.0.1:8790/ad.html", shadowOf(TECPlugin.tecAdWebView).getLastLoadedUrl());

        assertEquals(View.INVISIBLE, screen.closeBtn.getVisibility());
        // The close button is hidden until the countdown ends, and then the countdown text is
        // hidden in its place.
        waitFor(() -> screen.closeBtn.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, screen.closeInText.getVisibility());

        WebView adView = TECPlugin.tecAdWebView;
        // An exthttp: link is consumed and opened outside the app as a plain http: ACTION_VIEW.
        assertTrue(shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView, "exthttp://127.0.0.1:8790/more"));
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://127.0.0.1:8790/more", outside.getDataString());
        screen.onBackPressed();
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        screen.closeBtn.performClick();
        // Closing blanks the shared ad WebView before finishing, and clears TecVoteAd.active.
        assertEquals("about:blank", shadowOf(adView).getLastLoadedUrl());
        assertTrue(screen.isFinishing());
        assertFalse(TecVoteAd.active);
    }

    /**
     * Records the flag that the plugin passes to WebView.setWebContentsDebuggingEnabled, so the
     * test can read it.
     */
    @Implements(WebView.class)
    public static class DebugShadowWebView extends ShadowWebView {
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebugShadowWebView.class)
    public void setdebugonTurnsOnWebViewDebugging() throws Exception {
        startApp();
        assertFalse(DebugShadowWebView.debugging);
        // setdebugon: is consumed and turns debugging on; an ordinary page URL returns false, so
        // the WebView loads it itself.
        assertTrue(navigate("setdebugon:"));
        assertTrue(DebugShadowWebView.debugging);
        assertFalse(navigate(PAGE));
    }
}
