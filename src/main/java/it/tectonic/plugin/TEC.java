/*
 * Keeps one process-wide connection to a messaging service over a WebSocket, with all state held
 * in static fields. init validates the device id and stores the ids and callback, then _getWfe
 * downloads a JSON config for the service id, builds a KeepAlive and picks a front-end URL, and
 * _serviceConnect opens the socket and sends a connect message. The server's connect reply stores
 * the published variables, sets _connStatus to 1 and fires the init callback. Later messages pass
 * through _socketData, which broadcasts them locally, answers pending api callbacks by
 * transactionId and hands published variables to listeners. _reconnectLoop re-fetches the config
 * every 8 seconds while the status is -2, and KeepAlive sets that status when the server stays
 * silent.
 */
package it.tectonic.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.callback.HttpConnectCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance shares the same static connection, so the single instance only gives access to
 * the instance methods.
 */
public class TEC {

    private static final String TAG = "TEC_SDK";

    private static TEC ourInstance = new TEC();

    /**
     * Set by getInstance(Context) and used for every local broadcast, so that overload must run
     * before any message arrives.
     */
    private static Context _context;

    /**
     * Holds the "publish" object from the connect reply; updateVariables only broadcasts and does
     * not merge later updates into it.
     */
    private static JSONObject _vars = new JSONObject();
    private static TEC.KeepAlive _keepAlive;
    private static SharedPreferences _sharedPrefs;

    /**
     * Filled from the config in _getWfe and empty until the first config is parsed; each config
     * fetch overwrites the voting and polling URLs given to the setters.
     */
    private static String
            _pollingUrl = "",
            _androidPollingUrl = "",
            _votingUrl = "",
            _faqUrl = "",
            _termsUrl = "",
            _minVersion = "",
            _googlePlayURL = "";

    /**
     * _getWfe appends "cfg-a-<serviceId>.json", so service 12 loads this base followed by
     * "cfg-a-12.json".
     */
    private static String _configUrl = "https://config.sdk-host.example/";
    private static String _wfeUrl = "";
    private static ApiResponseHandler _initCb;
    /**
     * _connStatus is -1 when idle or disconnected, -2 when a reconnect is due, 0 when the socket
     * is open but the connect reply has not come, and 1 when connected.
     */
    private static int
            _connStatus = -1,
            _reconnecting = 0,
            _wsConnecting = 0;

    private static String _userId = "";
    private static int _serviceId = -1;
    private static WebSocket _webSocket;

    /**
     * api pre-increments, so the first call uses transactionId 5001; the connect message sends the
     * current value without incrementing.
     */
    private static int _tid = 5000;
    /**
     * Whole seconds since the epoch, refreshed on every incoming message and by
     * resetTECConnection.
     */
    private static int _lastActivityTime = (int) (System.currentTimeMillis() / 1000L);

    private static HashMap<String, ApiResponseHandler> _cbArray = new HashMap<>();
    /**
     * One listener per variable name; registering a name again replaces the earlier listener.
     */
    private static HashMap<String, ApiResponseHandler> _onVarRegArray = new HashMap<>();

    /**
     * Transaction strings keyed by transactionId, copied into the reply body before the api
     * callback runs.
     */
    private static HashMap<String, String> _cbJsTransaction = new HashMap<>();

    public static TEC getInstance(Context context) {
        _context = context;
        _sharedPrefs =  _context.getSharedPreferences("com.tectonic", Context.MODE_PRIVATE);
        return ourInstance;
    }

    public static TEC getInstance() {
        return ourInstance;
    }

    private TEC() {
    }

    public static void setVotingUrl(String newUrl) {
        _votingUrl = newUrl;
    }

    public static void setPollingUrl(String newUrl) {
        _pollingUrl = newUrl;
    }

    public static void setConfigUrl(String newUrl) {
        _configUrl = newUrl;
    }


    public static String getPollingUrl() {
        return _pollingUrl;
    }

    public static String getAndroidPollingUrl() {
        return _androidPollingUrl;
    }

    public static String getVotingUrl() {
        return _votingUrl;
    }

    public static String getTermsUrl() {
        return _termsUrl;
    }

    public static String getFaqUrl() {
        return _faqUrl;
    }

    public static int getServiceId() {
        return _serviceId;
    }

    public static String getPlayUrl() {
        return _googlePlayURL;
    }

    public static String getMinVersion() {
        return _minVersion;
    }


    public boolean isConnected() {
        return _connStatus == 1;
    }

    /**
     * The status becomes -1, which the reconnect loop ignores, and with _webSocket null the
     * KeepAlive timer sends no heartbeats and never resets.
     */
    public void disconnect() {
        if (_webSocket != null) {
            _webSocket.close();
            _webSocket = null;
        }
        _wsConnecting = 0;
        _connStatus = -1;
        _vars = new JSONObject();
    }

    /**
     * Fetches the config at once instead of waiting for the next loop pass, and starts the loop
     * only when no pass is pending.
     */
    private void forceReconnect() {
        if (_webSocket != null) {
            _webSocket.close();
            _webSocket = null;
        }
        _wsConnecting = 0;
        _connStatus = -1;

        if (_serviceId > 0) {
            Log.d(TAG, "forceReconnect ...connecting again");
            _getWfe(_serviceId);
            if (_reconnecting == 0) {
                _reconnectLoop();
            }
        }

    }

    public void init(int serviceId, String deviceId, final ApiResponseHandler cb) {

        // Seconds since the last message; for example, last activity at 1000 and now 1070 gives 70
        // > 61, so a check runs 10 s later and calls forceReconnect if the lag is then over 70 (80
        // if still silent).
        int lag = (int) (System.currentTimeMillis() / 1000L) - _lastActivityTime;
        if (lag > 61) {
            Log.d(TAG, "time lag = " + lag);
            // new Handler() binds to the calling thread's Looper, so init must be called on a
            // thread that has one.
            Handler longLagHandler = new Handler();
            longLagHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int lag = (int) (System.currentTimeMillis() / 1000L) - _lastActivityTime;
                    Log.d(TAG, "time lag2 = " + lag);
                    if (lag > 70) {
                        Log.d(TAG, "inactive > 70s - reconnect...");
                        forceReconnect();
                    }

                }
            }, 10000);
        }

        // Status 1 reports -1 even though the connection is up; both -1 and -2 fall through to the
        // last branch and start a fresh connection.
        if (_connStatus == 1) {  // CONNECTION OPENED

            Log.d(TAG, "Connection already opened");
            cb.callback(-1, null);

        } else
        if (_connStatus == 0) {   // CONNECTION OPENING

            // Reports -2 at once, then forces a reconnect if the connect reply has still not
            // arrived after 1.5 s.
            cb.callback(-2, null);

            Handler forceReconnectHandler = new Handler();
            forceReconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_connStatus != 1) {
                        if (_serviceId > 0) {
                            Log.d(TAG, "force reconnect...");
                            forceReconnect();
                        }
                    }
                }
            }, 1500);

        } else {  // CONNECTION DOWN - start connecting...

            // Device ids must be 1 to 64 characters long; anything else is rejected with -1202
            // before any state changes.
            if (deviceId.length() >= 1 && deviceId.length() <= 64) {

                _serviceId = serviceId;
                _userId = deviceId;
                _initCb = cb;

                _getWfe(_serviceId);
                // _reconnectLoop returns at once when a pass is already scheduled, so repeated
                // init calls do not stack loops.
                _reconnectLoop();

            } else {

                Log.d(TAG, "Incorrect deviceId");
                cb.callback(-1202, null); // 1202 error == Return this error in init callback

            }


        }
    }

    /**
     * Status -2 makes the next loop pass re-fetch the config, and refreshing _lastActivityTime
     * keeps init's lag check from firing straight away.
     */
    public static void resetTECConnection() {

        if (_webSocket != null && _webSocket.isOpen()) {
            _webSocket.close();
        }
        _webSocket = null;
        _lastActivityTime = (int) (System.currentTimeMillis() / 1000L);
        _connStatus = -2;
        _wsConnecting = 0;

    }

    /**
     * Wraps data in a header envelope; for example, api "vote" with {"a":1} and _tid 5000 sends
     * {"headers":{"transactionId":"5001","action":"vote"},"body":{"a":1}}.
     */
    public static void api(String api, JSONObject data, final ApiResponseHandler cb) {

        if (_connStatus != 1) {  // =1 means "connection open"
            Log.d(TAG, "API method called, but SDK not connected");
            cb.callback(-1, "SDK not connected");
        } else {
            try {

                String msgData = data.toString();
                // tid = incremental
                String tid = Integer.toString(++_tid);

                String callData = "{\"headers\":{\"transactionId\":\"" + tid + "\",\"action\":\"" + api + "\"},\"body\":" + msgData + "}";

                // Put call back in list
                _cbArray.put(tid, cb);
                // A "transaction" value in the request is remembered so it can be put back into
                // the reply body.
                if(data.has("transaction")) {
                    String transaction = data.getString("transaction");
                    _cbJsTransaction.put(tid, transaction);
                }
                _webSocket.send(callData);

            } catch (Exception e) {
                Log.d(TAG, "API ERROR = " + e);
                cb.callback(-1, "SDK not connected");
            }
        }
    }

    public void onUpdateVar(String varName, final ApiResponseHandler cb) {
        // Put call back in list
        _onVarRegArray.put(varName, cb);
    }

    /**
     * Sends the text as given, with no envelope and no callback tracking.
     */
    public void sendRaw(String msg) {
        _webSocket.send(msg);
    }

    /**
     * Returns the live object, not a copy.
     */
    public JSONObject getVars() {
        return _vars;
    }

    // if not connected, try re-connect
    private static void _reconnectLoop() {
        // RECONNECT LOOP
        if (_reconnecting != 1) {
            // The flag is cleared just before the Runnable calls this method again, so the loop
            // re-posts itself every 8 s from then on.
            _reconnecting = 1;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Only -2 triggers work; in other states the pass just reschedules.
                    if (_connStatus == -2) {
                        Log.d(TAG, "reconnecting...");

                        if (_webSocket != null) {
                            _webSocket.close();
                            _webSocket = null;
                            _wsConnecting = 0;
                        }

                        // The old KeepAlive is stopped so its timer does not keep running beside
                        // the one _getWfe creates.
                        if (_keepAlive != null) {
                            _keepAlive.stopTimers();
                            _keepAlive = null;
                        }

                        _getWfe(_serviceId);
                    }

                    _reconnecting = 0;
                    _reconnectLoop();

                }
            }, 8000);
        }
    }

    private static void _serviceConnect() {
        // _wsConnecting blocks a second concurrent socket attempt. It is cleared when the attempt
        // fails, on close/end, by disconnect() and forceReconnect(), and when the loop discards a
        // socket.
        if (!(_wsConnecting == 1)) {
            _wsConnecting = 1;
            Log.d(TAG, "WS connecting on thread ID = " + android.os.Process.myTid());
            // Opens the socket to the front-end chosen by _getWfe, passing "wss" as the protocol
            // argument.
            AsyncHttpClient.getDefaultInstance().websocket(_wfeUrl, "wss", new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, WebSocket webSocket) {
                    if (ex != null) {
                        // A failed open reports -3 to the init callback and sets -2 so the loop
                        // retries.
                        _initCb.callback(-3, null);
                        Log.d(TAG, "ERROR ws onCompleted = " + ex);
                        _connStatus = -2;
                        _wsConnecting = 0;
                        return;
                    }
                    Log.d(TAG, "ws connected");

                    _webSocket = webSocket;  // hold on to webSocket reference for sending
                    // Status 0 means the socket is open but the server has not answered the
                    // connect message; init calls in this state get -2.
                    _connStatus = 0;

                    // The string callback is set before the connect message is sent, so the reply
                    // cannot arrive unhandled.
                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                        public void onStringAvailable(String s) {
                            _socketData(s);
                        }
                    });
                    // send init
                    String msg = "{\"headers\":{\"transactionId\":\"" + _tid +
                            "\", \"action\": \"connect\"},\"body\":{\"serviceId\":\"" + _serviceId + "\", \"deviceId\":\"" + _userId + "\", \"source\":\"google\"}}";
                    // The connect body carries serviceId and deviceId as JSON strings and reuses
                    // the current _tid.
                    webSocket.send(msg);

                    // Close and end both set -2, handing recovery to the reconnect loop.
                    webSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            Log.d(TAG, "ERROR setClosedCallback = " + ex);
                            disconnectedEvent();
                            _connStatus = -2;
                            _wsConnecting = 0;
                        }
                    });
                    webSocket.setEndCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            Log.d(TAG, "ERROR setEndCallback = " + ex);
                            disconnectedEvent();
                            _connStatus = -2;
                            _wsConnecting = 0;
                        }
                    });

                }
            });
        }
    }

    private static void _socketData(String s) {

        // Any incoming message counts as activity and resets both KeepAlive counters.
        _lastActivityTime = (int) (System.currentTimeMillis() / 1000L);
        _keepAlive.ping();

        try {

            JSONObject jsData = new JSONObject(s);
            String action;
            try {

                // Messages with no headers.action are logged and dropped.
                action = jsData.getJSONObject("headers").getString("action");

            } catch (JSONException e) {
                Log.d(TAG, "res error - no action");
                return;
            }

            // Every message except the connect reply is broadcast as raw JSON.
            if (!action.equals("connect")) {    // dont broadcast msg if action == "connect"

                Intent intent = new Intent("TecPluginIntentRawReceive");
                intent.putExtra("json", s);
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

            }

            if (action.equals("connect")) {

                try {
                    // If the reply has no "publish" object, the status stays 0 and the init
                    // callback is never called.
                    _vars = jsData.getJSONObject("publish");
                    _connStatus = 1;
                    _initCb.callback(0, null);

                    Log.d(TAG, "init connected");

                } catch (JSONException e) {
                    Log.d(TAG, "init error");
                }

            }
            else if (action.equals("publish")) {

                try {
                    // Bad publish payloads are ignored.
                    updateVariables(jsData.getJSONObject("publish"));
                } catch (JSONException e) {

                }

            }
            // API call back function
            else {

                try {
                    // Any other action is treated as a reply, matched to its api callback by
                    // transactionId.
                    String tid = jsData.getJSONObject("headers").getString("transactionId");
                    JSONObject body = jsData.getJSONObject("body");

                    // Match with callback
                    if(_cbArray.containsKey(tid)) {
                        // Check if there is a corresponding transaction stored
                        if(_cbJsTransaction.containsKey(tid) && !body.has("transaction")) {
                            body.put("transaction", _cbJsTransaction.get(tid));
                            _cbJsTransaction.remove(tid);
                        }
                        // The callback runs once and is then removed, so a repeated reply for the
                        // same id finds nothing.
                        _cbArray.get(tid).callback(0, body);
                        _cbArray.remove(tid);
                    }

                    // A reply may also carry published variables, which go through the same path
                    // as a publish message.
                    if(jsData.has("publish")) {
                        // Also update variables
                        updateVariables(jsData.getJSONObject("publish"));
                    }

                } catch (Exception e) {
                    Log.d(TAG, "res error - tid/data" + e);
                }

            }

        } catch (JSONException e) {
            Log.d(TAG, "JSON error: " + s);
        }
    }

    /**
     * For each key it broadcasts the name and the value as text, so nested objects arrive as JSON
     * strings, then passes the raw value object to any listener for that name.
     */
    private static void updateVariables(JSONObject messageBody) {
        try {

            Iterator<String> keys;
            String varName;

            keys = messageBody.keys();

            while (keys.hasNext()) {
                varName = keys.next();
                Object varValue = messageBody.get(varName);

                Intent intent = new Intent("TecPluginIntentVarUpdate");
                intent.putExtra("varName", varName);
                intent.putExtra("value", varValue.toString());
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

                if (_onVarRegArray.containsKey(varName)) {
                    _onVarRegArray.get(varName).callback(0, varValue);
                }
            }

        } catch (JSONException e) {}
    }

    /**
     * Any failure while fetching or parsing sets -2, so the reconnect loop tries again on its next
     * pass.
     */
    private static void _getWfe(int sid) {

        try {

            String url = _configUrl + "cfg-a-" + sid + ".json";
            AsyncHttpClient.getDefaultInstance().execute(url, new HttpConnectCallback() {
                // Each fetch has its own buffer, filled chunk by chunk and parsed only when the
                // response ends.
                String res = "";
                @Override
                public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
                    try {

                        response.setDataCallback(new DataCallback() {
                            @Override
                            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                                res += bb.readString();
                            }
                        });

                        response.setEndCallback(new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {

                                Log.d(TAG, "data = " + res);

                                try {

                                    JSONObject json = new JSONObject(res);

                                    // Replacing the KeepAlive leaves at most one timer, which
                                    // holds the last fetch's values.
                                    if (_keepAlive != null) {
                                        _keepAlive.stopTimers();
                                        _keepAlive = null;
                                    }

                                    // Both values count in seconds, as ticks of the KeepAlive's 1
                                    // s timer; a missing key throws and sets -2.
                                    _keepAlive = new KeepAlive(json.getInt("heartbeat"), json.getInt("watchdog"));

                                    JSONArray wfes = json.getJSONArray("wfe");
                                    int noOfWfes = wfes.length();
                                    // One front-end URL is chosen at random from the config list,
                                    // uniformly. For example, with 3 entries, Math.random()*3
                                    // floors to 0, 1 or 2. An empty list throws JSONException,
                                    // which sets the state to -2 for the next reconnect pass.
                                    int randWfeId = (int) Math.floor(Math.random() * noOfWfes);

                                    String wfe = wfes.getString(randWfeId);

                                    // All these keys are required; one missing throws before
                                    // _wfeUrl is set or any socket is opened.
                                    _votingUrl = json.getString("votingWebviewURL");
                                    _pollingUrl = json.getString("pollingWebviewURL");
                                    _androidPollingUrl = json.getString("androidPollingWebviewURL");
                                    _termsUrl = json.getString("termsURL");
                                    _faqUrl = json.getString("faqsURL");
                                    _minVersion = json.getString("androidVersion");
                                    _googlePlayURL = json.getString("googlePlayURL");
                                    _wfeUrl = wfe;

                                    // now try and initial connection
                                    _serviceConnect();

                                } catch (JSONException e) {
                                    _connStatus = -2;
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any exception while attaching the response callbacks also leaves the
                        // status at -2.
                        Log.d(TAG, "_getWfe onConnectCompleted error - " + e);
                        _connStatus = -2;

                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "config error " + e);
            _connStatus = -2;
        }

    }

    /**
     * Appends a line to the stored "log" preference and needs getInstance(Context) to have set
     * _sharedPrefs first.
     */
    public static void _appendToLog(String toAppend) {
        _sharedPrefs.edit()
                .putString("log", _sharedPrefs.getString("log", "") + System.getProperty("line.separator") + toAppend)
                .apply();
    }

    private static void disconnectedEvent() {
        Log.d(TAG, "disconnectedEvent");
    }

    // WS callback handler
    public interface ApiResponseHandler {
        /**
         * Error codes seen here are 0 for success, -1 for not connected or already connected, -2
         * for connecting, -3 for a failed socket and -1202 for a bad device id; data is the reply
         * body, a variable value, a message or null.
         */
        void callback(int error, Object data);
    }

    // Sends heartbeats and resets the connection when the server stays silent too long
    private static class KeepAlive {

        /**
         * The initial values come from the config; the two counters count down from them once a
         * second.
         */
        private int initialHeartBeatValue,
                initialWatchDogValue,
                heartBeatTimer,
                watchDogTimer;

        private Timer timer;

        public void stopTimers() {
            this.timer.cancel();
            this.timer.purge();
        }

        public KeepAlive(int initialHeartBeatValue, int initialWatchDogValue) {
            this.initialHeartBeatValue = initialHeartBeatValue;
            this.initialWatchDogValue = initialWatchDogValue;

            this.heartBeatTimer = initialHeartBeatValue;
            this.watchDogTimer = initialWatchDogValue;


            this.timer = new Timer();
            // The first tick runs at once and then every 1000 ms on the Timer's own thread, which
            // reads and changes the shared static state.
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    decrementTimers();
                }
            }, 0, 1000);

        }

        /**
         * Called for every incoming message, so any server traffic postpones both the heartbeat
         * and the watchdog.
         */
        public void ping() {
            this.heartBeatTimer = initialHeartBeatValue;
            this.watchDogTimer = initialWatchDogValue;
        }

        /**
         * With heartbeat 20 and watchdog 60, twenty silent seconds send "hb" and restart the
         * heartbeat count, and sixty reset the connection; "hb" only goes out at status 1, since
         * api reports -1 otherwise.
         */
        private void decrementTimers() {
            this.heartBeatTimer--;
            this.watchDogTimer--;
            if (_webSocket != null) {
                if (this.heartBeatTimer <= 0) {
                    api("hb", new JSONObject(), new ApiResponseHandler() {
                        @Override
                        public void callback(int error, Object data) {

                        }
                    });
                    this.heartBeatTimer = this.initialHeartBeatValue;
                }

                if (this.watchDogTimer <= 0) {
                    Log.d(TAG, "KeepAlive resetTECConnection - heartBeatTimer=" + this.heartBeatTimer + ", watchDogTimer=" + this.watchDogTimer);
                    // The reset nulls _webSocket, so later ticks do nothing until the reconnect
                    // loop replaces this KeepAlive.
                    resetTECConnection();
                }
            }
        }
    }

}
