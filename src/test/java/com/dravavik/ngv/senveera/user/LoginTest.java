/*
 * Signs in through actlogin against the cloud and checks the session it leaves in program's static
 * fields. It then clears those fields and restarts the screen to show that the stored token alone
 * restores the session. A second test toggles the password mask and the language buttons, reading
 * the screen's text after each restart to see which language it loaded.
 */
package com.dravavik.ngv.senveera.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.dravavik.ngv.senveera.AppTest;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import standins.Cloud;

/** Job 2: sign in against the cloud, stay signed in, the eye button and the fa/en buttons. */
public class LoginTest extends AppTest {
    @Test
    public void wrongThenRightPasswordOpensGatewayListAndStoredTokenSkipsLogin() {
        actlogin login = Robolectric.buildActivity(actlogin.class).setup().get();
        ((EditText) login.findViewById(R.id.txtusername)).setText("Owner");
        ((EditText) login.findViewById(R.id.txtpassword)).setText("wrong1");
        // The user name was typed as "Owner", yet the later sign-in with the right password
        // succeeds under that spelling.
        login.btn_login(null);
        // The server's own message comes back for the wrong password, and the screen stays open
        // for another try.
        waitForToast("Invalid username or password");
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.txtpassword)).setText(Cloud.OWNER_PASSWORD);
        login.btn_login(null);
        waitFor(login::isFinishing);
        assertEquals(Cloud.OWNER_MAIL, program._userinfo.email);
        assertEquals(Cloud.CUSTOMER_ID, program._log.CustomerId);
        next(login, actMasterList.class);
        waitFor(() -> actMasterList.gridView.getCount() == 2);

        // the next start: the stored token restores the session and opens the list without the login screen
        String token = program._log.token;
        // Clearing both fields makes the fresh login screen depend only on what was stored in the
        // preferences; the asserts below show both are rebuilt, with the same token.
        program._log = null;
        program._userinfo = null;
        actlogin again = Robolectric.buildActivity(actlogin.class).setup().get();
        // A screen that is already finishing right after setup means the form was skipped without
        // any tap.
        assertTrue(again.isFinishing());
        assertEquals(token, program._log.token);
        assertEquals(Cloud.OWNER_MAIL, program._userinfo.email);
        next(again, actMasterList.class);
        waitFor(() -> actMasterList.gridView.getCount() == 2);
    }

    @Test
    public void eyeButtonHidesAndShowsPasswordAndLanguageButtonsRestartScreen() {
        actlogin login = Robolectric.buildActivity(actlogin.class).setup().get();
        EditText password = login.findViewById(R.id.txtpassword);
        // With no transformation method the password starts out visible; each tap on the eye
        // switches it between masked and shown.
        assertNull(password.getTransformationMethod());
        click(login, R.id.imgshowpass);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login, R.id.imgshowpass);
        assertNull(password.getTransformationMethod());

        login.getWindow().getDecorView().findViewWithTag("fa").performClick();
        // Tapping fa here does not finish the screen, but en finishes it and stores "en" under
        // LANG, so the next screen loads English.
        assertFalse(login.isFinishing());
        login.getWindow().getDecorView().findViewWithTag("en").performClick();
        assertTrue(login.isFinishing());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(login).getString("LANG", ""));
        actlogin english = next(login, actlogin.class);
        assertTrue(shows(english, "Sign in"));
        assertFalse(shows(english, "ورود"));

        english.getWindow().getDecorView().findViewWithTag("fa").performClick();
        // Switching back sets program.Lang straight away, and the restarted screen shows the
        // Persian caption again.
        assertEquals("fa", program.Lang);
        assertTrue(shows(next(english, actlogin.class), "ورود"));
    }

    /**
     * Searches the whole window rather than one view, so the caption is found wherever the layout
     * puts it.
     */
    private static boolean shows(actlogin screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
