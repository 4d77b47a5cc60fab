package com.dravavik.ngv.senveera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dravavik.ngv.senveera.user.actMasterList;
import com.dravavik.ngv.senveera.user.actlogin;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standins.StandIns;

/** Runs each test against fresh stand-ins, with the app's shared state as a new start leaves it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void freshState() {
        StandIns.start();
        StandIns.reset();
        program.IsLocal = true;
        program.Lang = "fa";
        program._log = null;
        program._userinfo = null;
        program.IsOwner = false;
        program.Username = null;
        program.DeviceId = null;
        program._gridDevice.clear();
        program._gridLight.clear();
        program._gridSenario = null;
        program.APip = "127.0.0.1";
    }

    /** Runs the main looper until the condition holds: the app's requests answer on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Starts the screen that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the given screen is the one started last (after a stand-in's answer), then starts it. */
    protected static <T extends Activity> T nextOnceStarted(Activity from, Class<T> screen) {
        waitFor(() -> {
            Intent last = shadowOf(from).peekNextStartedActivity();
            return last != null && last.getComponent() != null && screen.getName().equals(last.getComponent().getClassName());
        });
        return next(from, screen);
    }

    /** Signs in on the login screen (the name before "@login.example") and returns the account's gateway list, loaded. */
    protected static actMasterList signIn(String name, String password) {
        actlogin login = Robolectric.buildActivity(actlogin.class).setup().get();
        ((EditText) login.findViewById(R.id.txtusername)).setText(name);
        ((EditText) login.findViewById(R.id.txtpassword)).setText(password);
        login.btn_login(null);
        waitFor(login::isFinishing);
        actMasterList list = next(login, actMasterList.class);
        waitFor(() -> actMasterList.gridView.getChildCount() > 0);
        return list;
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }
}
