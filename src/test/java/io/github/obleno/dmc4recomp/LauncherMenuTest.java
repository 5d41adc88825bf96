/*
 * Drives the launcher activity in Robolectric on a landscape phone screen, sending key presses and
 * touches and checking what the view tree and the stored preferences show afterwards. Each test
 * starts a fresh activity on the home screen after resetting GameActivity's static launch state,
 * and resets it again when done. Helpers walk the decor view depth-first to find menu buttons,
 * option rows, the options panel and the controls editor. Every key or touch helper drains the
 * main looper, so posted work has run before the assertions. Rows and buttons are found by their
 * order in that walk.
 */
package io.github.obleno.dmc4recomp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, the options panel and the controls editor, driven with keys and touches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public class LauncherMenuTest {
    /**
     * Kept so a test can pause and resume the same activity, as the opacity test does.
     */
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    /**
     * setup() takes the activity through create, start and resume. The static reset comes first,
     * so the new launcher does not see a game left running by an earlier test.
     */
    @Before
    public void start() throws Exception {
        forgetGameStart();
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stop() throws Exception {
        forgetGameStart();
    }

    /** GameActivity keeps its first launch in static fields, which outlive a test: clear them. */
    private static void forgetGameStart() throws Exception {
        GameActivity.running = false;
        // Both fields are private, so they are reached by reflection and set to null. A renamed
        // field makes getDeclaredField throw, which fails every test.
        for (String name : new String[] {"startModel", "startModKey"}) {
            Field f = GameActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Runs every task queued on the main looper, including posted animation steps, so state
     * changed by a key or touch is visible to the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends only ACTION_DOWN events with no matching ups, and idles once after the last one. Three
     * presses count as three steps.
     */
    private void key(int code, int times) {
        for (int i = 0; i < times; i++) activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    private <T extends View> List<T> find(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    /**
     * Pre-order walk: the view itself is checked before its children. List order is therefore tree
     * order, and indices stay stable between calls.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /**
     * The highlighted button is the one scaled above 1. The assert fails if two buttons are scaled
     * up, and -1 comes back if none is.
     */
    private int selectedButton() {
        List<HomeUi.MenuButton> buttons = find(HomeUi.MenuButton.class);
        int on = -1;
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).getScaleX() > 1f) { assertEquals(-1, on); on = i; }
        }
        return on;
    }

    private SettingsPanel options() {
        return find(SettingsPanel.class).get(0);
    }

    /** The value text of options row {@code i}: the OptionRow's last child. */
    private String rowValue(int i) {
        // Index i counts OptionRows in tree order, so it matches the row numbers passed to
        // openOptionsAt.
        HomeUi.OptionRow row = find(HomeUi.OptionRow.class).get(i);
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    private SharedPreferences controls() {
        return ModSettings.controls(activity);
    }

    /** Opens OPÇÕES from the home screen and moves down to row {@code row}. */
    private void openOptionsAt(int row) {
        // Expects the selection on the first button, as after start(). One step down lands on the
        // second button, and pressing it opens the options panel.
        key(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        key(KeyEvent.KEYCODE_BUTTON_A, 1);
        assertEquals(View.VISIBLE, options().getVisibility());
        key(KeyEvent.KEYCODE_DPAD_DOWN, row);
    }

    @Test
    public void dpadMovesSelectionWithWrapAround() {
        // There are four buttons, and the selection starts on the first. Up from 0 wraps to 3,
        // down from 3 wraps to 0, and two more downs give 2.
        assertEquals(4, find(HomeUi.MenuButton.class).size());
        assertEquals(0, selectedButton());
        key(KeyEvent.KEYCODE_DPAD_UP, 1);
        assertEquals(3, selectedButton());
        key(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        assertEquals(0, selectedButton());
        key(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        assertEquals(2, selectedButton());
    }

    @Test
    public void playWithoutGameAsksForImport() {
        // checked before idling: idle() runs the toast's fade-out to its end
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        String say = activity.getString(R.string.say_import_first);
        boolean shown = false;
        // Only a text shown at full alpha counts, so a toast that is already fading does not pass.
        for (TextView t : find(TextView.class)) shown |= say.contentEquals(t.getText()) && t.getAlpha() == 1f;
        assertTrue("toast with " + say, shown);
        idle();
        // The import prompt must not be accompanied by any started activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playWhileTheGameRunsOffersContinueOrRestart() throws Exception {
        // An empty default.xex in the game directory is what this test relies on to have a game
        // present. mkdirs returns false if the directory already exists, which would fail the
        // assert.
        File game = new GameFiles(activity).gameDir();
        assertTrue(game.mkdirs() && new File(game, "default.xex").createNewFile());
        // With running set, pressing play must bring up the confirm_running dialog.
        GameActivity.running = true;
        key(KeyEvent.KEYCODE_BUTTON_A, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_running), shadowOf(dialog).getMessage().toString());
        // The negative button is the one expected to start RestartActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(RestartActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionRowsStepStoredValues() {
        openOptionsAt(0); // fill
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // The read defaults to true, so the assert fails unless the step stored false.
        assertFalse(controls().getBoolean("fill_screen", true));
        assertEquals(activity.getString(R.string.off), rowValue(0));

        key(KeyEvent.KEYCODE_DPAD_DOWN, 2); // res: 100% -> 125% = 900 lines
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        assertEquals(900, ModSettings.prefs(activity).getInt("render_height", 0));
        assertEquals("125%", rowValue(2));

        key(KeyEvent.KEYCODE_DPAD_DOWN, 2); // opacity
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // One step right stores 70, and two steps left then store 40, so each step moves 15
        // points.
        assertEquals(70, controls().getInt("opacity", 0));
        key(KeyEvent.KEYCODE_DPAD_LEFT, 2);
        assertEquals(40, controls().getInt("opacity", 0));
        assertEquals("40%", rowValue(4));
        // The value is written straight to the preferences to start at 100. One more step right
        // then wraps to 25.
        controls().edit().putInt("opacity", 100).commit();
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        assertEquals(25, controls().getInt("opacity", 0));

        key(KeyEvent.KEYCODE_DPAD_DOWN, 2); // editor
        key(KeyEvent.KEYCODE_BUTTON_A, 1);
        assertEquals(1, find(ControlsEditor.class).size());
        // The first BACK closes only the editor and leaves the options panel showing; the second
        // BACK hides the panel.
        key(KeyEvent.KEYCODE_BACK, 1);
        assertEquals(0, find(ControlsEditor.class).size());
        assertEquals(View.VISIBLE, options().getVisibility());
        key(KeyEvent.KEYCODE_BACK, 1);
        assertEquals(View.GONE, options().getVisibility());
    }

    @Test
    public void resRowShowsRestartBadgeWhileGameRuns() {
        // Building a GameActivity sets GameActivity.running, which the resolution row reflects.
        Robolectric.buildActivity(GameActivity.class).setup();
        idle();
        assertTrue(GameActivity.running);
        openOptionsAt(2);
        assertEquals("100%", rowValue(2));
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // While the game runs, a changed value gains a middle dot and the restart badge. Stepping
        // back to 100% drops the badge again.
        assertEquals("125% \u00B7 " + activity.getString(R.string.badge_restart), rowValue(2));
        key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        assertEquals("100%", rowValue(2));
    }

    @Test
    public void pauseMenuOpacityShowsInLauncherRow() {
        // The value is written outside the launcher. Pausing and resuming must make row 4 show it.
        controls().edit().putInt("opacity", 85).commit();
        controller.pause().resume();
        idle();
        assertEquals("85%", rowValue(4));
    }

    @Test
    public void editorSavesADragAndCancelKeepsTheStoredLayout() {
        openOptionsAt(6);
        key(KeyEvent.KEYCODE_BUTTON_A, 1);
        drag(ControlLayout.A);
        button(R.string.editor_save).performClick();
        idle();
        assertEquals(0, find(ControlsEditor.class).size());
        String saved = controls().getString("layout", "");
        // The saved string must begin with ControlLayout.VERSION and parse back with A marked as
        // moved.
        assertTrue(saved, saved.startsWith(ControlLayout.VERSION));
        assertTrue(ControlLayout.parse(saved).isMoved(ControlLayout.A));

        key(KeyEvent.KEYCODE_BUTTON_A, 1);
        drag(ControlLayout.B);
        // Cancel closes the editor after B was dragged without writing anything. The stored layout
        // must stay the one saved above.
        button(R.string.editor_cancel).performClick();
        idle();
        assertEquals(0, find(ControlsEditor.class).size());
        assertEquals(saved, controls().getString("layout", ""));
    }

    /** Drags control {@code id} from its default spot a fifth of the stage to the left. */
    private void drag(int id) {
        // The stage is the editor's first child and receives the touches.
        ControlsEditor editor = find(ControlsEditor.class).get(0);
        View stage = editor.getChildAt(0);
        int w = stage.getWidth(), h = stage.getHeight();
        assertTrue("stage laid out", w > 0 && h > 0);
        // Spots come from defaults at scale 1 for the stage's own size. For example, on a
        // 1200-pixel-wide stage the finger moves 120 then 240 pixels left before lifting.
        ControlLayout.Spot s = ControlLayout.defaults(w, h, 1f)[id];
        touch(stage, MotionEvent.ACTION_DOWN, s.cx, s.cy);
        touch(stage, MotionEvent.ACTION_MOVE, s.cx - w / 10f, s.cy);
        touch(stage, MotionEvent.ACTION_MOVE, s.cx - w / 5f, s.cy);
        touch(stage, MotionEvent.ACTION_UP, s.cx - w / 5f, s.cy);
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state. The view must consume every
        // event or the assert fails, and recycle returns the event to its pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        assertTrue(v.dispatchTouchEvent(e));
        e.recycle();
    }

    private HomeUi.MenuButton button(int label) {
        String text = activity.getString(label);
        // Labels are read from each button's first child, and the first match wins.
        for (HomeUi.MenuButton b : find(HomeUi.MenuButton.class))
            if (text.contentEquals(((TextView) b.getChildAt(0)).getText())) return b;
        throw new AssertionError("no button " + text);
    }
}
