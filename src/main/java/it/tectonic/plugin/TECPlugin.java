/*
 * Connects a Cordova app to the TEC service and shows its current poll in a separate TecVote
 * activity. initialize sets the static activity, context and preferences fields, connects or
 * reuses the TEC connection, and builds a WebView that loads the polling page. The page pushes
 * poll state through the "Android" bridge into varsJS, and openVote reads it to decide whether to
 * launch TecVote. The static fields and the shared WebView are how TecVote gets its content. Its
 * close broadcast is handled here to record which poll was dismissed and in which phase.
 */
package it.tectonic.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TECPlugin extends CordovaPlugin {

    private static final String TAG = "TEC_Plugin";

    /**
     * Static so that TecVote, which has no plugin instance, can reach the Cordova interface,
     * context and vote WebView; they are set again on each initialize.
     */
    public static Activity _activity;
    public static Context _context;
    public static CordovaInterface _cordova;
    public static SharedPreferences _sharedPrefs;

    public TEC tec;
    /**
     * Blocks a second launch for 500 ms after openVote starts TecVote, and is cleared early when
     * the popup reports it closed.
     */
    boolean votePopupOpening = false;
    boolean adPopupOpen = false;
    private boolean pollOpen = false;
    private boolean finalResults = false;
    private boolean closeDisabled = false;
    /**
     * Id of the poll chosen by checkIfOpen, or "" when varsJS has no visible poll; openVote does
     * nothing while it is empty.
     */
    private String currentVote = "";

    /**
     * openVote shows a poll only when the JS side has called "show" and the app is in the
     * foreground; onResume, onPause and onDestroy keep inBackground current.
     */
    private static boolean enabled = false;
    private static boolean inBackground = true;
    /**
     * Latest poll state pushed by the page through varsUpdate; getCurrentVote parses it, and
     * TecWebAppInterface.init hands it back once it is set.
     */
    public static String varsJS = "";
    /**
     * Static, so the two local receivers are registered once per process even if the plugin is
     * initialized again.
     */
    private static boolean receiversRegistered = false;
    private static String _androidPollingUrl = "";

    public static WebView tecVoteWebView;
    public static WebView tecAdWebView;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.d(TAG, "TEC Plugin initialize... ");
        this._cordova = cordova;
        this._activity = cordova.getActivity();

        this._context = _activity.getApplicationContext();
        this._sharedPrefs = _context.getSharedPreferences("it.tectonic.TECPlugin", Context.MODE_PRIVATE);

        this.tec = TEC.getInstance(this._context);
        // A non-empty "TecConfigUrl" preference from the Cordova config overrides the TEC config
        // URL before connecting.
        String configUrl = preferences.getString("TecConfigUrl", "");
        if (!configUrl.equals(""))
            TEC.setConfigUrl(configUrl);

        final String uniqueID = getUniqueID(_context);
        if (!tec.isConnected()) {
            // On the first connect the polling URL is read inside the callback, because the page
            // can only be loaded after init has answered.
            tec.init(69, uniqueID, new TEC.ApiResponseHandler() {
                @Override
                public void callback(int error, Object data) {
                    _androidPollingUrl = TEC.getAndroidPollingUrl();
                    if (error == 0) {
                        refreshView();

                        try {
                            JSONObject userAccount = tec.getVars().getJSONObject("userAccount");
                            if (!userAccount.getBoolean("authenticated")) {
                                //Authenticate user
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("source", "web");
                                // Both values are uppercase hex SHA-1 digests of the device id
                                // joined to itself with a different separator, so each is 40
                                // characters.
                                jsonObject.put("license", sha1Hash(uniqueID.concat("a" + uniqueID)));
                                jsonObject.put("signature", sha1Hash(uniqueID.concat("a." + uniqueID)));
                                TEC.api("login", jsonObject, new TEC.ApiResponseHandler() {
                                    @Override
                                    public void callback(int error, Object data) {
                                    }
                                });
                            }
                        } catch (JSONException e) {
                        }

                        getCurrentVote();
                    }
                    Log.d(TAG, " init callback error = " + Integer.toString(error));
                }
            });
        } else {

            // Already connected: the URL is known, so after 500 ms the page is reloaded and
            // openVote runs against the vars already held.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                    openVote();
                }
            }, 500);
        }


        if (receiversRegistered == false) {
            LocalBroadcastManager.getInstance(_context).registerReceiver(rawMessageReceiver, new IntentFilter("TecPluginIntentRawReceive"));
            LocalBroadcastManager.getInstance(_context).registerReceiver(closeVotePopupMessageReceiver, new IntentFilter("TecPluginVoteWindowClosed"));
            receiversRegistered = true;
        }

        // New WebViews are made on each initialize; loadView then sets up the vote view on the UI
        // thread.
        this.tecVoteWebView = new WebView(_context);
        this.tecAdWebView = new WebView(_context);
        this.loadView();

        // Stores a true "firstRun" flag the first time the preference is missing.
        boolean firstRun = _sharedPrefs.getBoolean("firstRun", false);
        if (!firstRun) {
            Log.d(TAG, "firstRun");

            //set the values
            SharedPreferences.Editor editor = _sharedPrefs.edit();
            editor.putBoolean("firstRun", true);
            editor.commit();

        }

    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean pluginReturn = true;
        Log.d(TAG, "action executed - " + action);
        // "show" turns popups on and, when connected, reloads the page and tries openVote after
        // 200 ms; "hide" only turns them off.
        if (action.equals("show")) {
            this.enabled = true;

            if (tec.isConnected()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                        openVote();
                    }
                }, 200);
            }

            // data.getString(0) throws a JSONException when no name argument is given, and it
            // propagates to Cordova.
            String name = data.getString(0);
            String message = "show, " + name;
            callbackContext.success(message);
        } else if (action.equals("hide")) {
            this.enabled = false;
            String name = data.getString(0);
            String message = "hide, " + name;
            callbackContext.success(message);
        } else {
            // Any other action returns false, so Cordova treats it as not handled.
            pluginReturn = false;
        }
        return pluginReturn;
    }

    public static WebView getWebView() {
        return tecVoteWebView;
    }

    /**
     * Runs the script by loading a "javascript:" URL into the vote WebView, on the UI thread as
     * WebView calls require.
     */
    private void execJs(final String js) {
        this._activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TECPlugin.tecVoteWebView.loadUrl("javascript: " + js + ";");
            }

        });
    }

    private void openVote() {

        String closedPollVote = this._sharedPrefs.getString("closedPollVote", "");
        String closedPollResults = this._sharedPrefs.getString("closedPollResults", "");

        // Refreshes currentVote, pollOpen and finalResults from varsJS before the checks below use
        // them.
        this.checkIfOpen();

        if (enabled == false || inBackground == true || currentVote.equals("") || votePopupOpening == true) {
            return;
        }

        // Skips when a vote or ad popup is already up, or when the user already closed this poll
        // in its current phase: closing poll "p1" while voting stores closedPollVote = "p1", yet
        // the popup opens again once "p1" has final results.
        if (TecVote.active || TecVoteAd.active || (pollOpen == true && closedPollVote.equals(currentVote)) || (finalResults == true && closedPollResults.equals(currentVote))) {
            return;
        }

        votePopupOpening = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                votePopupOpening = false;
            }
        }, 500);

        Intent i = new Intent(this.cordova.getActivity().getApplicationContext(), TecVote.class);
        // With FLAG_ACTIVITY_NO_HISTORY the popup finishes once the user leaves it, so it is not
        // kept in the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.putExtra("CloseEnabled", true);
        this.cordova.startActivityForResult(this, i, 0);
    }

    public void loadView() {
        // This runs on the UI thread at once, not when the view is first attached, so the page
        // loaded on connect already has the bridge. The "Android" bridge name must match what the
        // page calls.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebSettings webSettings = tecVoteWebView.getSettings();
                TECPlugin.tecVoteWebView.setBackgroundColor(Color.TRANSPARENT);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);

                TECPlugin.tecVoteWebView.setWebViewClient(new TECPlugin.TecWebViewClient());
                tecVoteWebView.addJavascriptInterface(new TECPlugin.TecWebAppInterface(_context), "Android");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    WebView.setWebContentsDebuggingEnabled(false);
            }
        });
    }

    private void refreshView() {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loads the polling URL saved in the init callback; it is "" until that callback
                // has run.
                tecVoteWebView.loadUrl(_androidPollingUrl);
            }
        });
    }

    private void displayAd(String adUrl, int adDuration) {
        // Same 500 ms guard as votePopupOpening, so repeated "displayad:" requests don't stack ad
        // activities.
        if (adPopupOpen == true)
            return;

        adPopupOpen = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adPopupOpen = false;
            }
        }, 500);
        Log.d(TAG, "displayAd URL - " + adUrl + ", dur - " + adDuration);
        Intent intent = new Intent(this.cordova.getActivity().getApplicationContext(), TecVoteAd.class);
        intent.putExtra("url", adUrl);
        intent.putExtra("duration", adDuration);
        this.cordova.startActivityForResult(this, intent, 0);
    }

    private BroadcastReceiver closeVotePopupMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the "TecPluginVoteWindowClosed" broadcast from TecVote. The current poll id
            // is saved under closedPollResults when results are final, else under closedPollVote,
            // which is what openVote compares against.
            votePopupOpening = false;
            SharedPreferences.Editor editor = _sharedPrefs.edit();
            checkIfOpen();

            if (finalResults == true)
                editor.putString("closedPollResults", getCurrentVoteId());
            else
                editor.putString("closedPollVote", getCurrentVoteId());
            editor.commit();
        }
    };

    private BroadcastReceiver rawMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra("json");
            // Heartbeat messages are dropped, and any other raw message is passed to the page's
            // Tec._onMessageAndroid.
            if (json.indexOf("\"action\":\"hb\"") > 0)
                return;

            // JSONObject.quote turns the JSON into a quoted JS string literal, so quotes inside it
            // can't end the call early.
            execJs("Tec._onMessageAndroid(" + JSONObject.quote(json) + ")");
        }
    };

    public static String getUniqueID(Context _context) {
        final TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the string "null" instead of throwing.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The serial hash is masked to its 32 bits, so a negative hash can't hide the device hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xFFFFFFFFL));
        return deviceUuid.toString();
    }

    /**
     * Hashes the UTF-8 bytes of text and returns the digest as uppercase hex, or null if SHA-1 or
     * UTF-8 is not available.
     */
    public static String sha1Hash(String text) {
        String sha1 = null;
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] result = text.getBytes("UTF-8");
            messageDigest.update(result, 0, result.length);
            sha1 = bytesToHex(messageDigest.digest());


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF keeps a negative byte as 0–255, e.g. byte -1 becomes 255 and gives
            // "FF"; 0x3A gives "3" then "A".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    public class TecWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overrideLoad = true;

            if (url.startsWith("displayad:")) {
                String adUrl = "";
                int adDuration = 0;
                try {
                    String result = URLDecoder.decode(url, "UTF-8");
                    result = result.replace("displayad://", "");
                    JSONObject js = new JSONObject(result);
                    adUrl = js.getString("url");
                    adDuration = js.getInt("duration") / 1000;
                } catch (Exception e) {
                }

                // Ads are shown only over an open vote popup.
                if (!adUrl.equals("") && TecVote.active)
                    displayAd(adUrl, adDuration);
                return overrideLoad;
            }

            // "setdebugon:" turns on WebView remote debugging on KitKat and later, which loadView
            // turns off by default.
            if (url.startsWith("setdebugon:")) {

                TECPlugin._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            WebView.setWebContentsDebuggingEnabled(true);
                    }
                });
                return overrideLoad;
            }

            // Any other URL returns false, so the WebView loads it itself.
            return false;
        }
    }

    /**
     * Methods the page calls as window.Android; they run on the WebView's bridge thread, not the
     * UI thread.
     */
    public class TecWebAppInterface {
        Context mContext;

        public TecWebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String init(String test) {
            // Returns the page's own last pushed vars once there are any, else the vars held by
            // the TEC connection.
            if (!TECPlugin.varsJS.equals(""))
                return TECPlugin.varsJS;

            return tec.getVars().toString();
        }

        @JavascriptInterface
        public void sendRaw(String data) {
            tec.sendRaw(data);
        }

        @JavascriptInterface
        public void varsUpdate(String data) {
            TECPlugin.varsJS = data;
            // Each vars push from the page rechecks whether a poll popup should open.
            openVote();
        }
    }

    /**
     * Returns the poll under "polls" in varsJS whose pollVisible is true, or null when varsJS is
     * empty, unparsable or has none.
     */
    public JSONObject getCurrentVote() {
        String currentPollId = "";
        JSONObject currentPoll = null;

        try {
            JSONObject varsJsonObject = new JSONObject(TECPlugin.varsJS);
            if (varsJsonObject.has("polls")) {
                JSONObject polls = varsJsonObject.getJSONObject("polls");

                // When several polls are visible, the last one in key iteration order is kept.
                for (Iterator<String> iterator = polls.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    if (polls.get(key) instanceof JSONObject) {
                        JSONObject poll = polls.getJSONObject(key);
                        // A poll without a boolean pollVisible throws here, which ends the whole
                        // search and returns null.
                        if (poll.getBoolean("pollVisible"))
                            currentPollId = key;
                    }
                }
                if (currentPollId != "")
                    currentPoll = polls.getJSONObject(currentPollId);
            }

        } catch (JSONException e) {
        }

        return currentPoll;
    }

    public String getCurrentVoteId() {
        String currentVoteId = "";
        try {
            // A null poll or a missing "id" is caught and gives "".
            currentVoteId = getCurrentVote().getString("id");
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return currentVoteId;
    }

    /**
     * Resets and recomputes currentVote, pollOpen, finalResults and closeDisabled, and returns
     * true when the current poll is open or has final results.
     */
    public boolean checkIfOpen() {
        boolean open = false;

        JSONObject currentPoll = getCurrentVote();
        this.currentVote = this.getCurrentVoteId();

        this.pollOpen = false;
        this.finalResults = false;
        this.closeDisabled = false;

        if (!this.currentVote.equals("")) {
            try {
                if (currentPoll.getBoolean("pollOpen")) {
                    this.pollOpen = true;
                }
                // Results are final when published, or when live on a closed poll; live results on
                // an open poll do not count.
                if (currentPoll.getString("resultsStatus").equals("published") || (currentPoll.getString("resultsStatus").equals("live") && !currentPoll.getBoolean("pollOpen"))) {
                    this.finalResults = true;
                }

                // closeDisabled needs a positive adDuration, showAdAfter equal to "results", and
                // final results.
                if (currentPoll.has("adDuration") && currentPoll.getInt("adDuration") > 0 && currentPoll.getString("showAdAfter").equals("results") && this.finalResults == true) {
                    this.closeDisabled = true;
                }

            } catch (JSONException e) {
            }
            if (this.pollOpen == true || this.finalResults == true) {
                open = true;
            }
        }

        return open;
    }

    @Override
    public void onResume(boolean multitasking) {
        // Back in the foreground, a pending poll can open; errors from openVote are swallowed so
        // resume still reaches Cordova.
        inBackground = false;
        try {
            this.openVote();
        } catch (Exception e) {
        }

        super.onResume(multitasking);
    }

    @Override
    public void onPause(boolean multitasking) {
        // Marks the app as in the background so openVote launches nothing until onResume.
        inBackground = true;
        super.onPause(multitasking);
    }

    @Override
    public void onDestroy() {
        inBackground = true;
        super.onDestroy();
    }
}
