/*
 * Takes a new user from the login screen through the sign-up form and the SMS activation-code
 * screen to a signed-in session, and checks the form's rules and the code screen's countdown. The
 * countdown runs from program.startTime, so tests set that field to put the clock near the end of
 * its 480 s window or at a fresh start. SmsServer holds the code sent to each mobile, which lets a
 * test type the right code and check whether a send happened at all. Finished screens pass their
 * results back through returnResult, which fills the login form with the new account.
 */
package com.dravavik.ngv.senveera.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dravavik.ngv.senveera.AppTest;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.Cloud;
import standins.SmsServer;

/** Job 3: sign up with an SMS code, then sign in with the new account; the sign-up rules. */
public class SignUpTest extends AppTest {
    /**
     * Eleven digits; the ten-digit variant in the rule checks is refused.
     */
    static final String MOBILE = "09121234567";

    @Test
    public void signUpWithSmsCodeFillsLoginAndSignsIn() {
        actlogin login = Robolectric.buildActivity(actlogin.class).setup().get();
        login.btn_signup_click(null);
        actSignUp signUp = next(login, actSignUp.class);
        // The mail is left empty and the passwords differ, so the first tap stops on the local
        // mismatch check and its toast is read without waiting.
        fill(signUp, "Sara Ahmadi", MOBILE, "", "secret1", "secret2");
        signUp.btn_signup(null);
        assertEquals(signUp.getString(R.string.notsamepass), ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.txtreppassword, "secret1");
        signUp.btn_signup(null);
        waitForToast(signUp.getString(R.string.sendmailpass));

        actEnterActivationCode code = next(signUp, actEnterActivationCode.class);
        // The countdown text appears only after the screen starts, so the test waits for it before
        // entering a code.
        waitFor(() -> ((TextView) code.findViewById(R.id.txttime)).getText().length() > 0);
        type(code, R.id.txtactivationcode, "1");
        code.btn_ok(null);
        waitForToast(code.getString(R.string.invaliddata));
        assertFalse(code.isFinishing());
        // A wrong code neither closes the screen nor creates the account, which is looked up under
        // the mobile-based address.
        assertNull(Cloud.user(MOBILE + "@login.example"));

        type(code, R.id.txtactivationcode, SmsServer.code(MOBILE));
        code.btn_ok(null);
        waitForToast(code.getString(R.string.signupsaccessfully));
        assertTrue(code.isFinishing());
        // The code screen's result closes the sign-up screen, and the sign-up screen's own result
        // then fills the login form with the mobile and password.
        returnResult(code, signUp);
        assertTrue(signUp.isFinishing());
        returnResult(signUp, login);
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.txtusername)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.txtpassword)).getText().toString());

        login.btn_login(null);
        waitFor(login::isFinishing);
        assertEquals("Sara Ahmadi", program._userinfo.firstName);
        next(login, actMasterList.class);
        // The new account owns no gateways, so the list loads with zero rows; the adapter check
        // tells a loaded empty list from one not loaded yet.
        waitFor(() -> actMasterList.gridView.getAdapter() != null && actMasterList.gridView.getCount() == 0);
    }

    /** Each field check stops the send; the mail may be empty; a code sent less than 480 s ago is reused until
     * the mobile changes; the website button opens the site. */
    @Test
    public void fieldChecksStopSendAndRecentCodeIsReused() {
        actSignUp signUp = Robolectric.buildActivity(actSignUp.class).setup().get();
        // Rows are an empty name, a ten-digit mobile, a mail the form rejects, a five-character
        // password, and a mismatched repeat alongside a valid mail, each with its expected toast.
        String[][] bad = {
                {"", MOBILE, "", "secret1", "secret1", signUp.getString(R.string.invaliddata)},
                {"Sara", "0912123456", "", "secret1", "secret1", signUp.getString(R.string.invaliddata)},
                {"Sara", MOBILE, "sara@mail", "secret1", "secret1", "Invalid email address"},
                {"Sara", MOBILE, "", "12345", "12345", signUp.getString(R.string.Invalidpassword)},
                {"Sara", MOBILE, "sara@mail.example", "secret1", "secret2", signUp.getString(R.string.notsamepass)}};
        for (String[] b : bad) {
            fill(signUp, b[0], b[1], b[2], b[3], b[4]);
            signUp.btn_signup(null);
            // The assertion message joins the row's first four fields, so a failure names the row.
            assertEquals(b[0] + b[1] + b[2] + b[3], b[5], ShadowToast.getTextOfLatestToast());
        }
        // With no screen started and no SMS code stored, none of the bad rows got past the checks.
        assertNull(shadowOf(signUp).getNextStartedActivity());
        assertNull(SmsServer.code(MOBILE));

        // The last row left its valid mail in place, so this send also shows that a filled-in mail
        // passes.
        type(signUp, R.id.txtreppassword, "secret1");
        signUp.btn_signup(null);
        waitForToast(signUp.getString(R.string.sendmailpass));
        String first = SmsServer.code(MOBILE), key = next(signUp, actEnterActivationCode.class).getIntent().getStringExtra("SecreteKey");
        assertNotNull(first);
        // A second tap inside the window sends no new SMS: it shows validoldcode and starts the
        // code screen again with the same SecreteKey.
        signUp.btn_signup(null);
        assertEquals(signUp.getString(R.string.validoldcode), ShadowToast.getTextOfLatestToast());
        assertEquals(key, next(signUp, actEnterActivationCode.class).getIntent().getStringExtra("SecreteKey"));

        // A different mobile ends the reuse: a code is sent to the new number and the key changes.
        type(signUp, R.id.txtmobile, "09127654321");
        signUp.btn_signup(null);
        // The new send is confirmed by the code screen starting, so the test waits on that rather
        // than on a toast.
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertNotNull(SmsServer.code("09127654321"));
        assertFalse(key.equals(next(signUp, actEnterActivationCode.class).getIntent().getStringExtra("SecreteKey")));

        signUp.btnafree_click(null);
        Intent site = shadowOf(signUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://app.example", site.getDataString());
    }

    /** The countdown shows the seconds left of 480 and closes the screen when none are left; an empty code sends nothing. */
    @Test
    public void countdownClosesActivationScreenAndEmptyCodeSendsNothing() {
        // Worked case: 470 000 ms before now leaves 480 − 470 = 10 s of the window, so the shown
        // count must be between 1 and 10.
        program.startTime = System.currentTimeMillis() - 470_000;
        Intent intent = new Intent().putExtra("mobile", MOBILE).putExtra("SecreteKey", "k");
        actEnterActivationCode code = Robolectric.buildActivity(actEnterActivationCode.class, intent).setup().get();
        // With the code field empty, the tap shows invaliddata and opens no progress dialog.
        code.btn_ok(null);
        assertEquals(code.getString(R.string.invaliddata), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        TextView time = code.findViewById(R.id.txttime);
        waitFor(() -> time.getText().length() > 0);
        int left = Integer.parseInt(time.getText().toString());
        assertTrue(left + " s left", left > 0 && left <= 10);
        // Moving startTime back another 10 s takes the clock past 480 s, so the countdown must
        // close the screen.
        program.startTime -= 10_000;
        waitFor(code::isFinishing);
    }

    /** A send the SMS server refuses leaves no code to reuse: the next tap asks for one again. */
    @Test
    public void refusedSmsSendIsNotReusedAsSentCode() {
        actSignUp signUp = Robolectric.buildActivity(actSignUp.class).setup().get();
        fill(signUp, "Sara", MOBILE, "", "secret1", "secret1");
        // With SmsServer refusing, the error toast follows and no code screen starts.
        SmsServer.outOfService();
        signUp.btn_signup(null);
        waitForToast("Service unavailable");
        assertNull(shadowOf(signUp).getNextStartedActivity());
        // After the reset, the same form sends again instead of reusing the refused attempt, and
        // the code screen starts with a key.
        SmsServer.reset();
        signUp.btn_signup(null);
        waitForToast(signUp.getString(R.string.sendmailpass));
        assertNotNull(SmsServer.code(MOBILE));
        assertNotNull(next(signUp, actEnterActivationCode.class).getIntent().getStringExtra("SecreteKey"));
    }

    /** Cancel closes the activation screen, and its countdown stops with it. */
    @Test
    public void cancelledActivationScreenStopsCountdown() {
        program.startTime = System.currentTimeMillis();
        ActivityController<actEnterActivationCode> screen = Robolectric.buildActivity(actEnterActivationCode.class,
                new Intent().putExtra("mobile", MOBILE).putExtra("SecreteKey", "k")).setup();
        TextView time = screen.get().findViewById(R.id.txttime);
        waitFor(() -> time.getText().length() > 0);
        screen.get().btn_cancel(null);
        // Destroying the activity after cancel leaves only a countdown that outlived the screen
        // able to write to the label.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The label is blanked and must stay blank through 1.5 s of real time.
        time.setText("");
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("", time.getText().toString());
    }

    /**
     * Values follow the order of ids: full name, mobile, mail, password, repeat; fewer than five
     * values throws.
     */
    private static void fill(actSignUp screen, String... values) {
        int[] ids = {R.id.txtfullname, R.id.txtmobile, R.id.txtmail, R.id.txtpassword, R.id.txtreppassword};
        for (int i = 0; i < ids.length; i++)
            type(screen, ids[i], values[i]);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Hands the finished screen's result to the one that started it, as the system would. */
    private static void returnResult(Activity finished, Activity starter) {
        // Delivers the finished screen's result code and result intent, matched by the intent that
        // started it.
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
