/*
 * Drives the TEC SDK singleton directly once startApp has connected it. The tests cover api calls
 * and their replies, variable subscriptions, keep-alive and reconnect under the stub's heartbeat,
 * watchdog and silent settings, init's result codes, and the plugin's hashing and device-id
 * helpers. Each handler writes "error data" into one list, so the order of entries is the order of
 * replies.
 */
package it.tectonic.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import it.tectonic.stub.TecServiceStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The TEC SDK's calls, its link to the service, and the plugin's helpers. */
public class TecTest extends HostTest {

    /**
     * A thread-safe list, because waitFor reads it while replies are being added.
     */
    final List<String> replies = new CopyOnWriteArrayList<>();

    TEC.ApiResponseHandler record() {
        return (error, data) -> replies.add(error + " " + data);
    }

    @Test
    public void apiCallsServiceWithTransactionsAndCallbacks() throws Exception {
        startApp();
        TEC tec = TEC.getInstance();
        // This login is already authenticated, so its reply body is the stub's userAccount with
        // the transaction field merged in.
        TEC.api("login", new JSONObject("{'transaction':'t1'}"), record());
        TEC.api("echo", new JSONObject("{'a':1}"), record());
        waitFor(() -> replies.size() == 2);
        assertEquals("0 {\"authenticated\":true,\"transaction\":\"t1\"}", replies.get(0));
        assertEquals("0 {\"a\":1}", replies.get(1));
        // Indexes 0 and 1 are startApp's connect and login, so 2 and 3 are these calls, whose
        // transaction ids go up by one.
        int loginTid = new JSONObject(stub.received.get(2)).getJSONObject("headers").getInt("transactionId");
        assertEquals(loginTid + 1, new JSONObject(stub.received.get(3)).getJSONObject("headers").getInt("transactionId"));

        // The handler receives only the value of polls, not the whole publish.
        tec.onUpdateVar("polls", record());
        stub.publish("{'polls':{'p1':{'id':'p1'}}}");
        waitFor(() -> replies.size() == 3);
        assertEquals("0 {\"p1\":{\"id\":\"p1\"}}", replies.get(2));

        assertTrue(tec.getVars().has("userAccount"));
        assertEquals("1.0.0", TEC.getMinVersion());
        TEC._appendToLog("one");
        TEC._appendToLog("two");
        // Each log entry is preceded by the line separator, so the stored log begins with one.
        String nl = System.getProperty("line.separator");
        assertEquals(nl + "one" + nl + "two", app.getSharedPreferences("com.tectonic", Context.MODE_PRIVATE).getString("log", ""));

        tec.disconnect();
        assertFalse(tec.isConnected());
        assertEquals(0, tec.getVars().length());
        TEC.api("echo", new JSONObject(), record());
        // After disconnect the call fails at once with -1, with no wait needed.
        assertEquals("-1 SDK not connected", replies.get(3));
    }

    @Test
    public void keepAliveHeartbeatsAndReconnectsSilentLink() throws Exception {
        // Set before startApp because TEC reads these timings from the config at connect.
        stub.heartbeat = 1;
        stub.watchdog = 2;
        startApp();
        waitFor(() -> stub.received.stream().anyMatch(m -> m.contains("\"hb\"")));

        // With the stub silent, heartbeats go unanswered until TEC drops the link; it then
        // reconnects, giving two connects in all.
        stub.silent = true;
        waitFor(() -> !TEC.getInstance().isConnected());
        stub.silent = false;
        waitFor(() -> TEC.getInstance().isConnected());
        assertEquals(2, stub.received.stream().filter(m -> m.contains("\"connect\"")).count());
    }

    @Test
    public void initReportsConnectionState() throws Exception {
        startApp();
        TEC tec = TEC.getInstance();
        tec.init(69, "tablet-1", record());
        // init while already connected gives -1 at once.
        assertEquals("-1 null", replies.get(0));

        tec.disconnect();
        tec.init(69, "x".repeat(65), record());
        assertEquals("-1202 null", replies.get(1));

        // A config whose front end does not answer gives -3; once it answers, the reconnect loop
        // connects.
        TecServiceStub deadFrontEnd = new TecServiceStub(8792).startAll();
        // A second instance on the same front-end port, with no HTTP server, whose start() later
        // brings the front end up.
        TecServiceStub frontEnd = new TecServiceStub(8792);
        try {
            deadFrontEnd.stop();
            TEC.setConfigUrl("http://127.0.0.1:8792/");
            tec.init(69, "tablet-1", record());
            waitFor(() -> replies.contains("-3 null"));
            frontEnd.start();
            waitFor(() -> replies.contains("0 null"));
            tec.disconnect();
        } finally {
            frontEnd.stop();
            deadFrontEnd.stopAll();
        }

        // A config that can't be read is fetched again by the reconnect loop.
        TEC.setConfigUrl("http://127.0.0.1:8790/missing/");
        tec.init(69, "tablet-2", record());
        TEC.setConfigUrl("http://127.0.0.1:8790/");
        waitFor(() -> tec.isConnected());

        stub.silent = true;
        tec.disconnect();
        tec.init(69, "tablet-1", record());
        waitFor(() -> stub.received.stream().anyMatch(m -> m.contains("tablet-1")));
        // A second init while the first connect is still waiting for a reply gives -2.
        tec.init(69, "tablet-1", record());
        assertEquals("-2 null", replies.get(replies.size() - 1));
    }

    @Test
    public void helpersHashAndBuildDeviceIds() throws Exception {
        // sha1Hash returns upper-case hex.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", TECPlugin.sha1Hash("abc"));
        // Each signed byte becomes two upper-case digits: -1 gives FF and -128 gives 80.
        assertEquals("00FF7F80", TECPlugin.bytesToHex(new byte[] {0, -1, 127, -128}));

        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        phone.setSimSerialNumber("89440001"); // its hash is negative
        phone.setDeviceId("356938035643809");
        String first = TECPlugin.getUniqueID(context);
        // Only the device id changes while the SIM serial stays the same, and the unique id still
        // changes.
        phone.setDeviceId("356938035643817");
        assertNotEquals(first, TECPlugin.getUniqueID(context));
    }
}
