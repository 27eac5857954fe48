/*
 * Shows a full-screen ad page in a WebView shared through the plugin's static fields. The page
 * sits under an "Advertisement" label and a countdown that reveals a close button once it passes
 * zero. onCreate reads the "url" and "duration" extras, detaches the shared WebView from any
 * earlier parent, configures it on the Cordova host activity's UI thread, and lays it out below a
 * 64dp header. A Timer ticks each second until the button appears, and links prefixed "exthttp"
 * open in an external viewer.
 */
package it.tectonic.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaInterface;

public class TecVoteAd extends Activity {
	private static String TAG = "TEC_AdView";

	WebView webView;

	TextView closeInText;
	int countDown = 0;

	ImageButton closeBtn;

	Activity activity;

	/**
	 * Set true in onStart and false in onStop or when the close button is pressed, so it reflects
	 * whether the ad screen is showing; being static, it is shared by all instances.
	 */
	static boolean active = false; 

	/**
	 * Called when the activity is to be shown.
	 */
	@Override
	public void onStart()
	{
	  super.onStart();
	  active = true;
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	public void onStop()
	{
	  super.onStop();
	  active = false;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// A missing extra yields 0, which makes the close button appear on the very first tick.
		int duration = intent.getIntExtra("duration", 0);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		// Resources, the label views and the close button are built against the Cordova host
		// activity rather than this one.
		CordovaInterface cordova = TECPlugin._cordova;

	 	Resources activityRes = cordova.getActivity().getResources();
		activity = cordova.getActivity();
		Context context = activity.getApplicationContext();

		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setBackgroundColor(Color.BLACK);

		webView = TECPlugin.tecAdWebView;

		// remove webView from parent
		ViewGroup webParent = (ViewGroup) webView.getParent();
		if (webParent != null) { 
			try{
				webParent.removeView(webView);
			}catch(Error ex){
				Log.d(TAG, "removeView ERROR");
			}
		}

		// config webView
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebSettings webViewSettings = webView.getSettings();
				webView.setBackgroundColor(Color.WHITE);
				webViewSettings.setJavaScriptEnabled(true);
				webViewSettings.setDomStorageEnabled(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					webViewSettings.setMediaPlaybackRequiresUserGesture(false);
				}
				webView.setWebViewClient(new TecAdWebViewClient());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) WebView.setWebContentsDebuggingEnabled(false);
			}
		});

		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The 64dp top margin leaves a row for the label and the countdown or close button; at
		// density 2.0 this is 128px.
		webViewLayoutParams.setMargins(0, (int)(64*density), 0, 0);
		mainLayout.addView(webView, webViewLayoutParams);
		// Goes through refreshView, so the load is posted and may run after onCreate returns.
		refreshView(url);


		TextView adText = new TextView(activity);
		// The id is the current time cut to int; no layout rule here refers to it.
		adText.setId((int) System.currentTimeMillis());
		adText.setText("Advertisement");

		RelativeLayout.LayoutParams adTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		adTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		adTextLayoutParams.setMargins((int)(15 * density), (int)(25 * density), 0, 0);
		mainLayout.addView(adText, adTextLayoutParams);


		closeInText = new TextView(activity);
		closeInText.setId((int) System.currentTimeMillis());
		closeInText.setText("Skip ad in s");

		RelativeLayout.LayoutParams closeInTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeInTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeInTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeInTextLayoutParams.setMargins(0, (int)(25 * density), (int)(15 * density), 0);
		mainLayout.addView(closeInText, closeInTextLayoutParams);

		countDown = duration;
		final Timer timer = new Timer();
		// Runs on the Timer thread, first at once and then every 1000 ms. With duration 3, ticks
		// at 0, 1, 2 and 3 s give 2, 1, 0 and -1; at -1 the button is shown and the timer is
		// cancelled.
		timer.schedule( new TimerTask() {
			@Override
			public void run() {
				countDown--;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeInText.setText("Skip ad in " + countDown + " s");
					}
				});
				if (countDown < 0) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeBtn.setVisibility(View.VISIBLE);
							closeInText.setVisibility(View.INVISIBLE);
						}
					});
		            timer.cancel();
		            timer.purge(); 
		        }
			}
		}, 0, 1000 );

		closeBtn = new ImageButton(cordova.getActivity());
		// Hidden until the countdown drops below zero.
		closeBtn.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams closeBtnLayoutParams = new RelativeLayout.LayoutParams((int)(34 * density), (int)(34 * density));
		closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeBtnLayoutParams.setMargins(0, (int)(15 * density), (int)(15 * density), 0);


		// The icon is looked up by name in the host app's package at runtime, using the themed
		// getDrawable overload on LOLLIPOP and later.
		int resID = activityRes.getIdentifier("ad_close_btn", "drawable", cordova.getActivity().getPackageName());
		Drawable closeIcon;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			closeIcon = activityRes.getDrawable(resID, context.getTheme());
		}else{
			closeIcon = activityRes.getDrawable(resID);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			closeBtn.setBackgroundDrawable(closeIcon);
		} else {
			closeBtn.setBackground(closeIcon);
		}

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				active = false;

				// Replacing the ad page with a blank one ends its content in the shared WebView
				// before this screen closes.
				refreshView("about:blank");
				finish();
			}
		});

		mainLayout.addView(closeBtn, closeBtnLayoutParams);

		setContentView(mainLayout);
	}

	private void refreshView(final String _url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(_url);
			}
		});
	}


	@Override
	public void onBackPressed() {
    	// Back does not close the ad; it opens the home screen and leaves this activity in place.
    	Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
	}

	@Override
	public void onPause() {
		super.onPause();
	} 

	public class TecAdWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("exthttp")) {
				String newUrl = url.replace("exthttp", "http");
				Log.d(TAG, "ext http url - " + newUrl);
	            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
	            startActivity(i);
	            return true;
			}
			return false;
		}
	}

}
