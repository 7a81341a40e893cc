/*
 * Loads a VPN profile from a JSON raw resource, starts and binds GalmeLinService, and forwards the
 * Connect and Disconnect buttons to the service's binder. Connect first asks the system for VPN
 * permission through VpnService.prepare. A granted request and a permission already held both end
 * in onActivityResult, which hands the binder this activity and the profile. The VpnCallback
 * methods only rewrite the status and counter views. The binder field is filled by the service
 * connection and read by the click path.
 */
package net.galmelin.galmelin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.ads.stub.AdService;
import com.inddev.gulfvpn.free.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: shows the tunnel state and counters, and connects the profile shipped in
 * res/raw through the bound GalmeLinService.
 */
public class MainActivity extends Activity implements VpnCallback, View.OnClickListener {
    /**
     * Filled once in onCreate before any button can be tapped, so every connect sends the same
     * profile.
     */
    VpnConfig profile = new VpnConfig();
    /**
     * Null until onServiceConnected runs and again after a disconnect. onClick and
     * onActivityResult use it unchecked, so they rely on the bind having completed.
     */
    private GalmeLinService.ServiceBinder binder;
    private TextView status;
    private TextView upload;
    private TextView download;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service's onBind to return its ServiceBinder; any other IBinder
            // would throw ClassCastException here.
            binder = (GalmeLinService.ServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        upload = findViewById(R.id.upload);
        download = findViewById(R.id.download);
        // Both buttons share this listener, and onClick tells them apart by view id.
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.disconnect).setOnClickListener(this);
        // Fills the counters with zero through the same format strings used later, giving the
        // "Upload: 0 bytes" text that ConnectTest expects on a fresh screen.
        onUpload(0);
        onDownload(0);

        // Reads the whole resource and decodes it as UTF-8 JSON. All four keys are required,
        // because getString and getJSONObject throw JSONException when a key is missing.
        try (InputStream in = getResources().openRawResource(R.raw.profile)) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            profile.name = json.getString("name");
            profile.remarks = json.getString("remarks");
            profile.notes = json.getString("notes");
            // The nested object is kept as its serialized text, not as a JSONObject.
            profile.json = json.getJSONObject("json").toString();
        } catch (IOException | JSONException e) {
            // A missing or malformed profile fails creation outright instead of leaving the
            // profile half filled.
            throw new IllegalStateException(e);
        }

        // Started as well as bound, so onStartCommand registers the network receiver.
        Intent service = new Intent(this, GalmeLinService.class);
        startService(service);
        // BIND_AUTO_CREATE; the binder arrives later through the connection callback, not by the
        // end of onCreate.
        bindService(service, connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view) {
        // Disconnect goes straight to the binder with no permission check.
        if (view.getId() == R.id.disconnect) {
            binder.disconnect();
            return;
        }
        // prepare returns null when permission is already held. In that case the result is
        // delivered here by a direct call with RESULT_OK, so both routes reach the binder the same
        // way.
        Intent permission = VpnService.prepare(this);
        if (permission != null)
            startActivityForResult(permission, 0);
        else
            onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored. A cancelled or refused request does nothing, and the user
        // must tap Connect again.
        if (resultCode == RESULT_OK) {
            // The context is set before the connect starts. ConnectTest asserts the binder reports
            // this activity afterwards.
            binder.setContext(this);
            binder.startConnect(profile);
        }
    }

    @Override
    public void onUpload(long up) {
        upload.setText(getString(R.string.upload, up));
    }

    @Override
    public void onDownload(long down) {
        download.setText(getString(R.string.download, down));
    }

    @Override
    public void onConnected() {
        status.setText(R.string.connected);
    }

    @Override
    public void onClosed() {
        status.setText(R.string.disconnected);
    }

    public void loadBannerAd() {
        // ConnectTest expects the banner request to be recorded before the interstitial once a
        // session connects.
        AdService.load("banner");
    }

    public void loadInterstitialAd() {
        AdService.load("interstitial");
    }
}
