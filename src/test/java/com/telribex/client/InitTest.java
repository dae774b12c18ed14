/*
 * Checks that init-time settings take effect: the version string, the log folder and the phone-id
 * log filter on setProfile lines, location setup, the app background timeout and the screenshot
 * TLS flag. awaitLog polls the SDK's debug log file until the given texts appear in order, and
 * readLog reads it once. restoreLogFilter turns the filter back on after each test.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.sensorlocation.LocationControl;
import com.telribex.client.api.TelriBexClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class InitTest extends SdkTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Waits (5 s at most) until the SDK's debug log file in the folder holds the texts in this order. */
    static void awaitLog(File folder, String... texts) throws Exception {
        File file = new File(folder, "app_log_d.txt");
        // Deadline of 5 s; the whole file is reread every 20 ms until all texts are found in
        // order.
        long end = System.currentTimeMillis() + 5000;
        String log = "";
        while (System.currentTimeMillis() < end) {
            log = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            int at = 0;
            for (String text : texts) {
                // Each text is searched from where the previous one starts, and a miss stays -1
                // instead of restarting at 0. Example: for "a","b" in "b a", "a" is found at 2,
                // "b" is not found from 2, and the poll continues.
                at = at < 0 ? -1 : log.indexOf(text, at);
            }
            if (at >= 0) {
                return;
            }
            Thread.sleep(20);
        }
        // On timeout the failure message carries the last log text read.
        fail("no " + java.util.Arrays.toString(texts) + " in " + file + ":\n" + log);
    }

    static String readLog(File folder) throws Exception {
        return new String(Files.readAllBytes(new File(folder, "app_log_d.txt").toPath()), StandardCharsets.UTF_8);
    }

    @After
    public void restoreLogFilter() {
        // Turns the filter back on, since initSettingsTakeEffect turns it off.
        TelriBexClient.setLogFilter(true);
    }

    @Test
    public void initSettingsTakeEffect() throws Exception {
        String version = TelriBexClient.version();
        // The version must have the given prefix and a non-null part after its last comma.
        assertTrue(version, version.startsWith("1.4.1-kp.hmtp_2025090315,") && !version.endsWith(",null"));

        File logs = tmp.newFolder("logs");
        TelriBexClient.setLogFolder(logs.getPath() + "/");
        TelriBexClient.setLogFilter(true);
        TelriBexClient.setProfile(2);
        // An out-of-range profile is still logged, so the log shows -7 after 2.
        TelriBexClient.setProfile(-7);
        awaitLog(logs, "setProfile = 2", "setProfile = -7");
        // With the filter on, "phoneid" appears nowhere in the file, in any letter case.
        assertFalse("a line naming the phone id is filtered", readLog(logs).toLowerCase().contains("phoneid"));
        TelriBexClient.setLogFilter(false);
        TelriBexClient.setProfile(2);
        // With the filter off, a phoneId line follows the -7 line.
        awaitLog(logs, "setProfile = -7", "phoneId = ");

        LocationManager lm = SystemHelper.getLocationManager();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(11.5);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        // With the second flag false, no last known location is kept; with it true, the simulated
        // network fix becomes the last known location.
        TelriBexClient.initLocationConfig(true, false);
        assertNull(LocationControl.getLastKnownLocation());
        TelriBexClient.initLocationConfig(true, true);
        assertEquals(48.1, LocationControl.getLastKnownLocation().getLatitude(), 1e-9);

        // The timeout is stored in prefs in milliseconds: 3 becomes 3 × 60 × 1000 = 180000.
        TelriBexClient.setAppBackgroundTimeout(3);
        assertEquals(180000, SystemHelper.getPrefs().getInt("appIdleTimeout", 0));

        // The flag starts off and follows each enableScreenShotTls call.
        assertFalse(TelriBexClient.isEnableScreenShotTls());
        TelriBexClient.enableScreenShotTls(true);
        assertTrue(TelriBexClient.isEnableScreenShotTls());
        TelriBexClient.enableScreenShotTls(false);
        assertFalse(TelriBexClient.isEnableScreenShotTls());
    }
}
