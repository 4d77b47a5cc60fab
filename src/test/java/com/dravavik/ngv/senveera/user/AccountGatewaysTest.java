package com.dravavik.ngv.senveera.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dravavik.ngv.senveera.Desktop.MainDesktop;
import com.dravavik.ngv.senveera.Desktop.actTermoostat;
import com.dravavik.ngv.senveera.GuestScreens;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.Model.ModelDevice;
import com.dravavik.ngv.senveera.Model.ModelStrStatus;
import com.dravavik.ngv.senveera.Model.ModelTblpackagepin;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.WebSocketListenerThingsboard;
import com.dravavik.ngv.senveera.program;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standins.Cloud;
import standins.Gateway;

/** Jobs 5 and 20: the account's gateways on the cloud stand-in, internet mode, and its live status over the web
 * socket (WebSocketListenerThingsboard). The desktop's positions are those of GuestScreens. */
public class AccountGatewaysTest extends GuestScreens {
    private actMasterList list;
    private GridView grid;

    /** Signs in as the owner; the gateway list shows the account's two devices. */
    private void openList() {
        list = signIn("owner", Cloud.OWNER_PASSWORD);
        grid = list.findViewById(R.id.gridMaster);
        waitFor(() -> grid.getChildCount() == 2);
    }

    private String label(int row) {
        return ((TextView) grid.getChildAt(row).findViewById(R.id.lblLabel)).getText().toString();
    }

    /** Taps the home gateway: the cloud's DeviceList1 RPC, then the internet-mode desktop with its eight devices. */
    private void connect() {
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        main = nextOnceStarted(list, MainActivity.class);
        waitFor(() -> MainDesktop.gridView.getAdapter() != null && MainDesktop.gridView.getAdapter().getItemCount() == 8);
    }

    /** Long-presses a row, does what the label screen is given, then comes back to the list as the system would. */
    private void editLabel(int row, Consumer<actEditMasterLabel> action) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(row), row, 0);
        actEditMasterLabel edit = next(list, actEditMasterLabel.class);
        action.accept(edit);
        waitFor(edit::isFinishing);
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
    }

    @Test
    public void listsGatewaysConnectsAndTogglesKeyThroughCloud() {
        openList();
        assertEquals(Gateway.name(), label(0)); // no label: the name
        assertEquals(Cloud.SPARE_LABEL, label(1));
        connect();
        assertFalse(program.IsLocal);
        assertEquals(Cloud.GATEWAY_ID, program.DeviceId);
        assertEquals("Hall", ((TextView) row(0).findViewById(R.id.lblLabel)).getText().toString());
        tapKey(0, 0); // Hall's lamp is on
        waitFor(() -> "0".equals(Gateway.status(10)) && "0".equals(program._gridDevice.get(0).Pin[0].Status));
        assertEquals("10,0", key(0, 0).findViewById(R.id.lblLabel).getTag());
    }

    @Test
    public void expiredStoredTokenReturnsToLoginWithTokensBlanked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("tocken", "tok-old").putString("refreshtocken", "ref-old")
                .putString("customerid", Cloud.CUSTOMER_ID).apply();
        actlogin login = Robolectric.buildActivity(actlogin.class).setup().get(); // a stored token skips the login
        actMasterList gateways = next(login, actMasterList.class);
        waitFor(gateways::isFinishing);
        assertEquals("", prefs.getString("tocken", null));
        assertEquals("", prefs.getString("refreshtocken", null));
        assertFalse(next(gateways, actlogin.class).isFinishing());
    }

    @Test
    public void longPressRenamesLabelAndListReloads() {
        openList();
        connect(); // leaves internet mode set, as when the user comes back to the list
        editLabel(0, edit -> {
            EditText name = edit.findViewById(R.id.txtpackname);
            assertEquals(Gateway.name(), name.getText().toString());
            name.setText("Cottage");
            edit.btnok_click(null);
        });
        assertEquals("Cottage", Cloud.device(Cloud.GATEWAY_ID).get("label").getAsString());
        waitFor(() -> grid.getChildCount() == 2 && "Cottage".equals(label(0)));
        assertEquals(Cloud.SPARE_LABEL, label(1));
    }

    @Test
    public void longPressReleasesGatewayAndListReloadsWithoutIt() {
        openList();
        connect();
        editLabel(0, edit -> edit.btndelet_click(null));
        assertEquals(Cloud.NO_CUSTOMER, Cloud.device(Cloud.GATEWAY_ID).getAsJsonObject("customerId").get("id").getAsString());
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals(Cloud.SPARE_LABEL, label(0));
    }

    /** A rename the cloud refuses (the session expired meanwhile) says so and stays open; the label is kept. */
    @Test
    public void refusedRenameSaysSoAndKeepsLabel() {
        openList();
        Cloud.expireTokens();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
        actEditMasterLabel edit = next(list, actEditMasterLabel.class);
        ((EditText) edit.findViewById(R.id.txtpackname)).setText("Cottage");
        edit.btnok_click(null);
        waitForToast(edit.getString(R.string.cantaccess));
        assertFalse(edit.isFinishing());
        assertEquals(Cloud.SPARE_LABEL, Cloud.device(Cloud.SPARE_ID).get("label").getAsString());
    }

    /** Someone switches the kitchen's hood off by a local request to the gateway; the cloud pushes it to the open desktop. */
    @Test
    public void changeAtGatewayReachesInternetDesktopOverWebSocket() throws Exception {
        openList();
        connect();
        waitFor(() -> !Gateway.feed.isEmpty()); // the app's socket has subscribed to the gateway's telemetry
        new OkHttpClient().newCall(new Request.Builder().url("http://10.166.0.166/Light/api/changerele/")
                .header("Authorization", Credentials.basic("admin", "YOUR_PASSWORD"))
                .post(new FormBody.Builder().add("id", "21").add("status", "0").build()).build()).execute().close();
        waitFor(() -> "0".equals(program._gridDevice.get(4).Pin[1].Status));
        assertEquals("21,0", key(4, 1).findViewById(R.id.lblLabel).getTag());
        assertEquals("20,0", key(4, 0).findViewById(R.id.lblLabel).getTag());
    }

    /** Pushes the listener meets that the jobs above don't send: none for a device the desktop lacks, a climate one. */
    @Test
    public void listenerIgnoresUnknownDeviceAndAppliesClimateValues() {
        program.TransDevice1(Gateway.rpc("DeviceList1", null));
        actTermoostat thermostat = Robolectric.buildActivity(actTermoostat.class,
                new Intent().putExtra("deviceposition", 2)).setup().get();
        WebSocketListenerThingsboard listener = new WebSocketListenerThingsboard();
        String before = states();
        listener.onMessage(null, "{\"subscriptionId\":10,\"errorCode\":0,\"errorMsg\":null,\"data\":{}}");
        listener.onMessage(null, push("command", "status", "id", "99", "status", "[0,0,0,0]"));
        listener.onMessage(null, push("command", "strstatus", "id", "99", "Temp", "5", "settedtemp", "5", "relests", "0",
                "fan", "0", "IsCool", "true", "IsSleep", "true"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, states());

        listener.onMessage(null, push("command", "strstatus", "id", "60", "stsmode", "Termoostat", "Temp", "19",
                "settedtemp", "30", "relests", "2", "fan", "2", "IsCool", "true", "IsSleep", "true"));
        shadowOf(Looper.getMainLooper()).idle();
        ModelStrStatus s = program._gridDevice.get(2).Pin[0].strStatus;
        assertEquals("19 30 2 2 true true true", String.join(" ", s.Temp, s.settedtemp, s.relests, s.fan, s.IsCool, s.IsSleep, s.IsPower));
        assertEquals("19", ((TextView) thermostat.findViewById(R.id.lbltempsts)).getText().toString());
        assertEquals("فن ۲", ((TextView) thermostat.findViewById(R.id.lblfansts)).getText().toString());
    }

    /** Every key's state and climate values. */
    private static String states() {
        StringBuilder all = new StringBuilder();
        for (ModelDevice d : program._gridDevice)
            for (ModelTblpackagepin p : d.Pin)
                all.append(p.Status).append(new Gson().toJson(p.strStatus));
        return all.toString();
    }

    /** A telemetry push as the cloud sends it: each key holds [[ts, "value"]]. */
    private static String push(String... kv) {
        JsonObject data = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            data.add(kv[i], JsonParser.parseString("[[1700000000000,\"" + kv[i + 1] + "\"]]"));
        return "{\"subscriptionId\":10,\"errorCode\":0,\"errorMsg\":null,\"data\":" + data + "}";
    }
}
