/*
 * Walks the owner from the gateway list through settings into the profile and the screens it
 * opens: the user edit, the password change, and the family list with its remove and add screens.
 * Each step checks both the screen and the cloud's stored record, so a change is proven to reach
 * the server and not just the view. Results the system would deliver on return are handed back
 * with receiveResult on the starting screen. That is how the profile redraws its avatar, the
 * family list reloads, and a sign-out closes settings and then the list.
 */
package com.dravavik.ngv.senveera.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavik.ngv.senveera.AppTest;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.setting.actsetting;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standins.Cloud;

/** Job 7: the profile (mail, avatar, edit, sign out), the password change and the family. */
public class ProfileTest extends AppTest {
    /**
     * Held in fields so a test can hand results back to the list and settings after the profile
     * closes.
     */
    private actMasterList list;
    private actsetting setting;

    /** The owner signs in and opens the profile from the gateway list's settings. */
    private actUserProfile openProfile() {
        // Sets the list and setting fields as it goes, so tests that use it can later reach those
        // screens.
        list = signIn("owner", Cloud.OWNER_PASSWORD);
        list.btn_setting_click(null);
        setting = next(list, actsetting.class);
        setting.btnUserInfo_click(null);
        return nextOnceStarted(setting, actUserProfile.class);
    }

    /**
     * Reads the width of the bitmap in imgpic; the cast fails if the view holds anything but a
     * BitmapDrawable.
     */
    private static int avatarWidth(Activity screen) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imgpic)).getDrawable()).getBitmap().getWidth();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsMailEditsNameAndPictureThenSignsOut() throws Exception {
        actUserProfile profile = openProfile();
        assertEquals(Cloud.OWNER_MAIL, text(profile, R.id.lblusermail));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rluserfamily).getVisibility());
        // 32 px identifies the built-in picture before any is picked.
        assertEquals(32, avatarWidth(profile)); // the built-in picture

        profile.btn_userprofile(null);
        actUserEdit edit = next(profile, actUserEdit.class);
        // The edit screen fills its fields after loading the user, so the test waits for the name
        // before reading the others.
        waitFor(() -> text(edit, R.id.txtname).equals("Owner"));
        assertEquals("Home", text(edit, R.id.txtfamily));
        assertEquals(Cloud.OWNER_MAIL, text(edit, R.id.txtmail));
        type(edit, R.id.txtname, "Sara");
        type(edit, R.id.txtfamily, "Karimi");
        edit.selectimage_click(null);
        // Picking goes through a started ACTION_PICK activity, which the test answers with a file
        // Uri in place of a gallery.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 200 by 200 PNG in a temporary file gives the picked picture a known size for the width
        // check further down.
        File picture = File.createTempFile("avatar", ".png");
        picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        edit.btn_edit(null);
        waitFor(edit::isFinishing);
        JsonObject saved = Cloud.user(Cloud.OWNER_MAIL);
        assertEquals("Sara Karimi", saved.get("firstName").getAsString() + " " + saved.get("lastName").getAsString());
        // The profile redraws its avatar when the edit screen returns, even with RESULT_CANCELED.
        shadowOf(profile).receiveResult(new Intent(profile, actUserEdit.class), Activity.RESULT_CANCELED, null);
        assertEquals(100, avatarWidth(profile)); // 200 px picked, halved to stay near 80 px

        profile.usr_logout_click(null);
        assertTrue(profile.isFinishing());
        // Sign-out blanks the stored token instead of removing it, so a read with a null default
        // gives the empty string.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(profile).getString("tocken", null));
        assertNull(program._userinfo);
        // The sign-out travels as RESULT_OK first to settings, which finishes, and then to the
        // list, which opens the login screen, so the results are handed back in that order.
        shadowOf(setting).receiveResult(new Intent(setting, actUserProfile.class), Activity.RESULT_OK, null);
        assertTrue(setting.isFinishing());
        shadowOf(list).receiveResult(new Intent(list, actsetting.class), Activity.RESULT_OK, null);
        assertFalse(next(list, actlogin.class).isFinishing());
    }

    /** A picked file that isn't a picture, and a mail another user has, are refused; the edit stays open. */
    @Test
    public void editRefusesNonPictureAndTakenMail() throws Exception {
        actUserProfile profile = openProfile();
        profile.btn_userprofile(null);
        actUserEdit edit = next(profile, actUserEdit.class);
        waitFor(() -> text(edit, R.id.txtname).equals("Owner"));
        File notes = File.createTempFile("notes", ".txt");
        notes.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a picture".getBytes());
        }
        edit.selectimage_click(null);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(notes)));
        // The toast for a file that does not decode as a picture is there at once, without
        // waiting, and the edit stays usable.
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        // This mail belongs to the family member, so the cloud refuses the edit.
        type(edit, R.id.txtmail, Cloud.FAMILY_MAIL);
        edit.btn_edit(null);
        waitForToast(edit.getString(R.string.cantaccess));
        assertFalse(edit.isFinishing());
        // After the refusal, both the local user info and the cloud record still hold the owner's
        // mail.
        assertEquals(Cloud.OWNER_MAIL, program._userinfo.email);
        assertEquals(Cloud.OWNER_MAIL, Cloud.user(Cloud.OWNER_MAIL).get("email").getAsString());
    }

    /** Each field check, the server's answer to a wrong current password, and the new tokens stored on success. */
    @Test
    public void changePasswordChecksFieldsThenStoresNewTokens() {
        // Signs in without opening the profile because the password screen is built directly. The
        // tokens are read before any change so the success can be compared against them.
        list = signIn("owner", Cloud.OWNER_PASSWORD);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(list);
        String token = preferences.getString("tocken", ""), refresh = preferences.getString("refreshtocken", "");
        actChangePassword screen = Robolectric.buildActivity(actChangePassword.class).setup().get();
        // Each row holds current password, new password, repeat and the expected toast: a
        // four-character current password, a four-character new one, and a repeat that differs.
        // The toast is read without waiting, so these checks stop the tap before any request.
        String[][] refused = {{"abcd", "secret9", "secret9", "اطلاعات وارد شده معتبر نیست"},
                {Cloud.OWNER_PASSWORD, "abcd", "abcd", "اطلاعات وارد شده معتبر نیست"},
                {Cloud.OWNER_PASSWORD, "secret9", "secret8", "رمز عبور و تکرار آن یکسان نیستند"}};
        for (String[] c : refused) {
            type(screen, R.id.txtoldusername, c[0]);
            type(screen, R.id.txtnewusername, c[1]);
            type(screen, R.id.txtrepnewusername, c[2]);
            // Clearing toasts before each tap keeps the previous row's toast from satisfying the
            // assertion.
            ShadowToast.reset();
            screen.btn_changepass(null);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // The fields still hold the last row. Making the repeat match passes every local check, so
        // the wrong current password reaches the server and its own message is expected.
        type(screen, R.id.txtrepnewusername, "secret9");
        type(screen, R.id.txtoldusername, "wrong1");
        screen.btn_changepass(null);
        waitForToast("Current password doesn't match!");
        assertFalse(screen.isFinishing());

        type(screen, R.id.txtoldusername, Cloud.OWNER_PASSWORD);
        screen.btn_changepass(null);
        waitForToast("رمز عبور با موفقیت تغییر کرد");
        assertTrue(screen.isFinishing());
        // Success replaces both stored tokens, and the tok- prefix shows the new access token came
        // from Cloud.
        assertFalse(preferences.getString("tocken", token).equals(token));
        assertFalse(preferences.getString("refreshtocken", refresh).equals(refresh));
        assertTrue(preferences.getString("tocken", "").startsWith("tok-"));
    }

    /** The owner, first in the server's list, isn't shown; a tap opens the removal of that user; a user added by mail. */
    @Test
    public void familyListsOtherUsersRemovesOneAndAddsOneByMail() {
        actUserProfile profile = openProfile();
        profile.btn_CreateNewUser(null);
        actFamilyList family = next(profile, actFamilyList.class);
        GridView grid = family.findViewById(R.id.gridFamily);
        // Only one row appears even though the server's list has the owner first, as the next line
        // checks.
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals(Cloud.OWNER_MAIL, program._tmplist.users.data[0].name);

        // Row 0 is therefore the family member, whose mail and id the removal screen receives.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        actRemoveUser remove = next(family, actRemoveUser.class);
        assertEquals(Cloud.FAMILY_MAIL, text(remove, R.id.txtName));
        assertEquals(Cloud.FAMILY_ID, remove.id);
        remove.btnok_click(null);
        waitFor(remove::isFinishing);
        assertNull(Cloud.user(Cloud.FAMILY_MAIL));
        // Returning RESULT_OK from the removal screen reloads the family list, which ends with no
        // rows.
        shadowOf(family).receiveResult(new Intent(family, actRemoveUser.class), Activity.RESULT_OK, null);
        waitFor(() -> grid.getChildCount() == 0);

        family.btnAddUser_Click(null);
        actNewUser add = next(family, actNewUser.class);
        type(add, R.id.txtmail, "sister@login.example");
        // Adding by mail sends an invitation, and Cloud.mails holds only that address because no
        // other mail went out in this test.
        add.btnok_click(null);
        waitForToast("ارسال شد، پیام‌های خود را بررسی کنید");
        assertEquals("[sister@login.example]", Cloud.mails.toString());
        add.btncans_click(null);
        // A cancelled return from the add screen still reloads the list, which then shows the
        // invited address.
        shadowOf(family).receiveResult(new Intent(family, actNewUser.class), Activity.RESULT_CANCELED, null);
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("sister@login.example", ((TextView) grid.getChildAt(0).findViewById(R.id.lblLabel)).getText().toString());
    }

    /** The family list the cloud refuses (the session expired meanwhile) says so and lists nobody. */
    @Test
    public void familyListAfterSessionExpiredSaysSo() {
        actUserProfile profile = openProfile();
        // Expiring the tokens after the profile is open makes only the family request fail, while
        // every screen up to it loaded normally.
        Cloud.expireTokens();
        profile.btn_CreateNewUser(null);
        actFamilyList family = next(profile, actFamilyList.class);
        waitForToast(family.getString(R.string.cantaccess));
        assertEquals(0, ((GridView) family.findViewById(R.id.gridFamily)).getChildCount());
    }
}
