/*
 * Tests the relay, thermostat, RGB, IR AC and IR TV screens, each opened from a desktop row
 * through open(row, key, screen). Actions that reach the gateway run through send. Results are
 * checked on the Gateway side with state(device, pin), values and Gateway.status, and on screen
 * with texts. Device numbers follow the guest data: relay keys 20 and 21, thermostat 60, IR 70 and
 * RGB 80. Refusals are produced by emptying the Gateway's "logins" list.
 */
package com.dravavik.ngv.senveera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.*;

import com.dravavik.ngv.senveera.Desktop.*;
import com.dravavik.ngv.senveera.ir.*;
import com.dravavik.ngv.senveera.setting.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import standins.Cloud;
import standins.Gateway;

/** Jobs 10-14: the relay, thermostat, RGB, IR AC and IR TV screens, opened from the desktop. */
public class DeviceScreensTest extends GuestScreens {
    @Test
    public void relayScreenTogglesKeysAndOpensSettings() {
        actLight light = open(4, -1, actLight.class);
        GridView keys = light.findViewById(R.id.gridLight);
        for (int k = 0; k < 2; k++) {
            int key = k;
            // The key grid is waited on before each tap, and its children are fetched again each
            // time, since the grid can be refilled after a change.
            waitFor(() -> keys.getChildCount() == 2);
            send(() -> keys.performItemClick(keys.getChildAt(key), key, 0));
        }
        // Each of the two keys is tapped once: key 20 must end at 1 and key 21 at 0.
        assertEquals("1 0", Gateway.status(20) + " " + Gateway.status(21));
        // A key's label tag reads "pin,status", so "21,0" shows the screen has redrawn key 21 as
        // off.
        waitFor(() -> keys.getChildCount() == 2 && "21,0".equals(keys.getChildAt(1).findViewById(R.id.lblLabel).getTag()));
        light.findViewById(R.id.imgsetting).performClick();
        // Settings open for a result, so the relay screen can react when the settings screen
        // closes.
        assertEquals(actDeviceSetting.class.getName(),
                shadowOf(light).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** A second tap while the first change is on its way sends nothing more and leaves no progress dialog open. */
    @Test
    public void relayKeyTappedTwiceQuicklyLeavesNoDialogOpen() {
        actLight light = open(4, -1, actLight.class);
        GridView keys = light.findViewById(R.id.gridLight);
        waitFor(() -> keys.getChildCount() == 2);
        send(() -> {
            keys.performItemClick(keys.getChildAt(0), 0, 0);
            // Both taps fall inside one send, so the second arrives while the first change is
            // still in progress.
            keys.performItemClick(keys.getChildAt(0), 0, 0);
        });
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** A change the gateway refuses is reported on each device screen, and the device list stays. */
    @Test
    public void refusedChangesAreReported() {
        GridView keys = open(4, -1, actLight.class).findViewById(R.id.gridLight);
        actTermoostat t = open(2, -1, actTermoostat.class);
        act_change_rgb rgb = open(3, 0, act_change_rgb.class);
        actIRTV tv = open(6, 1, actIRTV.class);
        // The first tagged ImageButton on the TV remote serves as a button that sends an IR code.
        View code = views(tv.getWindow().getDecorView(), v -> v instanceof ImageButton && v.getTag() != null).get(0);
        waitFor(() -> keys.getChildCount() == 2);
        // An empty logins list makes the Gateway refuse every request from here on.
        Gateway.state().add("logins", new JsonArray());
        Runnable[] changes = {() -> keys.performItemClick(keys.getChildAt(0), 0, 0), () -> t.btninc_click(null),
                () -> rgb.btnAuto_Onclick(null), code::performClick};
        for (Runnable change : changes) {
            // The toast count is taken before each change and a higher count is awaited, so every
            // change must raise its own report.
            int toasts = ShadowToast.shownToastCount();
            change.run();
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("دسترسی امکان پذیر نیست", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(8, program._gridDevice.size());
    }

    @Test
    public void thermostatSetsModeTemperatureFanAndPower() {
        actTermoostat t = open(2, -1, actTermoostat.class);
        JsonObject st = state(60, 0);
        send(() -> t.btnCoolMode_click(null));
        assertEquals("true سرمایش", st.get("IsCool").getAsString() + " " + texts(t, R.id.lblmodests));
        send(() -> t.btnHeatMode_click(null));
        send(() -> t.btninc_click(null));
        // fan() returns the view holding the icon; the third icon is expected to pick fan 2.
        send(() -> t.changefannum(fan(t, R.id.imgicon3)));
        // Heat mode clears IsCool, and one increment brings the set temperature to 25.
        assertEquals("false 25 2", values(st, "IsCool", "settedtemp", "fan"));
        assertEquals("گرمایش 25 فن ۲", texts(t, R.id.lblmodests, R.id.txttemp, R.id.lblfansts));
        // Power off stores IsPower false and shows the fan as off.
        send(() -> t.btnpower_click(null));
        assertEquals("false", st.get("IsPower").getAsString());
        assertEquals("خاموش فن خاموش", texts(t, R.id.lblpowersts, R.id.lblfansts));
    }

    @Test
    public void rgbScreenSendsPickedAndAutoColour() {
        act_change_rgb rgb = open(3, 0, act_change_rgb.class);
        ColorPicker picker = rgb.findViewById(R.id.picker);
        picker.setColor(Color.rgb(0, 0, 255));
        // The colour is read back from the picker instead of assuming pure blue, so the test
        // compares whatever the picker holds.
        int picked = picker.getColor();
        JsonObject st = state(80, 0);
        send(() -> rgb.btnChange_Onclick(null));
        assertEquals(Color.red(picked) + " " + Color.green(picked) + " " + Color.blue(picked), values(st, "red", "green", "blue"));
        // After sending, the picker's old centre colour is the sent colour.
        assertEquals(picked, picker.getOldCenterColor());
        send(() -> rgb.btnAuto_Onclick(null));
        // Auto sends the fixed colour 34, 14, 12.
        assertEquals("34 14 12", values(st, "red", "green", "blue"));
        rgb.btnCancel_Onclick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(rgb).getResultCode());
    }

    /** In internet mode the colour goes through the cloud's RPC to the gateway. */
    @Test
    public void rgbColourInInternetModeGoesThroughCloud() {
        act_change_rgb rgb = open(3, 0, act_change_rgb.class);
        signIn("owner", Cloud.OWNER_PASSWORD);
        program.IsLocal = false;
        // With a cloud session, IsLocal false and the gateway's cloud id, the same button must
        // still change the Gateway state.
        program.DeviceId = Cloud.GATEWAY_ID;
        send(() -> rgb.btnAuto_Onclick(null));
        assertEquals("34 14 12", values(state(80, 0), "red", "green", "blue"));
    }

    @Test
    public void acRemoteSetsPowerModeFanAndTemperature() {
        actIRSplit ac = open(6, 0, actIRSplit.class);
        send(() -> ac.btnPower_click(null));
        send(() -> ac.btnChangeMode_click(ac.findViewById(R.id.rlHeat)));
        send(() -> ac.changefannum(fan(ac, R.id.imgicon4)));
        send(() -> ac.btninc_click(null));
        assertEquals("true 3 3 25", values(state(70, 0), "Power", "mode", "fan", "degree"));
        // Powering the AC also sets the IR device's status to 1.
        assertEquals("1", Gateway.status(70));
        assertEquals("روشن " + ac.getString(R.string.ir_heat) + " 25", texts(ac, R.id.lblpowermode, R.id.txtmodetext, R.id.txttemp));
    }

    @Test
    public void tvRemoteSendsEachButtonsCode() {
        actIRTV tv = open(6, 1, actIRTV.class);
        List<View> buttons = views(tv.getWindow().getDecorView(), v -> v instanceof ImageButton && v.getTag() != null);
        // The TV remote has six coded buttons; each must send NEC with its own tag as the info.
        assertEquals(6, buttons.size());
        for (View b : buttons) {
            send(b::performClick);
            assertEquals("NEC " + b.getTag(), values(device(70).getAsJsonObject("lastIR"), "protocol", "info"));
        }
    }

    /** The thermostat keeps 5..45 degrees and the AC 18..30; a second tap on the thermostat's fan clears it (4). */
    @Test
    public void temperatureLimitsAndThermostatFanClearing() {
        JsonObject thermostat = state(60, 0), ac = state(70, 0);
        thermostat.addProperty("settedtemp", "45");
        ac.addProperty("degree", "18");
        actTermoostat t = open(2, -1, actTermoostat.class);
        // Starting at 45, "+" is blocked and "-" gives 44; two taps on the same fan clear it to 4.
        send(() -> t.btninc_click(null));
        send(() -> t.btndec_click(null));
        send(() -> t.changefannum(fan(t, R.id.imgicon2)));
        send(() -> t.changefannum(fan(t, R.id.imgicon2)));
        assertEquals("44 4", values(thermostat, "settedtemp", "fan"));
        actIRSplit a = open(6, 0, actIRSplit.class);
        // Starting at 18, "-" is blocked and "+" gives 19.
        send(() -> a.btndec_click(null));
        send(() -> a.btninc_click(null));
        assertEquals("19", ac.get("degree").getAsString());

        thermostat.addProperty("settedtemp", "5");
        ac.addProperty("degree", "30");
        // The refresh reloads the devices, so the screens opened next start from 5 and 30.
        send(() -> MainDesktop.lnrrefresh.performClick());
        actTermoostat t2 = open(2, -1, actTermoostat.class);
        send(() -> t2.btndec_click(null));
        send(() -> t2.btninc_click(null));
        actIRSplit a2 = open(6, 0, actIRSplit.class);
        send(() -> a2.btninc_click(null));
        send(() -> a2.btndec_click(null));
        // Thermostat 5 stays at 5 on "-" and then reaches 6; AC 30 stays at 30 on "+" and then
        // drops to 29.
        assertEquals("6 29", values(thermostat, "settedtemp") + " " + values(ac, "degree"));
    }

    /** The fan choice that holds this icon. */
    private static View fan(Activity screen, int icon) {
        return (View) screen.findViewById(icon).getParent();
    }
}
