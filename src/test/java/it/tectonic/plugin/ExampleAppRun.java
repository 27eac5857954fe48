/*
 * Drives the example app by hand under Robolectric, not as a checked test: it replaces HostTest's
 * setup with one that reuses whichever service stub holds port 8790. It then mirrors each publish
 * the page receives into its own copy of the vars and hands them back through the bridge, as the
 * real page would, so that the plugin can see a visible poll and start TecVote.
 */
package it.tectonic.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RelativeLayout;

import it.tectonic.example.MainActivity;
import it.tectonic.stub.TecServiceStub;

import java.net.BindException;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app under Robolectric against the service stand-in: the one already running
 * on 127.0.0.1:8790, or one of its own that publishes a poll. It plays the page (the vars it
 * gets go back through Android.varsUpdate) and ends when TecVote opens, or after 60 s.
 * Left out of the test run: mvn -B test -Dtest=ExampleAppRun
 */
public class ExampleAppRun extends HostTest {
    /**
     * True only when this run started its own stub; it decides whether run() publishes the poll
     * itself or asks for one on the other stub's console.
     */
    boolean ownStub;

    /**
     * Overrides HostTest.startStub, so HostTest's static resets and its per-test ANDROID_ID do not
     * run here.
     */
    @Override
    public void startStub() throws Exception {
        // Routes Robolectric's Log output to stdout, so plugin logs appear among the == lines.
        ShadowLog.stream = System.out;
        try {
            // startAll binds the HTTP port first, so a busy 8790 throws BindException and the
            // static stub stays null, with ownStub false.
            stub = new TecServiceStub(8790).startAll();
            ownStub = true;
        } catch (BindException e) {
            System.out.println("== using the stand-in already running on 127.0.0.1:8790");
        }
    }

    @Test
    public void run() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Cordova created " + plugin());
        waitFor(() -> TEC.getInstance().isConnected());
        System.out.println("== TEC connected: " + TEC.getInstance().isConnected());
        System.out.println("== show [\"main\"] answered: " + exec("show", "[\"main\"]"));

        // The starting vars that each later publish is merged into.
        JSONObject vars = new JSONObject(bridge().init(""));
        if (ownStub)
            stub.publish(poll("p1", true, "hidden"));
        else
            System.out.println("== type a poll into the stand-in's console, e.g. " + poll("p1", true, "hidden").replace('\'', '"'));
        String seen = loaded();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 60000; next == null && System.currentTimeMillis() < end; ) {
            settle();
            Thread.sleep(50);
            // Only the last loaded URL is visible, so a message replaced by another within the
            // same 50 ms pass is never seen.
            if (!loaded().equals(seen) && loaded().startsWith("javascript: Tec._onMessageAndroid(")) {
                seen = loaded();
                // The argument between the first '(' and the last ')' is a JSON string literal;
                // nextValue unquotes it, turning ("{\"publish\":{}}") into {"publish":{}}.
                String message = (String) new JSONTokener(seen.substring(seen.indexOf('(') + 1, seen.lastIndexOf(')'))).nextValue();
                System.out.println("== page got: " + message);
                JSONObject publish = new JSONObject(message).optJSONObject("publish");
                if (publish != null) {
                    for (Iterator<String> keys = publish.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        vars.put(key, publish.get(key));
                    }
                    bridge().varsUpdate(vars.toString());
                }
            }
            // getNextStartedActivity removes the intent it returns, so the loop stops at the first
            // activity started.
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            System.out.println("== no poll opened TecVote in 60 s");
            return;
        }
        TecVote vote = Robolectric.buildActivity(TecVote.class, next).setup().get();
        // Child 0 of the popup's layout is taken to be the shared page and child 1 the close
        // button, as PluginTest checks.
        RelativeLayout layout = (RelativeLayout) TECPlugin.tecVoteWebView.getParent();
        System.out.println("== TecVote opened: " + vote + " showing " + layout.getChildAt(0)
                + ", close button drawn with " + layout.getChildAt(1).getBackground());
    }
}
