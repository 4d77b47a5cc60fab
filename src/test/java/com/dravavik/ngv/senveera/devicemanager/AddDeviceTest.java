/*
 * Drives the add-device flow, with Robolectric's shadows faking the phone's GPS, Wi-Fi scans and
 * connection, and checks what reaches the new device through standins.Gateway's "newDevice" state.
 * The start screen gates on GPS and turns Wi-Fi on, and the kind screen opens a search filtered by
 * a tag. A tap on a found network joins it, and only a completed join onto that network opens the
 * control screen, whose key taps and Add button write to the device. The private helpers at the
 * end set the shadows: scan and connect fake what the phone sees, and joined also reports the
 * supplicant reaching COMPLETED and lets the screen's 1.5 s wait run out.
 */
package com.dravavik.ngv.senveera.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dravavik.ngv.senveera.AppTest;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 18: add a new device, from the GPS gate to the new device's config, against the device stand-in. */
public class AddDeviceTest extends AppTest {
    /**
     * Its TKNGVG2 prefix puts it in the tag 0 list, as eachKindListsOnlyItsNetworks shows for
     * TKNGVG2-02.
     */
    static final String DEVICE = "TKNGVG2-5A1C";

    @Test
    public void addsANewDevice() {
        // With GPS off, Next only shows the toast and starts no screen; the same button moves on
        // once the provider is on.
        gps(false);
        actStartAddDevice start = Robolectric.buildActivity(actStartAddDevice.class).setup().get();
        start.btnnext_onclick(null);
        assertEquals("Enable GPS", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        gps(true);
        start.btnnext_onclick(null);
        actAddDevice kinds = next(start, actAddDevice.class);

        // Of the three networks only DEVICE belongs to the kind behind tag "0": HomeNet has no
        // device prefix and TKNGVSS is tag 1's kind, so the search lists one name.
        scan("HomeNet", DEVICE, "TKNGVSS-0001");
        kinds.getWindow().getDecorView().findViewWithTag("0").performClick();
        actDeviceSearch search = next(kinds, actDeviceSearch.class);
        GridView found = search.findViewById(R.id.gridDevice);
        assertEquals(Arrays.asList(DEVICE), labels(found));
        tap(found, 0);
        // The tap has saved and enabled a network for DEVICE; Android keeps an SSID in quotes,
        // hence the escaped quotes around the name.
        assertEquals("\"" + DEVICE + "\"", wifi().getWifiConfiguration(wifi().getLastEnabledNetwork().first).SSID);
        // The control screen opens only after the supplicant reports COMPLETED on this network,
        // and the search screen closes itself.
        joined(DEVICE);
        actDeviceControl control = next(search, actDeviceControl.class);
        assertTrue(search.isFinishing());

        GridView keys = control.findViewById(R.id.gridcontrolDevice);
        waitFor(() -> keys.getAdapter() != null);
        assertEquals(DEVICE, control.txtpackname.getText().toString());
        assertEquals(Arrays.asList("Key 1", "Key 2"), labels(keys));
        // Tapping the second key switches it to 1 on the device, while the first key stays 0, so a
        // tap changes only its own key.
        tap(keys, 1);
        waitFor(() -> "1".equals(key(1)));
        assertEquals("0", key(0));

        control.btnSSIDList_click(null);
        actSelectSSID pick = next(control, actSelectSSID.class);
        tap(pick.findViewById(R.id.gridSSID), 0);
        assertTrue(pick.isFinishing());
        // The picker finished with RESULT_CANCELED and no data, yet the SSID field reads HomeNet,
        // the first scanned network, so the choice does not depend on the result's data.
        shadowOf(control).receiveResult(pick.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("HomeNet", control.txtSSID.getText().toString());

        control.chkConnectAP.setChecked(true);
        control.txtpassword.setText("homepass1");
        control.BtnAdd_onclick(null);
        // Add works in the background; the screen finishes once the device has taken the config,
        // whose fields arrive as strings, the checkbox included as "true".
        waitFor(control::isFinishing);
        assertEquals("Config Successfully!", ShadowToast.getTextOfLatestToast());
        JsonObject config = newDevice().getAsJsonObject("config");
        assertEquals("HomeNet", config.get("ssid").getAsString());
        assertEquals("homepass1", config.get("password").getAsString());
        assertEquals("true", config.get("IsConnectToAP").getAsString());
    }

    @Test
    public void gpsGateOpensKindsOnlyWithGpsOn() {
        gps(true);
        // With GPS already on, the start screen goes straight to the kinds and finishes, and a
        // disabled Wi-Fi ends up enabled.
        wifi().setWifiState(WifiManager.WIFI_STATE_DISABLED);
        actStartAddDevice skipped = Robolectric.buildActivity(actStartAddDevice.class).setup().get();
        next(skipped, actAddDevice.class);
        assertTrue(skipped.isFinishing());
        assertEquals(WifiManager.WIFI_STATE_ENABLED, wm().getWifiState());

        gps(false);
        actStartAddDevice start = Robolectric.buildActivity(actStartAddDevice.class).setup().get();
        start.btngps_onclick(null);
        Intent settings = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Both results are RESULT_CANCELED, so what decides is the GPS provider's state when the
        // result comes back: off keeps the screen open, on moves to the kinds.
        shadowOf(start).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());
        gps(true);
        shadowOf(start).receiveResult(settings, Activity.RESULT_CANCELED, null);
        next(start, actAddDevice.class);
        assertTrue(start.isFinishing());
    }

    @Test
    public void eachKindListsOnlyItsNetworks() {
        List<String> all = Arrays.asList("TKNGVG1-01", "TKNGVG2-02", "TKNGVG3-03", "TKNGVG4-04", "TKNGVKO-05",
                "TKNGVPA-06", "TKNGVSE-07", "TKNGVSS-08", "TKNGVTE-09", "TKNGVIR-10");
        List<String> scanned = new ArrayList<>(all);
        scanned.addAll(Arrays.asList("HomeNet", "TKNGVXX-11", "TKNGVSS"));
        scan(scanned.toArray(new String[0]));
        // Expected per tag: 0 the first seven prefixes, 1 TKNGVSS, 2 TKNGVTE, 3 TKNGVIR, 4 all
        // ten. HomeNet, the unknown TKNGVXX prefix and a bare TKNGVSS with nothing after it appear
        // under no tag, and the scanned order is kept.
        List<List<String>> kinds = Arrays.asList(all.subList(0, 7), all.subList(7, 8), all.subList(8, 9),
                all.subList(9, 10), all);
        for (int tag = 0; tag < kinds.size(); tag++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), actDeviceSearch.class).putExtra("tag", tag);
            actDeviceSearch search = Robolectric.buildActivity(actDeviceSearch.class, intent).setup().get();
            // Runs any main-thread work still queued after setup before the list is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("tag " + tag, kinds.get(tag), labels(search.findViewById(R.id.gridDevice)));
        }
    }

    @Test
    public void controlOpensOnlyOnTheDevicesNetwork() {
        scan(DEVICE);
        connect(DEVICE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actDeviceSearch.class).putExtra("tag", 4);
        actDeviceSearch onIt = Robolectric.buildActivity(actDeviceSearch.class, intent).setup().get();
        tap(onIt.findViewById(R.id.gridDevice), 0);
        // Already connected to DEVICE, the tap adds no network configuration, and the join report
        // alone opens the control screen.
        assertTrue(wm().getConfiguredNetworks().isEmpty());
        joined(DEVICE);
        next(onIt, actDeviceControl.class);

        connect("HomeNet");
        actDeviceSearch search = Robolectric.buildActivity(actDeviceSearch.class, intent).setup().get();
        tap(search.findViewById(R.id.gridDevice), 0);
        // From HomeNet the tap configures one network, but a completed join that still reports
        // HomeNet opens nothing.
        assertEquals(1, wm().getConfiguredNetworks().size());
        joined("HomeNet");
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /** Already on the device's network, no supplicant change comes: the screen opens anyway; a scan that reorders the
     * list between the tap and the join still opens it for the network tapped. */
    @Test
    public void controlOpensWhenAlreadyJoinedOrAfterARescan() {
        scan(DEVICE);
        connect(DEVICE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actDeviceSearch.class).putExtra("tag", 4);
        actDeviceSearch onIt = Robolectric.buildActivity(actDeviceSearch.class, intent).setup().get();
        tap(onIt.findViewById(R.id.gridDevice), 0);
        // No supplicant broadcast is sent here: letting 1.5 s pass while already on DEVICE is
        // enough to open the control screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        next(onIt, actDeviceControl.class);

        connect("HomeNet");
        actDeviceSearch search = Robolectric.buildActivity(actDeviceSearch.class, intent).setup().get();
        tap(search.findViewById(R.id.gridDevice), 0);
        // The rescan puts TKNGVG1-0001 first, so position 0 no longer holds DEVICE; the join of
        // DEVICE must still open the control screen for the network that was tapped.
        scan("TKNGVG1-0001", DEVICE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        joined(DEVICE);
        next(search, actDeviceControl.class);
    }

    /** One state receiver however many taps, and none left once the search and network screens close. */
    @Test
    public void searchAndNetworkScreensLeaveNoReceivers() {
        scan(DEVICE);
        connect("HomeNet");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actDeviceSearch.class).putExtra("tag", 4);
        ActivityController<actDeviceSearch> search = Robolectric.buildActivity(actDeviceSearch.class, intent).setup();
        tap(search.get().findViewById(R.id.gridDevice), 0);
        tap(search.get().findViewById(R.id.gridDevice), 0);
        // Two taps leave one supplicant receiver registered, not two.
        assertEquals(1, receivers(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        search.destroy();
        // The network list screen is built and destroyed on its own; once it and the search screen
        // are gone, neither Wi-Fi action has any receiver.
        Robolectric.buildActivity(actSelectSSID.class).setup().destroy();
        assertEquals(0, receivers(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) + receivers(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** Out of local mode a key tap sends nothing, so no spinner is left; a device that refuses the login says so. */
    @Test
    public void controlLeavesNoSpinnerAndSaysWhenTheDeviceRefuses() {
        // Built with no intent; the key grid gets its adapter only some time after setup, hence
        // the wait.
        actDeviceControl control = Robolectric.buildActivity(actDeviceControl.class).setup().get();
        GridView keys = control.findViewById(R.id.gridcontrolDevice);
        waitFor(() -> keys.getAdapter() != null);
        // Out of local mode the key tap sends nothing, and the static spinner dialog must not be
        // left showing.
        program.IsLocal = false;
        tap(keys, 0);
        assertFalse(actDeviceControl.dialog.isShowing());

        // JsonObject.add replaces the device's logins with an empty array, so a freshly opened
        // control screen is refused at login and must end with the failure toast and no spinner.
        newDevice().add("logins", new JsonArray());
        Robolectric.buildActivity(actDeviceControl.class).setup();
        waitForToast("دسترسی امکان پذیر نیست");
        assertFalse(actDeviceControl.dialog.isShowing());
    }

    @Test
    public void addChecksItsFieldsBeforeSending() {
        actDeviceControl control = Robolectric.buildActivity(actDeviceControl.class).setup().get();
        waitFor(() -> actDeviceControl.gridView.getAdapter() != null);
        control.chkConnectAP.setChecked(true);
        control.chkIsMaster.setChecked(true);
        String[][] cases = {
                {"Home", "homepass1", "", "", "Set SSID"},
                {"HomeNet", "homepas", "", "", "Set password"},
                {"HomeNet", "homepass1", "", "", null},
                {"", "", "Spot", "spotpass1", "Set SSID of hotsot"},
                {"", "", "SpotNet", "spotpas", "Set password of hot spot"},
                {"", "", "SpotNet", "spotpass1", null},
        };
        for (String[] c : cases) {
            // Once a case has an empty SSID, the AP box is unchecked and stays so, moving the
            // later cases onto the hotspot fields.
            if (c[0].isEmpty())
                control.chkConnectAP.setChecked(false);
            control.txtSSID.setText(c[0]);
            control.txtpassword.setText(c[1]);
            control.txthotspot.setText(c[2]);
            control.txthotspotpassword.setText(c[3]);
            // Clearing toasts and setting config to JsonNull lets each case see only its own
            // outcome: a toast for a rejected field, or a config object that the device got from
            // this click.
            ShadowToast.reset();
            newDevice().add("config", null);
            control.BtnAdd_onclick(null);
            // A rejected case shows its toast at once from the click, before anything is sent: a
            // 4-letter SSID or a 7-letter password fails for Wi-Fi, and the same lengths fail for
            // the hotspot.
            if (c[4] != null) {
                assertEquals(c[4], ShadowToast.getTextOfLatestToast());
                continue;
            }
            waitFor(() -> newDevice().get("config").isJsonObject());
            JsonObject config = newDevice().getAsJsonObject("config");
            // IsConnectToAP follows the checkbox, "true" for the Wi-Fi case and "false" for the
            // hotspot case, while IsMaster is "true" in both.
            assertEquals(control.chkConnectAP.isChecked() + "", config.get("IsConnectToAP").getAsString());
            assertEquals("true", config.get("IsMaster").getAsString());
        }
        // The last config sent is the hotspot case's.
        assertEquals("SpotNet", newDevice().getAsJsonObject("config").get("hotspotssid").getAsString());
    }

    @Test
    public void unreachableDeviceSaysSo() {
        // Points the device's address at loopback port 9, where the test expects no answer; the
        // screen must then toast the failure and hide its spinner.
        program.APip = "127.0.0.1:9";
        Robolectric.buildActivity(actDeviceControl.class).setup();
        waitForToast("دسترسی امکان پذیر نیست");
        assertFalse(actDeviceControl.dialog.isShowing());
    }

    private static JsonObject newDevice() {
        return standins.Gateway.state().getAsJsonObject("newDevice");
    }

    private static int receivers(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).size();
    }

    private static String key(int i) {
        // Status of the device's i-th key under device.tblPackage_pin, read as a string such as
        // "0" or "1".
        return newDevice().getAsJsonObject("device").getAsJsonArray("tblPackage_pin").get(i).getAsJsonObject()
                .get("Status").getAsString();
    }

    private static void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static WifiManager wm() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static ShadowWifiManager wifi() {
        return shadowOf(wm());
    }

    /**
     * Every result shares one BSSID, WPA2 security, -50 dBm and 2412 MHz, so the SSID is the only
     * thing that tells them apart.
     */
    private static void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids)
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2412));
        wifi().setScanResults(results);
    }

    /** The phone has joined this network: the supplicant reports COMPLETED, and the screen waits 1.5 s. */
    private static void joined(String ssid) {
        // The connection info names the network before the broadcast, because the screen opens
        // only when the joined network is the one tapped.
        connect(ssid);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        // The first idle delivers the broadcast to the receiver; the second moves the clock past
        // the 1.5 s wait it starts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private static void connect(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        wifi().setConnectionInfo(info);
    }

    private static View item(GridView grid, int i) {
        // A fresh row view from the adapter rather than a laid-out child, so taps and labels work
        // even when the grid has not been measured.
        return grid.getAdapter().getView(i, null, grid);
    }

    private static void tap(GridView grid, int i) {
        grid.performItemClick(item(grid, i), i, 0);
    }

    private static List<String> labels(GridView grid) {
        List<String> out = new ArrayList<>();
        // An adapter that is still null gives an empty list rather than failing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
            out.add(((TextView) item(grid, i).findViewById(R.id.lblLabel)).getText().toString());
        return out;
    }
}
