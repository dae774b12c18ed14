/*
 * Checks that status code 11 messages from the cloud, passed in through Engine.status as the
 * engine would, turn device sensors and location on and off. Each message is JSON made by
 * String.format from SENSOR or LOCATION. The tests then look at the shadow managers' listener
 * lists and at the SDK's log lines for what reached the engine. The last test denies location and
 * expects the app to get onPermissionDenied. The @After stops the log, resets the location config
 * and clears the network operator, so later tests don't inherit this state.
 */
package com.cylara.acsdk.sensorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.Engine;
import com.cylara.acsdk.widget.PermissionActivity;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelephonyManager;

public class SensorLocationTest extends SdkTestBase {

    /**
     * %s becomes REGISTER or UNREGISTER. sensorType 4 is Sensor.TYPE_GYROSCOPE, which matches the
     * gyroscope added in the test.
     */
    private static final String SENSOR = "{\"action\":\"android.intent.action.DYNAMIC_SENSOR_%s\",\"sensorType\":4,\"accuracy\":20000}";
    private static final String LOCATION = "{\"action\":\"android.intent.action.LOCATION_EVENT\",\"event\":\"%s\"}";

    @After
    public void tearDownLog() {
        Engine.stopLog();
        TelriBexClient.initLocationConfig(false, true);
        shadowOf(SystemHelper.getTelephonyManager()).setNetworkOperator("");
    }

    @Test
    public void cloudRegistersASensorAndItsEventsReachTheEngineAtTheAskedRate() throws Exception {
        ShadowSensorManager sensors = shadowOf(SystemHelper.getSensorManager());
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyro);
        Engine.recordLog();
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");

        Engine.status(11, String.format(SENSOR, "REGISTER"));
        settle();
        // Registering is expected to add exactly one listener to the sensor manager.
        assertEquals(1, sensors.getListeners().size());
        // Sensor timestamps are in nanoseconds, so the three events below fall at t, 1 ms later
        // and 30 ms after t.
        long t = 1_000_000_000_000L;
        for (long at : new long[]{t, t + 1_000_000, t + 30_000_000}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[]{1f, 2f, 3f})
                    .setTimestamp(at).build());
        }
        // Each event has 3 values. Only two of the three are expected to reach the engine at the
        // rate asked by accuracy 20000.
        assertEquals(2, Engine.count("sensor type 4 values 3"));

        Engine.status(11, String.format(SENSOR, "UNREGISTER"));
        settle();
        assertTrue(sensors.getListeners().isEmpty());

        // The fastest rate (accuracy 0) is unregistered like any other.
        Engine.status(11, String.format(SENSOR, "REGISTER").replace("20000", "0"));
        // Unregisters right after a register at accuracy 0, checking that this rate also leaves no
        // listener behind.
        Engine.status(11, String.format(SENSOR, "UNREGISTER"));
        settle();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void cloudOpensLocationAndFixesReachTheEngine() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf(SystemHelper.getLocationManager());
        // A registered cell in the cell info list, while the legacy cell location is null.
        ShadowTelephonyManager phone = shadowOf(SystemHelper.getTelephonyManager());
        phone.setNetworkOperator("26201");
        phone.setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(7).setCi(1234).build()).build()));
        Engine.recordLog();
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");

        Engine.status(11, String.format(LOCATION, "open"));
        settle();
        // Opening location is expected to register the SDK's AcsInputEx as a location listener.
        assertTrue(locations.getLocationUpdateListeners().stream().anyMatch(l -> l instanceof AcsInputEx));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        locations.simulateLocation(fix);
        // A single fix is expected to produce two log lines, for sensor types 100 and 101, each
        // with 6 values.
        assertTrue(Engine.logged("sensor type 100 values 6"));
        assertTrue(Engine.logged("sensor type 101 values 6"));

        Engine.status(11, String.format(LOCATION, "close"));
        settle();
        // Closing location must take every AcsInputEx off the listener list again.
        assertTrue(locations.getLocationUpdateListeners().stream().noneMatch(l -> l instanceof AcsInputEx));
    }

    @Test
    public void deniedLocationIsReportedToTheApp() throws Exception {
        // Only the first argument differs from the (false, true) that tearDown restores.
        TelriBexClient.initLocationConfig(true, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelriBexClient.start(null, bundle(9000));
        waitFor("onStreamStarted");
        // Removes the activity launched by start, so the next started activity is the permission
        // request.
        shadowOf(app).getNextStartedActivity();

        Engine.status(11, String.format(LOCATION, "open"));
        settle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        String[] asked = ask.getStringArrayExtra("permission");
        // Two DENIED results, matching the two location permissions denied above.
        activity.onRequestPermissionsResult(0x40, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the denial the permission screen is expected to finish, and onPermissionDenied is
        // expected to name the fine location permission.
        assertTrue(activity.isFinishing());
        assertTrue(waitFor("onPermissionDenied").contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
