package com.dravavik.ngv.senveera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.*;

import com.dravavik.ngv.senveera.Desktop.*;
import com.dravavik.ngv.senveera.ir.*;
import com.dravavik.ngv.senveera.senario.ScenarioTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.util.*;

import standins.Gateway;

/** Job 9: the desktop grid (MainDesktop, Grid_Device, Grid_Light, MainActivity's water-cooler handlers). */
public class DesktopTest extends GuestScreens {
    @Test
    public void desktopLoadsRefreshesTogglesKeyAndOpensDevices() {
        openDesktop();
        assertEquals("Kitchen", texts(row(4), R.id.lblLabel));
        send(() -> tapKey(4, 0));
        assertEquals("1", Gateway.status(20));
        waitFor(() -> "20,1".equals(key(4, 0).findViewById(R.id.lblLabel).getTag()));

        device(10).addProperty("name", "Hallway");
        send(() -> MainDesktop.lnrrefresh.performClick());
        waitFor(() -> texts(row(0), R.id.lblLabel).equals("Hallway"));

        assertEquals(4, open(4, -1, actLight.class).getIntent().getIntExtra("deviceposition", -1));
        main.findViewById(R.id.btnsetting).performClick();
        assertEquals(0, next(main, actLight.class).getIntent().getIntExtra("deviceposition", -1));
    }

    /** next() checks each screen's class and builds it on the device it is given. */
    @Test
    public void keysAndNamesOpenTheirDevicesScreens() {
        open(3, 0, act_change_rgb.class);
        open(6, 0, actIRSplit.class);
        open(6, 1, actIRTV.class);
        open(2, 0, actTermoostat.class);
        open(1, 0, actTermoostat.class);
        assertEquals("Water cooler", texts(open(1, -1, actTermoostat.class), R.id.packname));
        shadowOf(main).clearNextStartedActivities();
        row(6).findViewById(R.id.lblLabel).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The water cooler is the second device, so its keys must find it by the device position; temperature 5..45,
     * timer 0..20 (left alone while the cooler is off); pump, fan, fast and auto switch it off when tapped again. */
    @Test
    public void waterCoolerKeysKeepTheirBoundsAndChangeTheCooler() {
        JsonObject cooler = state(50, 0);
        cooler.addProperty("settedtemp", "45");
        openDesktop();
        tap("+0", "-0", "-1", "+1");
        assertEquals("44 1", values(cooler, "settedtemp", "timernum"));
        int[] taps = {R.id.imgauto, R.id.imgwater, R.id.imgwater, R.id.imgmottor, R.id.imgtond, R.id.imgauto};
        String status = "";
        for (int i = 0; i < taps.length; i++) {
            int id = taps[i];
            send(() -> row(1).findViewById(id).performClick());
            status += cooler.get("status").getAsString();
            if (i == 0)
                buttons("+").get(1).performClick();
        }
        assertEquals("414230", status);
        assertEquals("1", cooler.get("timernum").getAsString());

        cooler.addProperty("settedtemp", "5");
        cooler.addProperty("timernum", "20");
        send(() -> MainDesktop.lnrrefresh.performClick());
        tap("-0", "+0", "+1", "-1");
        assertEquals("6 19", values(cooler, "settedtemp", "timernum"));
        waitFor(() -> texts(row(1), R.id.txttemp, R.id.txttime).equals("6 19"));
    }

    /** The desktop asks the gateway with the login stored for it; a refusal is reported, keeps the list and can be retried. */
    @Test
    public void desktopUsesStoredLoginAndReportsRefusal() {
        JsonArray logins = Gateway.state().getAsJsonArray("logins");
        logins.remove(new JsonPrimitive("admin:YOUR_PASSWORD"));
        openDesktop();
        Gateway.state().add("logins", new JsonArray());
        MainDesktop.lnrrefresh.performClick();
        waitForToast("دسترسی امکان پذیر نیست");
        assertEquals(View.VISIBLE, MainDesktop.lnrrefresh.getVisibility());
        assertEquals(8, program._gridDevice.size());
        Gateway.state().add("logins", logins);
        send(() -> MainDesktop.lnrrefresh.performClick());
        assertEquals(View.INVISIBLE, MainDesktop.lnrrefresh.getVisibility());
    }

    /** A list that answers after the desktop was left is dropped, with no error on the network thread. */
    @Test
    public void listAnsweredAfterDesktopIsLeftIsDropped() throws Exception {
        openDesktop();
        MainDesktop desktop = (MainDesktop) main.getSupportFragmentManager().findFragmentById(R.id.container);
        main.getSupportFragmentManager().beginTransaction().remove(desktop).commitNow();
        assertEquals("[]", ScenarioTest.crashesWhile(MainDesktop.class, desktop::fillgrid));
    }

    /** Taps the water cooler's buttons: "+0" is the temperature's "+", "-1" the timer's "-". */
    private static void tap(String... buttons) {
        for (String b : buttons)
            send(() -> buttons(b.substring(0, 1)).get(b.charAt(1) - '0').performClick());
    }

    private static List<View> buttons(String text) {
        return views(row(1), v -> v instanceof Button && text.equals(((Button) v).getText().toString()));
    }
}
