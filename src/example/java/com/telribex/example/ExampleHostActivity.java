package com.telribex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.cylara.acsdk.widget.PlayerFragment;
import com.telribex.client.api.TelriBexClient;

import org.json.JSONObject;

/**
 * A host app's part, and no more: init with a callback that prints each call, a bundle from an sdp
 * whose endpoint is this machine, and start. Without a fragment of its own the SDK opens its
 * built-in player screen; with one ("fragment" extra) the stream plays in this activity.
 */
public class ExampleHostActivity extends Activity {

    /**
     * Public so the test can read the recorded calls; true prints each call as well.
     */
    public final CallbackReporter reporter = new CallbackReporter(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        TelriBexClient.init(this, reporter.callback, true);
        TelriBexClient.setAppCallback(reporter.appCallback);
        TelriBexClient.setPlayerType(in.getIntExtra("player", 0));
        System.out.println("SDK version " + TelriBexClient.version());
        try {
            // A missing "address" or "token" extra leaves that key out, since org.json drops a key
            // put with null; "port" defaults to 9000.
            JSONObject endpoint = new JSONObject().put("address", in.getStringExtra("address"))
                    .put("aport", in.getIntExtra("port", 9000));
            // The resulting shape is {"sdk":{"external":{"address":..,"aport":..}},"token":..}.
            JSONObject sdp = new JSONObject().put("sdk", new JSONObject().put("external", endpoint))
                    .put("token", in.getStringExtra("token"));
            Bundle bundle = TelriBexClient.createBundle(in.getStringExtra("user"), sdp);
            PlayerFragment fragment = null;
            if (in.getBooleanExtra("fragment", false)) {
                FrameLayout container = new FrameLayout(this);
                // The fragment transaction needs a container id, and generateViewId gives one that
                // clashes with no resource id.
                container.setId(View.generateViewId());
                setContentView(container);
                fragment = new PlayerFragment();
                // commitNow attaches the fragment at once, so it is in place before bindFragment
                // and start.
                getFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
                TelriBexClient.bindFragment(fragment);
            }
            // With the "fragment" extra off, fragment is still null here.
            TelriBexClient.start(fragment, bundle);
        } catch (Exception e) {
            // onCreate cannot throw checked exceptions, so JSON and SDK failures are wrapped.
            throw new IllegalStateException("bad sdp", e);
        }
    }
}
