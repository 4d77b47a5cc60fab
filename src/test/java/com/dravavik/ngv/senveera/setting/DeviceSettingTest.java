/*
 * Drives a device's settings screens under Robolectric against the Gateway and Cloud objects,
 * checking both what the screens show and what ends up in the gateway's JSON state. Each test
 * starts with settings(), which fills program's static connection fields and device list before it
 * builds the activity, so that call must come before any screen is used. A button on one screen
 * starts the next screen, which the test fetches and drives. The test then reads the result back
 * from the gateway's state through device() and key(). Static fields such as program.ip and
 * program.password are changed in the middle of some tests so that later requests fail or take
 * another route.
 */
package com.dravavik.ngv.senveera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravavik.ngv.senveera.AppTest;
import com.dravavik.ngv.senveera.Model.Model_login;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.ir.actIRInfo;
import com.dravavik.ngv.senveera.ir.actIrSetting;
import com.dravavik.ngv.senveera.ir.actSelectProtocol;
import com.dravavik.ngv.senveera.program;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standins.Cloud;
import standins.Gateway;

/** Job 15: a device's settings (rename it and its keys, firmware, IR settings, detect an IR code). */
public class DeviceSettingTest extends AppTest {
    /**
     * Parallel arrays indexed by IR key 0..2: INFO holds each key's protocol label and KIND holds
     * its kind spinner. pickAndSave finds a key's buttons through the parent row of INFO[key], so
     * both arrays must stay in the same key order.
     */
    private static final int[] INFO = {R.id.lblinfo1, R.id.lblinfo2, R.id.lblinfo3}, KIND = {R.id.sprMode, R.id.sprMode2, R.id.sprMode3};

    /** The settings screen of one device, with the device list as the desktop loads it from the gateway. */
    private static actDeviceSetting settings(String device) {
        // The connection fields are set before TransDevice1 runs and before the activity is built,
        // because the device list and the screen's own requests both read them.
        program.ip = Gateway.state().get("ip").getAsString();
        program.Username = "admin";
        program.password = "YOUR_PASSWORD";
        // The device list is filled from the gateway's DeviceList1 answer, so the position found
        // below is an index into program._gridDevice.
        program.TransDevice1(Gateway.rpc("DeviceList1", null));
        // Linear search by name. An unknown name runs past the end of the list and throws from
        // get, which fails the test instead of opening the wrong device.
        int position = 0;
        while (!program._gridDevice.get(position).Name.equals(device))
            position++;
        // The activity finds its device through this extra: a device at index 3 of the list is
        // passed as deviceposition 3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actDeviceSetting.class).putExtra("deviceposition", position);
        return Robolectric.buildActivity(actDeviceSetting.class, intent).setup().get();
    }

    /** A device, and one of its keys, in the gateway's state. */
    private static JsonObject device(int id) {
        // Scans the gateway's devices array for a matching id. An id that isn't there reaches the
        // AssertionError below instead of returning null.
        for (JsonElement d : Gateway.state().getAsJsonArray("devices"))
            if (d.getAsJsonObject().get("id").getAsInt() == id)
                return d.getAsJsonObject();
        throw new AssertionError("no device " + id);
    }

    private static JsonObject key(int device, int key) {
        // A device's keys are its pins array, taken by position, so key(70, 1) is the second pin
        // of device 70. An index past the end throws from get.
        return device(device).getAsJsonArray("pins").get(key).getAsJsonObject();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The device's name on its rename screen, as a new visit shows it. */
    private static String shownName(actDeviceSetting settings) {
        // Opens a fresh rename screen so the name is read as the app now holds it, not from an
        // earlier instance that was already edited.
        settings.btn_changepackName(null);
        return text(next(settings, actChangePackName.class), R.id.txtpackname);
    }

    /** Renames one key in the key list and waits until the app has the gateway's new list. */
    private static void renameKey(actDeviceSetting settings, int key, String name) {
        settings.btn_changePinName(null);
        GridView grid = next(settings, actPinList.class).findViewById(R.id.gridpins);
        // The grid fills its rows only after the gateway answers, so the test waits until the row
        // for this key exists before editing it.
        waitFor(() -> grid.getChildCount() > key);
        ((EditText) grid.getChildAt(key).findViewById(R.id.txtpinname)).setText(name);
        // Clicks the save button inside that row, so only this key's name is sent.
        grid.getChildAt(key).findViewById(R.id.btnsave).performClick();
        // The static busy flag clears on success and on failure alike, which the
        // unreachable-rename test relies on to get past this wait.
        waitFor(() -> !Grid_editpinname.IsSend);
    }

    /** On IR key 0..2: picks the protocol in actSelectProtocol (null: leaves it with Back), comes back, sets the kind and saves. */
    private static void pickAndSave(actIrSetting ir, int key, String protocol, int kind) {
        // Each key's label sits in a row whose child 2 opens the protocol list and whose child 3
        // saves. These indexes follow the layout, so moving views within that row breaks this
        // helper.
        ViewGroup row = (ViewGroup) ir.findViewById(INFO[key]).getParent();
        row.getChildAt(2).performClick();
        actSelectProtocol list = next(ir, actSelectProtocol.class);
        GridView grid = list.findViewById(R.id.gridBrands);
        // Waits for all 13 rows so that the search below cannot miss a protocol that has not been
        // drawn yet.
        waitFor(() -> grid.getChildCount() == 13);
        // Clicks the row whose text equals protocol. With null no row matches, and Back closes the
        // list instead.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i)).getText().toString().equals(protocol))
                grid.performItemClick(grid.getChildAt(i), i, 0);
        if (protocol == null)
            list.onBackPressed();
        // Both paths, a pick or Back, must close the list before the result is handled.
        assertTrue(list.isFinishing());
        // Robolectric does not return to the caller by itself, so the result is fed back here. It
        // carries no data, so the label check below passes only if the pick already reached the IR
        // screen.
        shadowOf(ir).receiveResult(new Intent(ir, actSelectProtocol.class), Activity.RESULT_CANCELED, null);
        if (protocol != null)
            assertEquals(protocol, text(ir, INFO[key]));
        ((Spinner) ir.findViewById(KIND[key])).setSelection(kind);
        // Counts toasts before the click so the wait below sees a new toast, not one left over
        // from an earlier save.
        int toasts = ShadowToast.shownToastCount();
        row.getChildAt(3).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("ذخیره شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameDeviceAndKey() {
        // Device 20 is the gateway's entry for Kitchen. Its new name is checked first in the
        // gateway's state and then on a fresh rename screen.
        actDeviceSetting settings = settings("Kitchen");
        settings.btn_changepackName(null);
        actChangePackName rename = next(settings, actChangePackName.class);
        EditText name = rename.findViewById(R.id.txtpackname);
        assertEquals("Kitchen", name.getText().toString());
        name.setText("Cooking");
        rename.btnok_click(null);
        waitFor(rename::isFinishing);
        assertEquals("Cooking", device(20).get("name").getAsString());
        assertEquals("Cooking", shownName(settings));

        renameKey(settings, 1, "Fan hood");
        assertEquals("Fan hood", key(20, 1).get("name").getAsString());
        // The app's own key list, program._gridLight, is updated as well, so index 1 shows the new
        // name without reopening anything.
        assertEquals("Fan hood", program._gridLight.get(1).Name);
        settings.btn_changePinName(null);
        GridView grid = next(settings, actPinList.class).findViewById(R.id.gridpins);
        // Kitchen has exactly two keys, so two rows means the list is complete before row 1 is
        // read.
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("Fan hood", ((EditText) grid.getChildAt(1).findViewById(R.id.txtpinname)).getText().toString());
    }

    @Test
    public void firmwareUpdateRefusedWhenUpToDateThenStarted() {
        JsonObject firmware = Gateway.state().getAsJsonObject("firmware");
        // getAsJsonObject returns the object the state holds, so editing firmware here changes
        // what the gateway answers, both now and again later in this test.
        firmware.addProperty("latest", "2.3.0");
        actDeviceSetting settings = settings("Hall");
        settings.btnUpdate_click(null);
        actUpdate update = next(settings, actUpdate.class);
        // The status text stays empty until the gateway answers, so the wait is on that text.
        waitFor(() -> text(update, R.id.txtstatus).length() > 0);
        assertEquals("Up to date", text(update, R.id.txtstatus));
        update.btnUpdate_click(null);
        assertEquals("امکان بروزرسانی وجود ندارد", ShadowToast.getTextOfLatestToast());
        // When the device is up to date, tapping update only shows a toast and keeps the screen
        // open.
        assertFalse(update.isFinishing());

        // Raising latest makes the next visit report a newer version. A second actUpdate is
        // started, since the first one was never closed.
        firmware.addProperty("latest", "2.4.1");
        settings.btnUpdate_click(null);
        actUpdate again = next(settings, actUpdate.class);
        waitFor(() -> text(again, R.id.txtstatus).length() > 0);
        assertEquals("New version available", text(again, R.id.txtstatus));
        // Four fields joined with spaces, in this order: current 2.3.0, latest 2.4.1, file size
        // and release text.
        assertEquals("2.3.0 2.4.1 1.2 MB Faster key switching", text(again, R.id.txtcurrentversion) + " " + text(again, R.id.txtlastversion)
                + " " + text(again, R.id.txtsizefile) + " " + text(again, R.id.txttext));
        again.btnUpdate_click(null);
        waitForToast("آپدیت شروع شد");
        assertTrue(again.isFinishing());
        // Starting the update sets the gateway's current version to the latest one.
        assertEquals("2.4.1", firmware.get("current").getAsString());
    }

    @Test
    public void irSettingPicksProtocolAndSavesIt() {
        actDeviceSetting settings = settings("IR remote");
        settings.BtnIrSetting_Click(null);
        actIrSetting ir = next(settings, actIrSetting.class);
        // Device 70 is the IR remote. Its key 0 starts as a Split AC with protocol GREE.
        assertEquals("Split AC GREE", text(ir, R.id.lblname1) + " " + text(ir, R.id.lblinfo1));
        pickAndSave(ir, 0, null, 0); // Back from the list: no key's protocol changes, key 0 saves as it was
        assertEquals("GREE NEC SONY", text(ir, INFO[0]) + " " + text(ir, INFO[1]) + " " + text(ir, INFO[2]));
        assertEquals("GREE", key(70, 0).get("Protocol").getAsString());
        // Picking GREE/YBOFB with kind 1 must leave the full string in Protocol and 1 in PinMode.
        pickAndSave(ir, 0, "GREE/YBOFB", 1);
        assertEquals("GREE/YBOFB", key(70, 0).get("Protocol").getAsString());
        assertEquals(1, key(70, 0).get("PinMode").getAsInt());
    }

    /** Each key saves its own label and kind; "protocol/model" goes as two fields (the gateway refuses a "/" in protocol). */
    @Test
    public void irSettingSavesEachKeyWithProtocolSplitFromModel() {
        actDeviceSetting settings = settings("IR remote");
        settings.BtnIrSetting_Click(null);
        actIrSetting ir = next(settings, actIrSetting.class);
        pickAndSave(ir, 1, "GREE/YAW1F", 0);
        pickAndSave(ir, 2, "RC5", 2);
        // Although the request sends protocol and model as two fields, the key reads back as the
        // joined string.
        assertEquals("GREE/YAW1F 0", key(70, 1).get("Protocol").getAsString() + " " + key(70, 1).get("PinMode"));
        assertEquals("RC5 2", key(70, 2).get("Protocol").getAsString() + " " + key(70, 2).get("PinMode"));
        // Key 0 was not touched, so it keeps GREE and kind 0, which shows that each save writes
        // only its own key.
        assertEquals("GREE 0", key(70, 0).get("Protocol").getAsString() + " " + key(70, 0).get("PinMode"));
    }

    /** A save the gateway refuses is reported, not shown as saved, and the device list stays. */
    @Test
    public void irSettingRefusedIsNotShownAsSaved() {
        actDeviceSetting settings = settings("IR remote");
        settings.BtnIrSetting_Click(null);
        actIrSetting ir = next(settings, actIrSetting.class);
        // An empty logins array makes the gateway refuse every login from here on, so the save is
        // refused.
        Gateway.state().add("logins", new JsonArray());
        ((ViewGroup) ir.findViewById(INFO[0]).getParent()).getChildAt(3).performClick();
        waitForToast("دسترسی امکان پذیر نیست");
        // 8 is the number of devices the list was loaded with, so the refusal must neither clear
        // nor reload it.
        assertEquals(8, program._gridDevice.size());
    }

    @Test
    public void detectIrCodeShowsIt() {
        actDeviceSetting settings = settings("IR remote");
        settings.btnDecetIR(null);
        // Detection answers asynchronously. peek waits for the started activity without consuming
        // it, so next can still take it.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        actIRInfo info = next(settings, actIRInfo.class);
        // Protocol, bit length and code, joined with spaces, as the gateway reports the detected
        // signal.
        assertEquals("NEC 32 0x20DF10EF", text(info, R.id.txtprotocol) + " " + text(info, R.id.txtlenght) + " " + text(info, R.id.txtcomment));
    }

    /** IR settings and detection only on an IR device; a failed detection says so and can be tried again. */
    @Test
    public void irButtonsNeedIrDeviceAndDetectionRetriesAfterFailure() {
        actDeviceSetting hall = settings("Hall");
        hall.BtnIrSetting_Click(null);
        // Hall is not an IR device, so neither button starts an activity and the busy flag never
        // goes up.
        hall.btnDecetIR(null);
        assertNull(shadowOf(hall).getNextStartedActivity());
        assertFalse(actDeviceSetting.IsSend);

        actDeviceSetting settings = settings("IR remote");
        // Port 1 on loopback refuses connections, so the request fails before any reply from the
        // gateway.
        program.ip = "127.0.0.1:1";
        settings.btnDecetIR(null);
        waitForToast("دسترسی امکان پذیر نیست");
        // The busy flag must clear after the failure, otherwise the retry below would be ignored.
        waitFor(() -> !actDeviceSetting.IsSend);
        assertNull(shadowOf(settings).getNextStartedActivity());
        // Restoring the gateway's address lets the second try reach it and open the result screen.
        program.ip = Gateway.state().get("ip").getAsString();
        settings.btnDecetIR(null);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        next(settings, actIRInfo.class);
    }

    /** A detection and a device rename that the gateway refuses (its password changed), and a key's rename that can't
     * reach it, are told, and no dialog stays. */
    @Test
    public void refusedDetectionAndUnreachableRenameAreTold() {
        actDeviceSetting settings = settings("IR remote");
        // A wrong password makes the gateway refuse the request, while its address is still
        // reachable.
        program.password = "changed";
        settings.btnDecetIR(null);
        waitForToast("دسترسی امکان پذیر نیست");
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.btn_changepackName(null);
        actChangePackName rename = next(settings, actChangePackName.class);
        // Toasts are reset so the wait below can only match this rename's toast, not the one left
        // by the detection.
        ShadowToast.reset();
        rename.btnok_click(null);
        waitForToast("دسترسی امکان پذیر نیست");
        // A refused rename keeps the screen open for another try.
        assertFalse(rename.isFinishing());

        // From here the key rename cannot connect at all. renameKey still returns because the busy
        // flag clears on failure, and the dialog it showed must then be gone.
        program.ip = "127.0.0.1:1";
        ShadowToast.reset();
        renameKey(settings, 0, "Bedroom AC");
        assertEquals("دسترسی امکان پذیر نیست", ShadowToast.getTextOfLatestToast());
        assertFalse(Grid_editpinname.dialog.isShowing());
    }

    /** In internet mode the renames and the IR setting go through the cloud's RPC to the gateway. */
    @Test
    public void internetModeSavesThroughCloudRpc() throws Exception {
        // Signs in to the Cloud as the owner directly over HTTP and stores that login in
        // program._log for the cloud-mode requests that follow.
        String login = "{\"username\":\"" + Cloud.OWNER_MAIL + "\",\"password\":\"" + Cloud.OWNER_PASSWORD + "\"}";
        Request request = new Request.Builder().url(program.ClaudURL + "api/auth/login")
                .post(RequestBody.create(login, MediaType.get("application/json"))).build();
        try (Response response = ServiceLocator.getInstance().getOkHttpClient().newCall(request).execute()) {
            program._log = new Gson().fromJson(response.body().string(), Model_login.class);
        }
        // IsLocal false together with the gateway's cloud id as DeviceId switches the app to the
        // cloud route.
        program.IsLocal = false;
        program.DeviceId = Cloud.GATEWAY_ID;
        actDeviceSetting settings = settings("IR remote");
        // The local address is made unreachable only after the screen is built, so any save that
        // succeeds below must have gone through the cloud.
        program.ip = "127.0.0.1:1";

        settings.btn_changepackName(null);
        actChangePackName rename = next(settings, actChangePackName.class);
        ((EditText) rename.findViewById(R.id.txtpackname)).setText("Remote");
        rename.btnok_click(null);
        waitFor(rename::isFinishing);
        assertEquals("Remote", shownName(settings));
        renameKey(settings, 0, "Bedroom AC");
        assertEquals("Bedroom AC", key(70, 0).get("name").getAsString());
        settings.BtnIrSetting_Click(null);
        pickAndSave(next(settings, actIrSetting.class), 1, "GREE/YAW1F", 0);
        assertEquals("GREE/YAW1F 0", key(70, 1).get("Protocol").getAsString() + " " + key(70, 1).get("PinMode"));
    }
}
