/*
 * Drives the forgotten-password screen from the login screen through three submissions in order:
 * an empty field, an unknown address, then a known user name. The empty case is checked at once
 * because nothing is sent, while the two later ones wait for a toast because they go through the
 * cloud.
 */
package com.dravavik.ngv.senveera.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.dravavik.ngv.senveera.AppTest;
import com.dravavik.ngv.senveera.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standins.Cloud;

/** Job 4: the forgotten-password screen asks the cloud to mail a reset; an empty field sends nothing. */
public class ForgetPasswordTest extends AppTest {
    @Test
    public void emptySendsNothingUnknownFailsKnownUserIsMailed() {
        actlogin login = Robolectric.buildActivity(actlogin.class).setup().get();
        login.btnforfetpass_click(null);
        actForgetPassword forget = next(login, actForgetPassword.class);
        EditText address = forget.findViewById(R.id.txtusername);
        assertEquals("", address.getText().toString());
        forget.btn_forgetpass(null);
        // Both nulls show the empty submission raised neither a toast nor a progress dialog, so no
        // request started.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        address.setText("nobody@login.example");
        forget.btn_forgetpass(null);
        waitForToast(forget.getString(R.string.cantaccess));
        address.setText("owner");
        forget.btn_forgetpass(null);
        waitForToast(forget.getString(R.string.sendmailpass));
        // Only the last, known user got a mail; the unknown address added nothing to Cloud.mails.
        assertEquals(Collections.singletonList(Cloud.OWNER_MAIL), Cloud.mails);
    }
}
