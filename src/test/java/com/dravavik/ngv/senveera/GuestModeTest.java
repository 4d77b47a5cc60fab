package com.dravavik.ngv.senveera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;

import com.dravavik.ngv.senveera.Desktop.*;
import com.dravavik.ngv.senveera.Model.*;
import com.dravavik.ngv.senveera.room.*;
import com.dravavik.ngv.senveera.senario.*;
import com.dravavik.ngv.senveera.setting.*;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.*;

import java.util.*;

import standins.Gateway;

/** Job 8: guest mode's main screen, its default gateway row, its four tabs and the gateway's live feed. */
public class GuestModeTest extends GuestScreens {
    @Test
    public void guestButtonMakesDefaultGatewayStartsFeedAndSwitchesTabs() {
        openDesktop();
        List<Model_Gateway> rows = new dbgateway(main).getAllGateway();
        assertEquals(1, rows.size());
        assertEquals("دستگاه یک 0", rows.get(0).name + " " + rows.get(0).conmode);
        assertEquals("10.166.0.166", program.ip);
        assertEquals(SocketService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals("Hall", texts(row(0), R.id.lblLabel));

        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        int[] tabs = {R.id.action_favorites, R.id.action_recents, R.id.action_setting, R.id.action_nearby};
        Class<?>[] screens = {frag_grouproom.class, frag_senario.class, fragSetting.class, MainDesktop.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            Class<?> screen = screens[i];
            waitFor(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        }
    }

    /** With a second gateway made active, SocketService's feed changes a key on the desktop and on the open relay
     * screen, and the open thermostat's values. (It finds the gateway by autoip(), so the row it reads can't show.) */
    @Test
    public void feedOfActiveGatewayUpdatesDesktopRelayAndThermostat() {
        Application app = RuntimeEnvironment.getApplication();
        dbgateway db = new dbgateway(app);
        db.insertGateway("Home", "11111111", "203.0.113.10", 0, "admin", "YOUR_PASSWORD");
        db.insertGateway("Office", "22222222", "203.0.113.20", 0, "admin", "YOUR_PASSWORD");
        Intent office = new Intent(app, act_gateway.class).putExtra("id", 2);
        Robolectric.buildActivity(act_gateway.class, office).setup().get().btnactive_click(null);
        openDesktop();
        assertEquals("2 Office 2", program.defaultid + " " + program.Gateway_name + " " + db.getAllGateway().size());
        Robolectric.buildService(SocketService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);

        int[] polls = {0}; // the gateway feeds only connections it has accepted: repeat the first change until it shows
        waitFor(() -> {
            if (polls[0]++ % 25 == 0)
                gateway("Light/api/changerele", "id", "10", "status", "0");
            return "10,0".equals(key(0, 0).findViewById(R.id.lblLabel).getTag());
        });

        open(0, -1, actLight.class);
        gateway("Light/api/changerele", "id", "10", "status", "1");
        waitFor(() -> actLight.gridView.getChildCount() == 1
                && "10,1".equals(actLight.gridView.getChildAt(0).findViewById(R.id.lblLabel).getTag()));

        actTermoostat thermostat = open(2, -1, actTermoostat.class);
        gateway("Termoostat/api/changeTermoostat", "id", "60", "fan", "1", "temp", "30", "iscool", "true", "ispower", "true", "issleep", "false");
        waitFor(() -> texts(thermostat, R.id.txttemp).equals("30"));
        assertEquals("فن ۱ سرمایش 21", texts(thermostat, R.id.lblfansts, R.id.lblmodests, R.id.lbltempsts));
    }

    /** The feed takes a message split over two reads, or sharing a read with the next; once the service is destroyed
     * its thread closes the connection and makes no new one. (A feed of its own, as the gateway writes each whole.) */
    @Test
    public void feedTakesSplitAndJoinedMessagesAndEndsWithTheService() throws IOException {
        openDesktop();
        Socket old = SocketService.socket;
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class,
                shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> SocketService.socket != old && SocketService.socket.isConnected());
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketService.Ip = "127.0.0.1";
            SocketService.port = server.getLocalPort();
            SocketService.socket.close();
            Socket feed = server.accept();
            String off = "{\"command\":\"status\",\"id\":10,\"status\":[0]}", on = "{\"command\":\"status\",\"id\":20,\"status\":[1,0]}";
            feed.getOutputStream().write((off + on.substring(0, 9)).getBytes());
            waitFor(() -> "0".equals(program._gridDevice.get(0).Pin[0].Status));
            feed.getOutputStream().write(on.substring(9).getBytes());
            waitFor(() -> "1".equals(program._gridDevice.get(4).Pin[0].Status));

            service.destroy();
            feed.setSoTimeout(5000);
            assertEquals(-1, feed.getInputStream().read());
            server.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }

    /** A change made by someone else: the gateway applies it and sends it on its feed. */
    private static void gateway(String method, String... params) {
        JsonObject p = new JsonObject();
        for (int i = 0; i < params.length; i += 2)
            p.addProperty(params[i], params[i + 1]);
        Gateway.rpc(method, p);
    }
}
