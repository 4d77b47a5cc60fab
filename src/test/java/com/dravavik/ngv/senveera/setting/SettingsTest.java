/*
 * Exercises the settings screen opened from the gateway list and the settings tab of the main
 * screen, checking toasts, the LANG entry in default shared preferences and the Cloud's claim
 * records. A test signs in to get an actMasterList. connect() taps that list's first gateway to
 * reach MainActivity, and settingsTab() switches the main screen's bottom navigation to the
 * settings fragment. Between steps the tests edit Gateway and Cloud state to steer each request to
 * one outcome: the online flag, the logins list, a released claim and expired tokens.
 */
package com.dravavik.ngv.senveera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dravavik.ngv.senveera.AppTest;
import com.dravavik.ngv.senveera.Desktop.actLight;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.devicemanager.actStartAddDevice;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.senario.ScenarioTest;
import com.dravavik.ngv.senveera.user.actMasterList;
import com.dravavik.ngv.senveera.user.actUserProfile;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.Request;
import standins.Cloud;
import standins.Gateway;

/** Jobs 6 and 17: the settings screen of the gateway list and the settings tab of the main screen. */
public class SettingsTest extends AppTest {
    /** Taps the account's gateway in the list: the RPC DeviceList1 loads its devices and the main screen opens. */
    private static MainActivity connect(actMasterList list) {
        // gridView is a static field of actMasterList, so it holds the list shown most recently,
        // and row 0 is the account's gateway.
        GridView grid = actMasterList.gridView;
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        MainActivity main = nextOnceStarted(list, MainActivity.class);
        // A non-empty device list shows that DeviceList1 answered before the main screen is used.
        assertFalse(program._gridDevice.isEmpty());
        return main;
    }

    private static String customerOfGateway() {
        // Returns the id inside the gateway's customerId object in the Cloud, which the claim test
        // compares against NO_CUSTOMER and CUSTOMER_ID.
        return Cloud.device(Cloud.GATEWAY_ID).getAsJsonObject("customerId").get("id").getAsString();
    }

    @Test
    public void settingsOpenProfileWithoutFamilyForNonOwnerLanguageDeviceManagerAndAddDevice() {
        // The family account is not the owner, so its profile screen hides the family section.
        actMasterList list = signIn("family", Cloud.FAMILY_PASSWORD);
        connect(list);
        list.btn_setting_click(null);
        actsetting setting = next(list, actsetting.class);
        assertEquals(Cloud.FAMILY_MAIL, ((TextView) setting.findViewById(R.id.lblusermail)).getText().toString());

        setting.btnUserInfo_click(null);
        actUserProfile profile = nextOnceStarted(setting, actUserProfile.class);
        assertEquals(View.GONE, profile.findViewById(R.id.rluserfamily).getVisibility());

        setting.ChangeLanguage(null);
        actChoiceLanguage language = next(setting, actChoiceLanguage.class);
        // Persian is checked at first, so choosing English below is a real change.
        assertTrue(((RadioButton) language.findViewById(R.id.radfar)).isChecked());
        ((RadioButton) language.findViewById(R.id.raden)).setChecked(true);
        language.btnOK_click(null);
        assertTrue(language.isFinishing());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(setting).getString("LANG", ""));
        // The language screen's OK result is fed back by hand. The settings screen then finishes
        // and starts again, this time in English.
        shadowOf(setting).receiveResult(new Intent(setting, actChoiceLanguage.class), Activity.RESULT_OK, null);
        assertTrue(setting.isFinishing());
        actsetting english = next(setting, actsetting.class);
        // The fourth child of the mail label's parent is the profile button, and its English text
        // shows that the restarted screen uses the new language.
        View profileButton = ((ViewGroup) english.findViewById(R.id.lblusermail).getParent()).getChildAt(3);
        assertEquals("Profile", ((TextView) profileButton).getText().toString());

        english.btnDeviceManager_click(null);
        next(english, actLight.class);
        english.btnAddDevive_onclick(null);
        next(english, actStartAddDevice.class);
    }

    /** Add this gateway to the account: signed out it asks to sign in; an offline gateway, an already claimed one
     * (it stays) and a released one, which the claim gives back to the account (the screen closes, the list reloads). */
    @Test
    public void addGatewayToAccountAnswers() throws Exception {
        // An activity built before any sign-in takes the signed-out path and asks the user to sign
        // in first.
        Robolectric.buildActivity(actsetting.class).setup().get().btngateway_click(null);
        waitForToast("ابتدا وارد حساب کاربری شوید");

        actMasterList list = signIn("owner", Cloud.OWNER_PASSWORD);
        list.btn_setting_click(null);
        actsetting setting = next(list, actsetting.class);
        // While the gateway is offline, the tap only toasts that the device has no internet.
        Gateway.state().addProperty("online", false);
        setting.btngateway_click(null);
        waitForToast("دستگاه به اینترنت متصل نیست");

        Gateway.state().addProperty("online", true);
        setting.btngateway_click(null);
        waitForToast("این دستگاه پیش‌تر به حساب کاربری افزوده شده است");
        // The gateway is already claimed by this account, so the tap is answered with a toast and
        // the screen stays open.
        assertFalse(setting.isFinishing());

        // Releases the claim directly through the Cloud's API with the owner's token, so the next
        // tap finds the gateway free.
        Request release = new Request.Builder().url(program.ClaudURL + "api/customer/device/" + Gateway.name() + "/claim")
                .header("X-Authorization", "Bearer " + program._log.token).delete().build();
        ServiceLocator.getInstance().getOkHttpClient().newCall(release).execute().close();
        assertEquals(Cloud.NO_CUSTOMER, customerOfGateway());
        setting.btngateway_click(null);
        waitFor(setting::isFinishing);
        // The claim gives the gateway back to the owner's customer, and the screen closes.
        assertEquals(Cloud.CUSTOMER_ID, customerOfGateway());

        // Keeps the current list object so the wait below can tell a reloaded list apart from the
        // old one.
        Object shown = program._GridData;
        // Resuming the gateway list starts a reload; a new list object, two rows and IsRefresh
        // false together mean the reload has finished.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        waitFor(() -> program._GridData != shown && actMasterList.gridView.getChildCount() == 2);
        assertFalse(actMasterList.IsRefresh);
    }

    private static View settingsTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_setting);
        // Fragment replacement is asynchronous, so the wait lasts until the container holds a
        // fragSetting.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof fragSetting);
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** A gateway that refuses the tab's request (its password changed) and a cloud that refuses the claim (the
     * token expired) are told, on the tab and on the settings screen. */
    @Test
    public void refusedAddToAccountIsTold() {
        actMasterList list = signIn("owner", Cloud.OWNER_PASSWORD);
        View tab = settingsTab(connect(list));
        JsonArray logins = Gateway.state().getAsJsonArray("logins");
        // The original logins array is kept and put back below, so only this one request is
        // refused.
        Gateway.state().add("logins", new JsonArray());
        tab.findViewById(R.id.rlAddToPanel).performClick();
        waitForToast("دسترسی امکان پذیر نیست");
        Gateway.state().add("logins", logins);

        // With expired tokens the Gateway still answers but the Cloud refuses the claim, both on
        // the tab and on the settings screen.
        Cloud.expireTokens();
        tab.findViewById(R.id.rlAddToPanel).performClick();
        waitForToast("Cant Claim");
        list.btn_setting_click(null);
        actsetting setting = next(list, actsetting.class);
        // Reset so the second wait matches this screen's own toast rather than the tab's.
        ShadowToast.reset();
        setting.btngateway_click(null);
        waitForToast("Cant Claim");
        assertFalse(setting.isFinishing());
    }

    /** Leaving the settings tab before the gateway answers: the late answer is dropped. */
    @Test
    public void addToAccountAnswerAfterLeavingTheTabIsDropped() throws Exception {
        MainActivity main = connect(signIn("owner", Cloud.OWNER_PASSWORD));
        View tab = settingsTab(main);
        // The tab is left right after the tap, then the looper runs for a second so the late
        // answer arrives. crashesWhile must report nothing for fragSetting, shown as "[]".
        assertEquals("[]", ScenarioTest.crashesWhile(fragSetting.class, () -> {
            tab.findViewById(R.id.rlAddToPanel).performClick();
            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_favorites);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }));
    }

    @Test
    public void settingsTabTogglesLanguageAddsToPanelAndOpensScreens() {
        actMasterList list = signIn("owner", Cloud.OWNER_PASSWORD);
        MainActivity main = connect(list);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_setting);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof fragSetting);
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(Cloud.OWNER_MAIL, ((TextView) tab.findViewById(R.id.lblusermail)).getText().toString());

        tab.findViewById(R.id.rlchangelang).performClick();
        // One tap on the language row switches to English at once, both in program.Lang and in the
        // stored LANG preference.
        assertEquals("en", program.Lang);
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(main).getString("LANG", ""));

        tab.findViewById(R.id.rlAddToPanel).performClick();
        // The expected text comes from the string resources, so it matches whichever language is
        // now active.
        waitForToast(main.getString(R.string.claimed));

        // The rows open the device manager, the add-device flow and the user profile in turn.
        tab.findViewById(R.id.rldeviceManager).performClick();
        next(main, actLight.class);
        tab.findViewById(R.id.rladdDevice).performClick();
        next(main, actStartAddDevice.class);
        tab.findViewById(R.id.rlUserInfo).performClick();
        next(main, actUserProfile.class);
    }
}
