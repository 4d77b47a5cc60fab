package com.dravavik.ngv.senveera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.dravavik.ngv.senveera.Desktop.*;
import com.dravavik.ngv.senveera.user.*;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import java.util.*;
import java.util.function.Predicate;

import standins.Gateway;

/** Guest mode on the gateway stand-in. Desktop positions after the app's sort: 0 Hall (id 10), 1 Water cooler (50),
 * 2 Thermostat (60), 3 RGB (80), 4 Kitchen (20), 5 Living room (30), 6 IR (70), 7 Bedroom (40). */
public abstract class GuestScreens extends AppTest {
    protected MainActivity main;

    /** The login screen's guest button; the desktop once it shows the gateway's eight devices. */
    protected MainActivity openDesktop() {
        actlogin login = Robolectric.buildActivity(actlogin.class).setup().get();
        login.btn_logingust(null);
        main = next(login, MainActivity.class);
        waitFor(() -> MainDesktop.gridView.getAdapter() != null && MainDesktop.gridView.getAdapter().getItemCount() == 8);
        return main;
    }

    /** A device's screen, opened by a tap on its name on the desktop (key -1) or on one of its keys. */
    protected <T extends Activity> T open(int position, int key, Class<T> screen) {
        if (main == null)
            openDesktop();
        if (key < 0)
            row(position).findViewById(R.id.lblLabel).performClick();
        else
            tapKey(position, key);
        return next(main, screen);
    }

    /** The desktop row of the device at this position, scrolled into view. */
    protected static View row(int position) {
        MainDesktop.gridView.scrollToPosition(position);
        waitFor(() -> MainDesktop.gridView.findViewHolderForAdapterPosition(position) != null);
        return MainDesktop.gridView.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static View key(int position, int k) {
        GridView keys = row(position).findViewById(R.id.gridSubDevice);
        waitFor(() -> keys.getChildCount() > k);
        return keys.getChildAt(k);
    }

    protected static void tapKey(int position, int k) {
        ((GridView) row(position).findViewById(R.id.gridSubDevice)).performItemClick(key(position, k), k, 0);
    }

    /** Does what sends a request; waits until the app has taken the answer (TransDevice1 makes new devices). */
    protected static void send(Runnable action) {
        Object before = program._gridDevice.get(0);
        action.run();
        waitFor(() -> program._gridDevice.get(0) != before);
    }

    /** The gateway's live state of a device. */
    protected static JsonObject device(int id) {
        for (JsonElement d : Gateway.state().getAsJsonArray("devices"))
            if (d.getAsJsonObject().get("id").getAsInt() == id)
                return d.getAsJsonObject();
        throw new AssertionError(id);
    }

    /** The gateway's live strStatus of a device's key. */
    protected static JsonObject state(int id, int k) {
        return device(id).getAsJsonArray("pins").get(k).getAsJsonObject().getAsJsonObject("strStatus");
    }

    protected static String values(JsonObject state, String... names) {
        StringJoiner all = new StringJoiner(" ");
        for (String name : names)
            all.add(state.get(name).getAsString());
        return all.toString();
    }

    protected static String texts(Activity screen, int... ids) {
        return texts(screen.getWindow().getDecorView(), ids);
    }

    protected static String texts(View view, int... ids) {
        StringJoiner all = new StringJoiner(" ");
        for (int id : ids)
            all.add(((TextView) view.findViewById(id)).getText());
        return all.toString();
    }

    protected static List<View> views(View root, Predicate<View> which) {
        List<View> found = new ArrayList<>();
        if (which.test(root))
            found.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(views(((ViewGroup) root).getChildAt(i), which));
        return found;
    }
}
