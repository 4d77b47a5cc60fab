/*
 * Exercises the scenarios tab of the main screen against the scenarios held by standins.Gateway:
 * listing, adding through the command pickers, editing, deleting, running, and the failure toasts
 * when the gateway refuses or cannot be reached. Each screen is driven by hand: next picks up the
 * screen just started, back delivers a finished child's result to its parent, and returned pauses
 * and resumes the main screen before reading the reloaded tab. Saved data is checked on the
 * gateway's JSON, where a scenario has packname, Time as four digits, a seven-character DayofWeek,
 * mode 0 for timed and 1 for manual, delay and its command list.
 */
package com.dravavik.ngv.senveera.senario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dravavik.ngv.senveera.AppTest;
import com.dravavik.ngv.senveera.Desktop.MainDesktop;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.Model.Model_SenarioCommand;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.user.actMasterList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.Cloud;
import standins.Gateway;

/** Job 16: scenarios: the tab's list, add, edit and save, delete, run one. */
public class ScenarioTest extends AppTest {
    /**
     * Toasts for a finished request and for a refused or failed one, compared exactly as they
     * stand.
     */
    static final String DONE = "عملیات با موفقیت انجام شد", FAILED = "دسترسی امکان پذیر نیست";
    ActivityController<MainActivity> main;
    MainActivity home;

    @Before
    public void noPendingChange() {
        // frag_senario.IsChange is static and outlives a test, so each test resets it to false
        // first.
        frag_senario.IsChange = false;
    }

    /** The main screen in guest mode, with the desktop's keys loaded. */
    private MainActivity mainScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Once the refresh row is no longer visible it is clicked, and the test goes on only when
        // program._gridDevice holds the eight devices.
        waitFor(() -> MainDesktop.lnrrefresh.getVisibility() != View.VISIBLE);
        MainDesktop.lnrrefresh.performClick();
        waitFor(() -> program._gridDevice.size() == 8);
        return home = main.get();
    }

    /** The main screen switched to its scenarios tab, with the gateway's list shown. */
    private GridView scenariosTab() {
        return scenariosTab(mainScreen());
    }

    private GridView scenariosTab(MainActivity screen) {
        home = screen;
        screen.findViewById(R.id.action_recents).performClick();
        // Besides an adapter, every row must be laid out as a child, because tap and text read
        // rows with getChildAt.
        waitFor(() -> tab() != null && tab().getAdapter() != null && tab().getChildCount() == tab().getAdapter().getCount());
        return tab();
    }

    private GridView tab() {
        frag_senario f = (frag_senario) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // Null until the container holds the scenarios fragment with its view created, which keeps
        // the waits above polling.
        return f == null || f.getView() == null ? null : f.gridView;
    }

    /** Back on the main screen after the given one closed. */
    private GridView returned(Activity closed) {
        assertTrue(closed.isFinishing());
        // Robolectric does not bring the main screen back when a started screen finishes, so pause
        // and resume are driven here before the reloaded rows are read.
        main.pause().resume();
        waitFor(() -> tab().getChildCount() == tab().getAdapter().getCount());
        return tab();
    }

    /** The child screen closed: its result goes to the screen that started it. */
    private static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // Robolectric matches the child's intent to the request code it was started with; only the
        // result code is passed, with no data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
    }

    private static void tap(GridView grid, int position) {
        waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static JsonArray senarios() {
        return Gateway.state().getAsJsonArray("senarios");
    }

    @Test
    public void tabListsTimedAndManualScenarios() {
        GridView list = scenariosTab();
        assertEquals(2, list.getChildCount());
        assertEquals("Good morning", text(list.getChildAt(0), R.id.lblLabel));
        // A timed scenario's second line shows Time and DayofWeek as stored, 0730 and 1111100; a
        // manual one shows a fixed text instead.
        assertEquals("ساعت : 0730 در روزهای : 1111100", text(list.getChildAt(0), R.id.lblcommand));
        assertEquals("All off", text(list.getChildAt(1), R.id.lblLabel));
        assertEquals("اجرا به صورت دستی توسط کاربر", text(list.getChildAt(1), R.id.lblcommand));
    }

    @Test
    public void addSavesTimedScenarioWithPickedCommands() {
        GridView list = scenariosTab();
        list.getRootView().findViewById(R.id.lnrAddPackage).performClick();
        actAddSenario add = next(home, actAddSenario.class);
        add.btnSave_click(null);
        waitForToast("نام سناریو وارد نشده است");

        add.txtSenarioName.setText("Evening");
        add.btnGetdate_click(null);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked 19:05 shows in the field with a colon and is saved below as 1905.
        picker.updateTime(19, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("19:05", add.txtTime.getText().toString());
        add.chk1.setChecked(true);
        add.chk6.setChecked(true);
        add.txtDelay.setText("5");

        // Row 0 of the add screen's grid opens the command list; row 2 later holds Hood, the
        // second key picked.
        tap(add.gridView, 0);
        ActAddCommand commands = next(add, ActAddCommand.class);
        commands.btnaddDargah_click(null);
        actSelectPinSenario keys = next(commands, actSelectPinSenario.class);
        tap(keys.gridView, 0); // Lamp, on
        tap(keys.gridView, 2); // Hood, on
        tap(keys.gridView, 3); // Chandelier, off
        keys.btnSave_click(null);
        back(commands, keys);
        tap(commands.gridView, 0); // switches the Lamp's command off
        commands.btnok_click(null);
        back(add, commands);

        tap(add.gridView, 2);
        actRemoveCommand remove = next(add, actRemoveCommand.class);
        assertEquals("Hood", text(remove.getWindow().getDecorView(), R.id.devid));
        remove.btnok_click(null);
        back(add, remove);
        add.btnSave_click(null);
        waitForToast(DONE);

        JsonObject saved = senarios().get(2).getAsJsonObject();
        assertEquals("Evening", saved.get("packname").getAsString());
        assertEquals("1905", saved.get("Time").getAsString());
        // chk1 and chk6 fill the first and sixth places: 1000010.
        assertEquals("1000010", saved.get("DayofWeek").getAsString());
        assertEquals(0, saved.get("mode").getAsInt());
        assertEquals(5, saved.get("delay").getAsInt());
        // Lamp, switched off in the command list, and Chandelier remain, while Hood was removed;
        // each saved command keeps its key's PinID with commandMode 0.
        assertEquals("[{\"PinID\":10,\"commandMode\":0,\"command\":\"0\"},{\"PinID\":30,\"commandMode\":0,\"command\":\"0\"}]",
                saved.get("command").toString());
        list = returned(add);
        assertEquals("Evening", text(list.getChildAt(2), R.id.lblLabel));
    }

    @Test
    public void longPressEditsAndSavesThenDeletes() throws Exception {
        GridView list = scenariosTab();
        // The long-press listener is called directly with row 0's view and position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ActManageSenario edit = next(home, ActManageSenario.class);
        assertEquals("Good morning", edit.txtSenarioName.getText().toString());
        assertEquals("07:30", edit.txtTime.getText().toString());
        // The stored 0730 is shown as 07:30, and the edit screen lists the scenario's three
        // commands.
        assertEquals(3, edit.gridView.getAdapter().getCount());
        edit.txtSenarioName.setText("Wake up");
        edit.btnSave_click(null);
        waitForToast(DONE);
        assertEquals("Wake up", senarios().get(0).getAsJsonObject().get("packname").getAsString());
        list = returned(edit);
        assertEquals("Wake up", text(list.getChildAt(0), R.id.lblLabel));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        ActManageSenario delete = next(home, ActManageSenario.class);
        // Clears the DONE toast of the earlier save, so the wait below needs a new one from the
        // delete.
        ShadowToast.reset();
        delete.btndel_click(null);
        waitForToast(DONE);
        assertEquals(1, senarios().size());
        assertEquals(1, returned(delete).getChildCount());
    }

    /** A save that the gateway refuses is told as a failure: the screen stays open and the list stays as it was. */
    @Test
    public void refusedSavesAreToldAndKeepTheList() throws Exception {
        GridView list = scenariosTab();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        ActManageSenario edit = next(home, ActManageSenario.class); // "All off": manual, no day
        // Removing the entry from the gateway after the list was loaded makes the save refer to a
        // scenario the gateway no longer has.
        senarios().remove(1); // gone from the gateway since the list was loaded
        edit.btnSave_click(null);
        waitForToast(FAILED);
        assertFalse(edit.isFinishing());

        list.getRootView().findViewById(R.id.lnrAddPackage).performClick();
        actAddSenario add = next(home, actAddSenario.class);
        leaveHome(add);
        // The changed password makes the gateway refuse the add; toasts are cleared first because
        // FAILED already showed for the edit.
        program.password = "changed"; // the gateway's password changed meanwhile
        ShadowToast.reset();
        add.btnSave_click(null);
        waitForToast(FAILED);
        assertFalse(add.isFinishing());
        // The app's list still holds two scenarios, so a refused add changes nothing locally.
        assertEquals(2, program._gridSenario.length);
    }

    /** The main screen goes before the gateway's list arrives: the late answer is dropped. */
    @Test
    public void listArrivingAfterTheScreenWentIsDropped() throws Exception {
        mainScreen();
        // The tab click and the destroy run inside crashesWhile, which holds back the gateway's
        // answer until both are done; no crash may come from frag_senario code when it finally
        // arrives.
        assertEquals("[]", crashesWhile(frag_senario.class, () -> {
            home.findViewById(R.id.action_recents).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.pause().stop().destroy();
        }));
    }

    /** What ends a request's thread (a crash) in the given screen's code when the gateway answers only after the step. */
    public static String crashesWhile(Class<?> screen, Runnable step) throws InterruptedException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler for the whole JVM. An uncaught throwable is kept only if a
        // frame of its stack is in a class whose name starts with the screen's, inner classes
        // included; any other is dropped while this handler is set.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (Arrays.stream(e.getStackTrace()).anyMatch(at -> at.getClassName().startsWith(screen.getName())))
                crashes.add(e);
        });
        try {
            // The step runs while this thread holds Gateway.class's monitor, so Gateway code
            // synchronized on the class waits until the step ends; the 1 s sleep then gives the
            // delayed answer time to reach the screen.
            synchronized (Gateway.class) {
                step.run();
            }
            Thread.sleep(1000);
        } finally {
            // The previous handler is restored even if the step throws.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list prints as "[]", the value callers compare with.
        return crashes.toString();
    }

    @Test
    public void tapRunsScenarioOnTheGateway() {
        GridView list = scenariosTab();
        tap(list, 1);
        actExecuteSenario run = next(home, actExecuteSenario.class);
        assertEquals("All off", text(run.getWindow().getDecorView(), R.id.lblLabel));
        // The run screen shows 4 for All off; after the run, keys 10, 21, 32 and 41 are all 0 on
        // the gateway.
        assertEquals("4", text(run.getWindow().getDecorView(), R.id.lblcommand));
        run.btnok_click(null);
        waitForToast(DONE);
        assertTrue(run.isFinishing());
        for (int key : new int[] {10, 21, 32, 41})
            assertEquals("0", Gateway.status(key));
    }

    @Test
    public void addSaysWhatIsMissing() {
        actAddSenario add = Robolectric.buildActivity(actAddSenario.class).setup().get();
        add.txtSenarioName.setText("Night");
        add.btnSave_click(null);
        // Checks come in order, time, then days, then commands, and each toast shows straight from
        // the click, before any request.
        assertEquals("ساعت اجرا وارد نشده است", ShadowToast.getTextOfLatestToast());
        add.txtTime.setText("22:00");
        add.btnSave_click(null);
        assertEquals("هیچ روزی جهت اجرا انتخاب نشده است", ShadowToast.getTextOfLatestToast());
        // Manual mode skips the day check and reaches the no-command toast; timed mode with a day
        // checked reaches it too, and nothing is added to the gateway.
        add.spnmode.setSelection(1);
        add.btnSave_click(null);
        assertEquals("هیج دستوری ثبت نشده است", ShadowToast.getTextOfLatestToast());
        add.spnmode.setSelection(0);
        add.chk6.setChecked(true);
        add.btnSave_click(null);
        assertEquals("هیج دستوری ثبت نشده است", ShadowToast.getTextOfLatestToast());
        assertEquals(2, senarios().size());
    }

    /** Fills the add screen with a manual scenario "Leave home" that switches pin 10 off. */
    private static void leaveHome(actAddSenario add) {
        add.txtSenarioName.setText("Leave home");
        add.spnmode.setSelection(1);
        Model_SenarioCommand off = new Model_SenarioCommand();
        off.PinID = 10;
        off.command = "0";
        // The command goes straight into the static program._gridCommandSenario, which the save
        // sends, without the picker screens.
        program._gridCommandSenario.add(off);
    }

    /** A manual scenario needs no time and no day: its time row is hidden. */
    @Test
    public void manualScenarioSavesWithoutTimeOrDays() {
        // The main screen is opened first so the app has loaded the gateway's devices before the
        // add screen saves.
        mainScreen();
        actAddSenario add = Robolectric.buildActivity(actAddSenario.class).setup().get();
        leaveHome(add);
        add.btnSave_click(null);
        waitFor(() -> senarios().size() == 3);
        assertEquals(1, senarios().get(2).getAsJsonObject().get("mode").getAsInt());
        // A manual scenario is saved with mode 1 and all seven day places 0.
        assertEquals("0000000", senarios().get(2).getAsJsonObject().get("DayofWeek").getAsString());
    }

    /** The days are one string: chk1 .. chk6, then chk0; the edit screen reads it back the same way. */
    @Test
    public void sevenDayStringKeepsEachDayInItsPlace() throws Exception {
        GridView list = scenariosTab();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ActManageSenario edit = next(home, ActManageSenario.class);
        // The day boxes in the order of the string's places: chk1 first, chk0 last.
        CheckBox[] days = {edit.chk1, edit.chk2, edit.chk3, edit.chk4, edit.chk5, edit.chk6, edit.chk0};
        StringBuilder shown = new StringBuilder();
        for (CheckBox day : days)
            shown.append(day.isChecked() ? '1' : '0');
        assertEquals("1111100", shown.toString());
        edit.chk2.setChecked(false);
        edit.chk6.setChecked(true);
        edit.btnSave_click(null);
        waitForToast(DONE);
        // Unchecking chk2 clears the second place and checking chk6 sets the sixth: 1111100
        // becomes 1011110.
        assertEquals("1011110", senarios().get(0).getAsJsonObject().get("DayofWeek").getAsString());
    }

    @Test
    public void gatewayFaultsAreToldAndCancelRunsNothing() {
        GridView list = scenariosTab();
        tap(list, 0);
        actExecuteSenario cancelled = next(home, actExecuteSenario.class);
        cancelled.btncans_click(null);
        assertTrue(cancelled.isFinishing());
        // The gateway loses the first scenario while the tab still lists it, so running row 0 is
        // refused; the run screen closes anyway and key 20 stays 0.
        senarios().remove(0); // gone from the gateway since the list was loaded
        tap(list, 0);
        actExecuteSenario run = next(home, actExecuteSenario.class);
        run.btnok_click(null);
        waitForToast(FAILED);
        assertTrue(run.isFinishing());
        assertEquals("0", Gateway.status(20));

        mainScreen();
        // With no cached list and the gateway address at loopback port 1, opening the tab must
        // show its own unreachable toast, which differs from FAILED.
        program._gridSenario = null; // a new start, with the gateway gone
        program.ip = "127.0.0.1:1";
        home.findViewById(R.id.action_recents).performClick();
        waitForToast("امکان دسترسی به پنل وجود ندارد");
    }

    @Test
    public void runGoesThroughTheCloudInInternetMode() {
        actMasterList gateways = signIn("owner", Cloud.OWNER_PASSWORD);
        GridView rows = gateways.findViewById(R.id.gridMaster);
        waitFor(() -> rows.getChildCount() == 2);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Signing in as owner and tapping the first of the two gateways opens the main screen
        // through the cloud account.
        GridView list = scenariosTab(nextOnceStarted(gateways, MainActivity.class));
        tap(list, 0);
        actExecuteSenario run = next(home, actExecuteSenario.class);
        // With the local address unreachable the run still succeeds and key 20 becomes 1, so the
        // request reached the gateway through the cloud.
        program.ip = "127.0.0.1:1"; // away from home: only the cloud reaches the gateway
        run.btnok_click(null);
        waitForToast(DONE);
        assertEquals("1", Gateway.status(20));
    }
}
