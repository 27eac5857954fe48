/*
 * The example Cordova app that hosts the plugin: what Cordova's app template does, no more.
 * Its res/xml/config.xml registers TECPlugin as plugin.xml adds it.
 */
package it.tectonic.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate reads config.xml, which sets launchUrl, so loadUrl has to come after it.
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
