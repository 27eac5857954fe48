/*
 * Full-screen activity that hosts the plugin's shared vote WebView and a close button. The static
 * active flag is true between onStart and onStop, and TECPlugin reads it to avoid a second popup
 * and to allow ads only over this one. It takes the WebView out of any earlier parent, places it
 * under a 64 dp top band, and puts a 34 dp close button at the top right. Closing with the button,
 * or destruction by any route, sends the local "TecPluginVoteWindowClosed" broadcast that
 * TECPlugin uses to record the dismissed poll.
 */
package it.tectonic.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.apache.cordova.CordovaInterface;

public class TecVote extends Activity {
    private static String TAG = "TEC_VoteView";

    static boolean active = false;

    @Override
    public void onStart() {
        super.onStart();
        this.active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.active = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // The close-button flag is read but not used further in this method.
        boolean closeEnabled = intent.getBooleanExtra("CloseEnabled", false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float displayUnits = metrics.density;
        CordovaInterface thisCordova = TECPlugin._cordova;
        Resources activityRes = thisCordova.getActivity().getResources();
        Activity thisActivity = thisCordova.getActivity();
        Context appContext = thisActivity.getApplicationContext();

        RelativeLayout mainLayout = new RelativeLayout(this);
        mainLayout.setBackgroundColor(Color.BLACK);

        // The WebView is shared across popups, so it may still belong to the previous popup's
        // layout. A view can have only one parent, and addView throws if it still has one.
        WebView curVoteView = TECPlugin.getWebView();
        ViewGroup curParent = (ViewGroup) curVoteView.getParent();
        if (curParent != null) {
            try {
                curParent.removeView(curVoteView);
            } catch (Error e) {
                Log.d(TAG, "removeView ERROR");
            }
        }
        RelativeLayout.LayoutParams layoutParameter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Leaves a 64 dp band at the top for the close button, e.g. 128 px at density 2.0.
        layoutParameter.setMargins(0, (int) (64 * displayUnits), 0, 0);

        mainLayout.addView(curVoteView, layoutParameter);

        ImageButton closeBtn = new ImageButton(thisCordova.getActivity());
        RelativeLayout.LayoutParams closeBtnLayoutParams = new RelativeLayout.LayoutParams((int) (34 * displayUnits), (int) (34 * displayUnits));
        closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeBtnLayoutParams.setMargins(0, (int) (15 * displayUnits), (int) (15 * displayUnits), 0);

        // The icon is looked up by name in the host app's resources, since it lives in the app's
        // package and not in a generated R class here.
        int btnIconID = activityRes.getIdentifier("ad_close_btn", "drawable", thisCordova.getActivity().getPackageName());
        Drawable closeIcon;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeIcon = activityRes.getDrawable(btnIconID, appContext.getTheme());
        } else {
            closeIcon = activityRes.getDrawable(btnIconID);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            closeBtn.setBackgroundDrawable(closeIcon);
        else
            closeBtn.setBackground(closeIcon);


        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Broadcast before finishing so TECPlugin records the poll as closed; onDestroy
                // sends the same broadcast again.
                LocalBroadcastManager.getInstance(TECPlugin._context).sendBroadcast(new Intent("TecPluginVoteWindowClosed"));
                finish();
            }
        });
        mainLayout.addView(closeBtn, closeBtnLayoutParams);

        setContentView(mainLayout);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing; with the NO_HISTORY launch
        // flag the popup is then finished anyway.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    @Override
    public void onDestroy() {
        // Covers closes not made through the button, so TECPlugin always clears votePopupOpening
        // and records the closed poll.
        LocalBroadcastManager.getInstance(TECPlugin._context).sendBroadcast(new Intent("TecPluginVoteWindowClosed"));
        super.onDestroy();
    }

}
