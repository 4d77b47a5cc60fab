/*
 * Tests the local gateway list opened from the settings tab: listing, editing, deleting, making a
 * gateway active, and fetching the master code. openListWithSecondGateway prepares a guest desktop
 * with its default row plus an "Office" row. open taps a row and builds the act_gateway it starts,
 * and back hands that screen's result to the list and waits for the reload. Each check looks at
 * both the grid (label, marked) and the database rows (rows()), with the Gateway state as the
 * device's side.
 */
package com.dravavik.ngv.senveera.Desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dravavik.ngv.senveera.GuestScreens;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.Model.Model_Gateway;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.setting.fragSetting;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import standins.Gateway;

/** Job 19: the local gateways kept in the app's database (list, edit, delete, make active, master code). */
public class GatewayListTest extends GuestScreens {
    /**
     * Set by openListWithSecondGateway; open, back, label and marked all depend on these two
     * fields.
     */
    private actGatewayList list;
    private GridView grid;

    /** Guest mode makes the default row; a second gateway is added beside it and the list is opened from the settings tab. */
    private void openListWithSecondGateway() {
        // "22222222" is the master code that becomes program.MqttAddress once this row is active,
        // and 0 is the local mode, so the edit screen later shows its local radio checked.
        new dbgateway(openDesktop()).insertGateway("Office", "22222222", "203.0.113.20", 0, "admin", "YOUR_PASSWORD");
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_setting);
        // The fragment switch completes on the main looper, so the settings view exists only after
        // this wait.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof fragSetting);
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.rlgatewayList).performClick();
        list = next(main, actGatewayList.class);
        grid = list.findViewById(R.id.gridgateway);
        // Two rows are expected: the default one made by guest mode and the Office row just
        // inserted.
        waitFor(() -> grid.getChildCount() == 2);
    }

    /** Taps a row and returns the gateway screen it starts. */
    private act_gateway open(int row) {
        // The tapped row's position is what act_gateway is opened for; row 0 stays the default
        // gateway until it is deleted.
        grid.performItemClick(grid.getChildAt(row), row, 0);
        return next(list, act_gateway.class);
    }

    /** The screen has finished: its result comes back to the list, which reloads. */
    private void back(act_gateway screen) {
        assertTrue(screen.isFinishing());
        Intent request = new Intent(list, act_gateway.class);
        // The list reloads for any result code, so a cancelled result is enough to make it read
        // the database again.
        shadowOf(list).receiveResult(request, Activity.RESULT_CANCELED, null);
        // The grid must show as many rows as the database holds, for example one after a deletion.
        waitFor(() -> grid.getChildCount() == rows().size());
    }

    private List<Model_Gateway> rows() {
        return new dbgateway(list).getAllGateway();
    }

    private String label(int row) {
        return ((TextView) grid.getChildAt(row).findViewById(R.id.lblLabel)).getText().toString();
    }

    private boolean marked(int row) {
        // The active gateway's icon has no colour filter, and every other row is tinted.
        return ((ImageView) grid.getChildAt(row).findViewById(R.id.imgicon)).getColorFilter() == null;
    }

    @Test
    public void listRefusedDeleteMasterCodeActivateDeleteAndEdit() {
        openListWithSecondGateway();
        assertEquals("Office", label(1));
        assertTrue(marked(0));
        assertFalse(marked(1));

        act_gateway home = open(0);
        // The active gateway cannot be deleted: the refusal toast appears, the screen stays open
        // and both rows remain.
        home.btnDelete_click(null);
        waitForToast("خانه ی فعال قابل حذف نیست");
        assertFalse(home.isFinishing());
        assertEquals(2, rows().size());
        TextView code = home.findViewById(R.id.txtMastercode);
        assertEquals("11111111", code.getText().toString());
        home.getMasterCode_click(null);
        // The field changes only after the gateway answers, and it must then show the gateway's
        // "address" value.
        waitFor(() -> Gateway.state().get("address").getAsString().equals(code.getText().toString()));
        home.btnCancel_click(null);
        back(home);

        act_gateway office = open(1);
        // Making Office active swaps the marks on the two rows, as the asserts after back() show.
        office.btnactive_click(null);
        back(office);
        assertFalse(marked(0));
        assertTrue(marked(1));
        // Resetting defaultid makes MainActivity read the active gateway from the database, which
        // must be Office, with its name and master code.
        program.defaultid = 0; // as after a restart: the main screen takes the stored active gateway
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(office.id, program.defaultid);
        assertEquals("Office", program.Gateway_name);
        assertEquals("22222222", program.MqttAddress);

        act_gateway old = open(0);
        // Row 0 is no longer active, so this delete goes through and leaves only Office, now at
        // row 0.
        old.btnDelete_click(null);
        back(old);
        assertEquals(1, rows().size());

        office = open(0);
        EditText name = office.findViewById(R.id.txtname);
        assertEquals("Office", name.getText().toString());
        assertEquals("203.0.113.20", ((TextView) office.findViewById(R.id.txtptpip)).getText().toString());
        // Office was stored with mode 0, so the local radio is checked.
        assertTrue(((RadioButton) office.findViewById(R.id.radlocal)).isChecked());
        name.setText("Office 2");
        office.findViewById(R.id.radinternet).performClick();
        office.btnSave_click(null);
        back(office);
        assertEquals("Office 2", label(0));
        // Choosing internet and saving stores mode 1 for the edited row.
        assertEquals(1, rows().get(0).conmode);
    }

    /** Saving a gateway that is not the active one leaves the active gateway's mode and master code in use. */
    @Test
    public void savingInactiveGatewayKeepsActiveOnesSettings() {
        openListWithSecondGateway();
        act_gateway office = open(1);
        office.findViewById(R.id.radinternet).performClick();
        office.btnSave_click(null);
        back(office);
        // Office is row 1 and inactive, so its stored mode changes while program.IsLocal and
        // MqttAddress stay those of the default gateway.
        assertEquals(1, rows().get(1).conmode);
        assertTrue(program.IsLocal);
        assertEquals("11111111", program.MqttAddress);
    }

    /** A gateway out of reach is reported and leaves the master code as it was. */
    @Test
    public void masterCodeFromUnreachableGatewayIsReported() {
        openDesktop();
        // Pointing program.ip at a port where the request fails makes the master-code fetch end in
        // the refusal toast.
        program.ip = "127.0.0.1:1";
        // act_gateway takes the gateway's database id from the "id" extra.
        Intent intent = new Intent().putExtra("id", program.defaultid);
        act_gateway home = Robolectric.buildActivity(act_gateway.class, intent).setup().get();
        home.getMasterCode_click(null);
        waitForToast("دسترسی امکان پذیر نیست");
        assertEquals("11111111", ((TextView) home.findViewById(R.id.txtMastercode)).getText().toString());
    }
}
