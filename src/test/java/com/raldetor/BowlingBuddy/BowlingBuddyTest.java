/*
 * Exercises BowlingBuddy end to end under Robolectric, pressing its views, menus and dialogs the
 * way a user does and then checking the screen, dialogs, toasts and the database as read through a
 * separate BowlingBuddyDbAdapter. Each test calls launch first, which sets the shared main field
 * that every view and menu helper reads. Helpers that click something then run the main looper, so
 * queued work finishes before the next assertion. Screens started for a result are opened with
 * openScreen and must be returned with handBack afterwards, because the two share the sent field.
 */
package com.raldetor.BowlingBuddy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user does: launched from BowlingBuddy, through its buttons, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class BowlingBuddyTest {

    // BowlingBuddy's options menu ids (Menu.FIRST + n)
    private static final int WIPE = 1, ABOUT = 2, ADD_BOWLER = 4, SELECT_BOWLER = 5, DELETE_BOWLERS = 6,
            ADD_LEAGUE = 7, SELECT_LEAGUE = 8, DELETE_LEAGUES = 9, BACKUP = 11, RESTORE = 12;
    /**
     * The same text comes back as a dialog message when calculating or adding a week, and as a
     * toast when editing a stored week.
     */
    private static final String BAD_SCORE = "One of your scores is either missing or invalid!";

    /**
     * Replaced on every launch, so after a second launch the view helpers read only the newest
     * activity.
     */
    private BowlingBuddy main;

    /** Launches the manifest's launcher activity; a non-null name answers the first-run "Add Bowler Name:" dialog. */
    private BowlingBuddyDbAdapter launch(String firstBowler) {
        // The intent comes from the manifest's launcher entry, so the assertion below fails if
        // another activity becomes the launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.raldetor.BowlingBuddy");
        assertEquals(BowlingBuddy.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the first-run dialog is
        // already the latest dialog when answer runs.
        main = Robolectric.buildActivity(BowlingBuddy.class, launcher).setup().get();
        if (firstBowler != null) answer(R.id.etBowlerName, firstBowler);
        // Opens a second adapter on the same database, used only for checks; tests never close it.
        return new BowlingBuddyDbAdapter(main).open();
    }

    private static AlertDialog dialog() {
        // Always the most recently shown dialog; a DatePickerDialog passes the cast because it
        // extends AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // Used for dialogs that show a message; a dialog without one would make the toString call
        // throw.
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void idle() {
        // Runs tasks posted to the main looper, such as dialogs shown after a click and list
        // refreshes, which would otherwise not have happened yet when the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        // getButton returns null for a button the dialog lacks, which ends the test with an
        // exception.
        dialog().getButton(button).performClick();
        idle();
    }

    private static void type(Window window, int[] fields, String... texts) {
        // Fields and texts are paired by index, so texts needs at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) ((EditText) window.findViewById(fields[i])).setText(texts[i]);
    }

    /** Types into the open dialog's field and presses its positive button. */
    private static void answer(int field, String text) {
        // Always targets the latest dialog, so the dialog owning this field must be the one shown
        // last.
        type(dialog().getWindow(), new int[] {field}, text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void editScores(String game1, String game2, String game3) {
        // The three edit boxes are filled in the same order as the games passed in.
        type(dialog().getWindow(), new int[] {R.id.etEditScoreOne, R.id.etEditScoreTwo, R.id.etEditScoreThree}, game1, game2, game3);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Runs the view's click listener directly, then idles so any dialog it shows is already
        // open.
        main.findViewById(id).performClick();
        idle();
    }

    private void calculate(String game1, String game2, String game3) {
        // Fills the three score boxes on the main screen before the Calculate button is pressed.
        type(main.getWindow(), new int[] {R.id.etScore1, R.id.etScore2, R.id.etScore3}, game1, game2, game3);
        click(R.id.btnCalculateAverage);
    }

    private void week(String game1, String game2, String game3) {
        calculate(game1, game2, game3);
        // The Add button is pressed only after Calculate, as a user must, since Calculate is what
        // reveals it.
        click(R.id.btnAddHistorical);
    }

    private void menu(int id) {
        // The ids are the menu ids from the constants above; clickMenuItem runs the activity's
        // item handler.
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    /** Opens a Select dialog from the menu, picks a row and presses Ok. */
    private void select(int menuId, int position) {
        menu(menuId);
        // Position is the row index in the dialog's list; choosing a row does not apply it until
        // Ok is pressed.
        shadowOf(dialog()).clickOnItem(position);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static ListView laidOut(ListView list) {
        // A list view has no child rows until it is measured and laid out, so without this
        // getChildAt returns null; 480 by 800 gives room for the few rows these tests add.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void tap(ListView list, int position) {
        // Passes the row view, its position and its adapter id, as a real tap on that row would.
        laidOut(list).performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Long-presses a row of the history and picks a context menu item by its title. */
    private void rowMenu(int position, String title) {
        ListView list = laidOut(main.getListView());
        // The long-press context menu shows as a dialog, so its items are read back from the
        // latest dialog's list.
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
        ListAdapter items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // There is no break: every item whose title matches is clicked, and if none matches
            // nothing is clicked.
            if (items.getItem(i).toString().equals(title)) shadowOf(dialog()).clickOnItem(i);
        }
        idle();
    }

    private int rows() {
        // Counts the history rows that the main list currently shows.
        return main.getListAdapter().getCount();
    }

    private static String column(Cursor cursor, String column) {
        // Always reads the first row; on an empty cursor moveToFirst fails and getString then
        // throws.
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /** A stored week's games and series. */
    private static String games(Cursor week) {
        // For games 200, 190 and 181 this gives "200 190 181 571".
        return column(week, "game1") + " " + column(week, "game2") + " " + column(week, "game3") + " " + column(week, "series");
    }

    private static String today() {
        // The same yyyy/MM/dd pattern the date field shows, for example "2026/03/05".
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    /**
     * Written by openScreen and read by handBack, so a test must open a screen before handing it
     * back.
     */
    private IntentForResult sent;

    /** Starts the screen that BowlingBuddy asked for with startActivityForResult. */
    private <T extends Activity> T openScreen(Class<T> screen) {
        // Takes the next queued startActivityForResult intent; if BowlingBuddy started nothing,
        // this is null and the next line throws.
        sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), sent.intent.getComponent().getClassName());
        // The screen is built from the same intent BowlingBuddy sent, so any extras it carries
        // reach the screen.
        return Robolectric.buildActivity(screen, sent.intent).setup().get();
    }

    /** Hands the finished screen's result back to BowlingBuddy. */
    private void handBack(Activity screen) {
        // The screen must have called finish, or its result would never have been delivered on a
        // device.
        assertTrue(screen.isFinishing());
        // Only the result code goes back; the data intent is null, so BowlingBuddy can act on
        // nothing else.
        shadowOf(main).receiveResult(sent.intent, shadowOf(screen).getResultCode(), null);
        idle();
    }

    /** Checks a row of a delete screen, presses Delete and answers Yes. */
    private static void deleteChecked(ListActivity screen, String question, int position) {
        // Tapping a row checks it; the count of checked rows shows up in the confirmation
        // question.
        tap(screen.getListView(), position);
        screen.findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(question, message());
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Makes Environment.getDataDirectory() (ANDROID_DATA, set by the build) hold the app's data, as on a device. */
    private static void deviceDataDirectory(boolean linked) throws Exception {
        // The app's data is looked up at data/<package> under the data directory, as on a device.
        File link = new File(Environment.getDataDirectory(), "data/com.raldetor.BowlingBuddy");
        link.getParentFile().mkdirs();
        // Removes whatever an earlier test left there, so unlinked really means the path is
        // absent.
        Files.deleteIfExists(link.toPath());
        if (linked) {
            // Links to the app's real data directory, so a lookup through the data directory finds
            // the live database file.
            Files.createSymbolicLink(link.toPath(), new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).toPath());
        }
    }

    /** Puts the app's database back to an older version, with its weeks dated as that version kept them. */
    private static void downgrade(BowlingBuddyDbAdapter db, int version, String date) {
        // Opens the very file the adapter uses, through getDbPath, outside the adapter.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(db.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Sets every stored week's date, for example to "03/15/2012", the form older versions
        // kept.
        file.execSQL("UPDATE averages SET date = ?", new Object[] {date});
        // Lowers the stored schema version, so the next open of the database runs the upgrade from
        // that version.
        file.setVersion(version);
        file.close();
    }

    // One test for each thing a user does with the app

    @Test
    public void start() {
        BowlingBuddyDbAdapter db = launch(null);
        assertEquals("Add Bowler Name:", shadowOf(dialog()).getTitle());
        // The first-run dialog hides its negative button, so the first bowler cannot be skipped
        // from there.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        answer(R.id.etBowlerName, "Ann");
        assertEquals("Ann", text(R.id.tvBowlerName));
        assertEquals("All Leagues", text(R.id.tvLeagueName));
        assertEquals(today(), text(R.id.tvDate));
        // With no weeks the running average shows "0.0" and the highs show " 0", with a leading
        // space.
        assertEquals("0.0", text(R.id.tvCalculatedRunningAverage));
        assertEquals(" 0", text(R.id.tvHighGame));
        assertEquals(" 0", text(R.id.tvHighSeries));
        Cursor league = db.getSelectedLeague();
        // The built-in All Leagues row has id 1 and is the selected league on a new database.
        assertEquals("1", column(league, "_id"));
        assertEquals("All Leagues", column(league, "leagueName"));
        assertNotNull(main.findViewById(R.id.adView));
    }

    @Test
    public void calculateAverage() {
        launch("Ann");
        calculate("200", "190", "181");
        // 200 + 190 + 181 = 571, and 571 / 3 = 190.33..., shown with one decimal as "190.3".
        assertEquals("190.3", text(R.id.tvCalculatedAverage));
        for (int id : new int[] {R.id.tvCalculatedAverage, R.id.tvDate, R.id.btnAddHistorical, R.id.btnClear}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void pickDate() {
        launch("Ann");
        calculate("200", "190", "181");
        click(R.id.tvDate);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // updateDate takes a zero-based month, so 2 is March and the field reads "2026/03/05".
        picker.updateDate(2026, 2, 5);
        press(DatePickerDialog.BUTTON_POSITIVE);
        assertEquals("2026/03/05", text(R.id.tvDate));
    }

    @Test
    public void addWeekToHistory() {
        BowlingBuddyDbAdapter db = launch("Ann");
        week("200", "190", "181");
        Cursor stored = db.fetchAllAverages();
        assertEquals(today(), column(stored, "date"));
        assertEquals("190.3", column(stored, "average"));
        assertEquals("Ann", column(stored, "bowler"));
        assertEquals("All Leagues", column(stored, "league"));
        assertEquals("200 190 181 571", games(stored));
        assertEquals(1, rows());
        // The running average over the same three games shows two decimals, "190.33".
        assertEquals("190.33", text(R.id.tvCalculatedRunningAverage));
        assertEquals(" 200", text(R.id.tvHighGame));
        assertEquals(" 571", text(R.id.tvHighSeries));
        // After a week is added the form is cleared and the Add button is hidden again.
        assertEquals("", text(R.id.etScore1));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnAddHistorical).getVisibility());
    }

    @Test
    public void clearForm() {
        launch("Ann");
        calculate("200", "190", "181");
        // The date is first moved to 2020/01/01, so the check below proves Clear resets it to
        // today.
        click(R.id.tvDate);
        ((DatePickerDialog) dialog()).updateDate(2020, 0, 1);
        press(DatePickerDialog.BUTTON_POSITIVE);
        click(R.id.btnClear);
        assertEquals("", text(R.id.etScore1) + text(R.id.etScore2) + text(R.id.etScore3));
        assertEquals(today(), text(R.id.tvDate));
        for (int id : new int[] {R.id.tvCalculatedAverage, R.id.tvAverage, R.id.tvDate, R.id.btnAddHistorical, R.id.btnClear}) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void seeWeeksGames() {
        launch("Ann");
        week("200", "190", "181");
        tap(main.getListView(), 0);
        // Tapping a history row shows that week's three games separated by " / ".
        assertEquals("200 / 190 / 181", message());
    }

    @Test
    public void editWeek() {
        BowlingBuddyDbAdapter db = launch("Ann");
        week("200", "190", "181");
        rowMenu(0, "Edit This Weeks Scores");
        editScores("210", "220", "231");
        Cursor stored = db.fetchAllAverages();
        // The new games sum to 661, and 661 / 3 = 220.33..., shown as "220.3"; the highs follow
        // the edit.
        assertEquals("220.3", column(stored, "average"));
        assertEquals("210 220 231 661", games(stored));
        assertEquals(" 231", text(R.id.tvHighGame));
        assertEquals(" 661", text(R.id.tvHighSeries));
    }

    @Test
    public void deleteWeek() {
        launch("Ann");
        week("200", "190", "181");
        week("150", "150", "150");
        // Row 0 is the week with the 200 game; the 150 high game left afterwards proves that week
        // was removed.
        rowMenu(0, "Delete This Weeks Scores");
        assertEquals(1, rows());
        assertEquals(" 150", text(R.id.tvHighGame));
    }

    @Test
    public void addBowler() {
        BowlingBuddyDbAdapter db = launch("Ann");
        menu(ADD_BOWLER);
        assertEquals("Add Bowler Name:", shadowOf(dialog()).getTitle());
        answer(R.id.etBowlerName, "Bob");
        Cursor bowlers = db.fetchAllBowlers();
        assertEquals(2, bowlers.getCount());
        bowlers.moveToLast();
        // Column 1 holds the bowler's name.
        assertEquals("Bob", bowlers.getString(1));
        // Adding a bowler does not make that bowler the current one.
        assertEquals("Ann", text(R.id.tvBowlerName));
    }

    @Test
    public void selectBowler() {
        launch("Ann");
        week("200", "190", "181");
        menu(ADD_BOWLER);
        answer(R.id.etBowlerName, "Bob");
        menu(SELECT_BOWLER);
        // The select dialog opens with the current bowler's row already checked.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bob", text(R.id.tvBowlerName));
        // After switching bowler, the list and the highs show only Bob's weeks, and he has none.
        assertEquals(0, rows());
        assertEquals(" 0", text(R.id.tvHighSeries));
        menu(SELECT_BOWLER);
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void deleteBowlers() {
        BowlingBuddyDbAdapter db = launch("Ann");
        week("200", "190", "181");
        menu(ADD_BOWLER);
        answer(R.id.etBowlerName, "Bob");
        menu(DELETE_BOWLERS);
        DeleteBowlers screen = openScreen(DeleteBowlers.class);
        // Row 0 is Ann, the current bowler, who owns the only week.
        deleteChecked(screen, "Are you sure you would like to delete 1 bowler(s)?", 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        handBack(screen);
        assertEquals("Bob", column(db.fetchAllBowlers(), "bowlerName"));
        // Ann's week is deleted with her, and losing the current bowler brings back the Add Bowler
        // dialog.
        assertEquals(0, db.fetchAllAverages().getCount());
        assertEquals("Add Bowler Name:", shadowOf(dialog()).getTitle());
    }

    @Test
    public void addLeague() {
        BowlingBuddyDbAdapter db = launch("Ann");
        menu(ADD_LEAGUE);
        assertEquals("Add League Name:", shadowOf(dialog()).getTitle());
        answer(R.id.etLeagueName, "Tuesday");
        Cursor leagues = db.fetchAllLeagues();
        assertEquals(2, leagues.getCount());
        leagues.moveToLast();
        assertEquals("Tuesday", leagues.getString(1));
    }

    @Test
    public void selectLeague() {
        BowlingBuddyDbAdapter db = launch("Ann");
        menu(ADD_LEAGUE);
        answer(R.id.etLeagueName, "Tuesday");
        menu(SELECT_LEAGUE);
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tuesday", text(R.id.tvLeagueName));
        assertEquals("Tuesday", column(db.getSelectedLeague(), "leagueName"));
        week("200", "190", "181");
        assertEquals("Tuesday", column(db.fetchAllAverages(), "league"));
    }

    @Test
    public void deleteLeagues() {
        BowlingBuddyDbAdapter db = launch("Ann");
        menu(ADD_LEAGUE);
        answer(R.id.etLeagueName, "Tuesday");
        menu(ADD_LEAGUE);
        answer(R.id.etLeagueName, "Wednesday");
        select(SELECT_LEAGUE, 1);
        week("200", "190", "181");
        menu(DELETE_LEAGUES);
        DeleteLeagues screen = openScreen(DeleteLeagues.class);
        // Three leagues exist but only two are offered for deletion, so All Leagues cannot be
        // deleted here.
        assertEquals(2, screen.getListAdapter().getCount());
        // Row 0 is Tuesday, the selected league that holds the only week.
        deleteChecked(screen, "Are you sure you would like to delete 1 league(s)?", 0);
        handBack(screen);
        Cursor leagues = db.fetchAllLeagues();
        assertEquals(2, leagues.getCount());
        assertEquals("All Leagues", column(leagues, "leagueName"));
        // The deleted league's week is gone from the database and from the list.
        assertEquals(0, db.fetchAllAverages().getCount());
        assertEquals(0, rows());
    }

    @Test
    public void backupData() throws Exception {
        // Both the linked data directory and mounted storage are needed for backup to find and
        // write the database.
        deviceDataDirectory(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch("Ann");
        week("200", "190", "181");
        menu(BACKUP);
        File backup = new File(Environment.getExternalStorageDirectory(), "BowlingBuddyDataBackup/bowling_buddy");
        // The backup goes to BowlingBuddyDataBackup/bowling_buddy under external storage, and the
        // toast names that path.
        assertEquals("SUCCESS: Data Backup at " + backup.getPath(), ShadowToast.getTextOfLatestToast());
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The backup opens as a SQLite database that holds the one week added above.
        assertEquals(1, copy.rawQuery("SELECT * FROM averages", null).getCount());
        copy.close();
    }

    @Test
    public void restoreData() throws Exception {
        deviceDataDirectory(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch("Ann");
        week("200", "190", "181");
        menu(BACKUP);
        // After the backup, the week is deleted and Bob becomes current, so the restore has
        // something to undo.
        rowMenu(0, "Delete This Weeks Scores");
        assertEquals(0, rows());
        menu(ADD_BOWLER);
        answer(R.id.etBowlerName, "Bob");
        select(SELECT_BOWLER, 1);
        menu(RESTORE);
        assertEquals("SUCCESS: Data Restored!", ShadowToast.getTextOfLatestToast());
        // Restoring brings back Ann as current bowler along with her week and its 571 series.
        assertEquals("Ann", text(R.id.tvBowlerName));
        assertEquals(1, rows());
        assertEquals(" 571", text(R.id.tvHighSeries));
    }

    @Test
    public void wipeData() {
        BowlingBuddyDbAdapter db = launch("Ann");
        week("200", "190", "181");
        menu(ADD_LEAGUE);
        answer(R.id.etLeagueName, "Tuesday");
        menu(WIPE);
        assertEquals("Wipe ALL Data", shadowOf(dialog()).getTitle());
        // The wipe confirmation carries the red exclamation mark icon.
        assertEquals(R.drawable.exclamation_mark_red, shadowOf(dialog()).getIconId());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, db.fetchAllAverages().getCount());
        assertEquals(0, db.fetchAllBowlers().getCount());
        Cursor leagues = db.fetchAllLeagues();
        assertEquals(1, leagues.getCount());
        // Wiping leaves only All Leagues, with id 1 and selected stored as "true".
        assertEquals("1 All Leagues true", column(leagues, "_id") + " " + column(leagues, "leagueName") + " " + column(leagues, "selected"));
        // With no bowlers left, the first-run dialog opens again.
        assertEquals("Add Bowler Name:", shadowOf(dialog()).getTitle());
    }

    @Test
    public void about() throws Exception {
        launch("Ann");
        menu(ABOUT);
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // The title is built from the package's versionName.
        assertEquals("Bowling Buddy v" + version, shadowOf(dialog()).getTitle());
    }

    @Test
    public void upgradeVersionTwoDatabase() {
        BowlingBuddyDbAdapter db = launch("Ann");
        week("200", "190", "181");
        downgrade(db, 2, "03/15/2012");
        // A second launch builds a new activity on the downgraded file; Ann exists, so no name is
        // given, and the earlier adapter is kept for checks.
        launch(null);
        // The upgrade from version 2 rewrote the date "03/15/2012" as "2012/03/15".
        assertEquals("2012/03/15", column(db.fetchAllAverages(), "date"));
        assertEquals("Ann", text(R.id.tvBowlerName));
    }

    // The rules and error paths those rest on

    @Test
    public void averagesAreCutNotRoundedAndRunningAverageSpansAllGames() {
        launch("Ann");
        calculate("100", "100", "102");
        // 302 / 3 = 100.66...; "100.6" shows the decimals are cut, not rounded to "100.7".
        assertEquals("100.6", text(R.id.tvCalculatedAverage));
        click(R.id.btnAddHistorical);
        week("200", "190", "182");
        // Six games total 302 + 572 = 874, and 874 / 6 = 145.66..., cut to "145.66".
        assertEquals("145.66", text(R.id.tvCalculatedRunningAverage));
        assertEquals(" 200", text(R.id.tvHighGame));
        assertEquals(" 572", text(R.id.tvHighSeries));
    }

    @Test
    public void listAndFiguresFollowBowlerAndLeagueButAllLeaguesShowsEvery() {
        launch("Ann");
        week("200", "190", "181");
        menu(ADD_LEAGUE);
        answer(R.id.etLeagueName, "Tuesday");
        select(SELECT_LEAGUE, 1);
        // A newly selected league shows only its own weeks, here none.
        assertEquals(0, rows());
        assertEquals(" 0", text(R.id.tvHighGame));
        week("150", "150", "150");
        assertEquals(1, rows());
        assertEquals(" 150", text(R.id.tvHighGame));
        select(SELECT_LEAGUE, 0);
        assertEquals(2, rows());
        // All Leagues shows both weeks: (571 + 450) / 6 = 170.16..., and the high series 571 comes
        // from the other league.
        assertEquals("170.16", text(R.id.tvCalculatedRunningAverage));
        assertEquals(" 571", text(R.id.tvHighSeries));
        menu(ADD_BOWLER);
        answer(R.id.etBowlerName, "Bob");
        select(SELECT_BOWLER, 1);
        assertEquals(0, rows());
        // A new bowler sees none of Ann's weeks, even under All Leagues.
        assertEquals(" 0", text(R.id.tvHighSeries));
    }

    @Test
    public void missingOrInvalidScoresAreRefused() {
        BowlingBuddyDbAdapter db = launch("Ann");
        // An empty second game is refused and the Add button stays hidden.
        calculate("200", "", "181");
        assertEquals(BAD_SCORE, message());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnAddHistorical).getVisibility());
        calculate("200", "190", "181");
        ((EditText) main.findViewById(R.id.etScore2)).setText("x");
        // A game changed to "x" after a valid Calculate is checked again on Add, and nothing is
        // stored.
        click(R.id.btnAddHistorical);
        assertEquals(BAD_SCORE, message());
        assertEquals(0, db.fetchAllAverages().getCount());
        week("200", "190", "181");
        rowMenu(0, "Edit This Weeks Scores");
        // A bad game in the edit dialog is reported as a toast, and the stored week keeps its 571
        // series.
        editScores("210", "abc", "231");
        assertEquals(BAD_SCORE, ShadowToast.getTextOfLatestToast());
        assertEquals("571", column(db.fetchAllAverages(), "series"));
    }

    @Test
    public void selectBowlerWithNoBowlersLeadsToAddingOne() {
        launch(null);
        // Cancelling the first-run dialog leaves the app with no bowlers.
        dialog().cancel();
        menu(SELECT_BOWLER);
        assertEquals("No Bowlers to Select", shadowOf(dialog()).getTitle());
        // Ok on the "No Bowlers to Select" dialog leads straight to adding a bowler.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Add Bowler Name:", shadowOf(dialog()).getTitle());
        answer(R.id.etBowlerName, "Ann");
        assertEquals("Ann", text(R.id.tvBowlerName));
    }

    @Test
    public void cancelledDeleteScreenDeletesNothing() {
        BowlingBuddyDbAdapter db = launch("Ann");
        menu(DELETE_BOWLERS);
        DeleteBowlers screen = openScreen(DeleteBowlers.class);
        tap(screen.getListView(), 0);
        // A row is checked but Cancel is pressed, so the result is RESULT_CANCELED and nothing is
        // deleted.
        screen.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        handBack(screen);
        assertEquals(1, db.fetchAllBowlers().getCount());
        assertEquals("Ann", text(R.id.tvBowlerName));
    }

    @Test
    public void backupAndRestoreReportStorageAndFileErrors() throws Exception {
        // Unlinked data directory and Robolectric's default storage state, which the messages
        // report as "removed".
        deviceDataDirectory(false);
        launch("Ann");
        menu(BACKUP);
        assertEquals("Unable to read or write external storage. State = removed", message());
        menu(RESTORE);
        assertEquals("Unable to read external storage. State = removed", message());
        // On read-only storage, backup cannot write and restore finds no backup file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        menu(BACKUP);
        assertEquals("Unable to write to external storage!", message());
        menu(RESTORE);
        assertEquals("Cannot find data on external storage! ", message());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menu(BACKUP);
        // Storage is writable now, but with no linked data directory there is no database to copy.
        assertEquals("Unable to find existing database!", message());
    }

    @Test
    public void upgradeFromVersionOneRebuildsTables() {
        BowlingBuddyDbAdapter db = launch("Ann");
        week("200", "190", "181");
        downgrade(db, 1, "03/15/2012");
        launch(null);
        // The upgrade from version 1 drops the stored weeks and bowlers, so the first-run dialog
        // opens again.
        assertEquals(0, db.fetchAllAverages().getCount());
        assertEquals("Add Bowler Name:", shadowOf(dialog()).getTitle());
    }
}
