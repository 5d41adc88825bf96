/*
 * Runs GameActivity under Robolectric in an 800x360 dp landscape hdpi window, with two shadows
 * standing in for the native side. NativeTouch keeps the last values passed to nativeSetState, and
 * NativeLayer returns a frame count that the tests set. Each test starts the activity, drives it
 * with keys, clicks and raw touches, and lets the main looper run after each step. It then checks
 * stored preferences, messages logged under the Dmc4Recomp tag, toasts, started intents and the
 * view tree. The static shadow fields and GameActivity.running carry over between tests, so
 * tearDown clears running and the frame count.
 */
package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game activity's jobs: its start, touch controls, pause menu, overlay, drivers, log and restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi",
        shadows = {GameActivityTest.NativeTouch.class, GameActivityTest.NativeLayer.class})
public class GameActivityTest {

    /** Records what the touch layer hands to the native side. */
    @Implements(value = TouchControls.class, isInAndroidSdk = false)
    public static class NativeTouch extends org.robolectric.shadows.ShadowView {
        /**
         * Static, so a test reads the mask published by the last touch it dispatched; each later
         * call overwrites it.
         */
        static int buttons;
        static float moveX, camX;

        /**
         * Stands in for the native call so no library is loaded; only the pad mask, move x and
         * camera x are kept.
         */
        @Implementation
        protected static void nativeSetState(int pad, float mx, float my, float cx, float cy, float l, float r) {
            buttons = pad;
            moveX = mx;
            camX = cx;
        }
    }

    /** The layer's frame counter, set by the tests. */
    @Implements(value = ModNative.class, isInAndroidSdk = false)
    public static class NativeLayer {
        /**
         * Read by the activity through frames(); tests raise it to simulate rendered frames.
         */
        static long frames;

        @Implementation
        protected static long frames() {
            return frames;
        }
    }

    private final Context ctx = org.robolectric.RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // start() leaves this static flag true, so clearing it keeps the next test from seeing a
        // running game.
        GameActivity.running = false;
        NativeLayer.frames = 0;
    }

    private GameActivity start() {
        // setup() runs create, start and resume; idle() then runs work those steps posted.
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Advances the looper clock by 600 ms, so posts delayed up to that long also run, not only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static List<String> logs() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Dmc4Recomp")) out.add(i.msg);
        return out;
    }

    // Depth-first in child order; returns the first match or null.
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The visible TextView whose text starts with {@code text}. */
    private static TextView text(View v, String text) {
        // Matches by prefix at any visibility, depth-first; tests that care about visibility check
        // the parent, as with the restart bar.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void click(Activity a, String label) {
        View v = text(a.getWindow().getDecorView(), label);
        // Labels may sit inside a clickable row, so the loop below climbs to the first clickable
        // ancestor before clicking.
        assertNotNull("no view " + label, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static void key(Activity a, int code) {
        // Both down and up are sent, so handlers acting on either edge fire, then the looper runs.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at (x, y) with no meta state; it is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private File driverZip(String name, boolean meta) throws IOException {
        File zip = new File(ctx.getCacheDir(), name + ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // Leaving meta.json out exercises the import's failure path; when present it names the
            // library file stored beside it.
            if (meta) {
                z.putNextEntry(new ZipEntry("drv/meta.json"));
                z.write(("{\"name\":\"" + name + "\",\"libraryName\":\"vulkan.ad07XX.so\"}").getBytes());
            }
            z.putNextEntry(new ZipEntry("drv/vulkan.ad07XX.so"));
            z.write(new byte[]{1, 2, 3});
        }
        return zip;
    }

    @Test
    public void startSetsEnvironmentArgumentsAndOverlays() throws IOException {
        File ext = ctx.getExternalFilesDir(null);
        // The comment line and surrounding spaces are expected to be dropped, leaving --extra=1 as
        // the last argument.
        write(new File(ext, "args.txt"), "# comment\n --extra=1 \n");
        // One valid line, one with an empty name and one with no '=', to check that only the first
        // is used.
        write(new File(ext, "env.txt"), "DMC4_ANISO=16\n=x\nnoeq\n");
        // commit() writes synchronously, so the activity reads these values when it starts.
        ModSettings.prefs(ctx).edit().putInt("render_height", 540).putInt("present_mode", 1)
                .putBoolean("perf_mode", true).commit();
        ModSettings.controls(ctx).edit().putBoolean("fill_screen", false).commit();

        GameActivity a = start();

        List<String> logs = logs();
        assertTrue(logs.contains("env DMC4_FILL_SCREEN=0"));
        assertTrue(logs.contains("env DMC4_RENDER_HEIGHT=540"));
        assertTrue(logs.contains("env DMC4_PRESENT_MODE=1"));
        assertTrue(logs.contains("env DMC4_PERF_MODE=1"));
        // env.txt comes last and replaces the fixed value; lines without a name are skipped
        assertEquals("env DMC4_ANISO=16", logs.get(logs.lastIndexOf("env DMC4_ANISO=16")));
        // The fixed value 4 is logged before the env.txt value 16, so the later line wins.
        assertTrue(logs.indexOf("env DMC4_ANISO=4") < logs.indexOf("env DMC4_ANISO=16"));
        assertFalse(logs.stream().anyMatch(l -> l.startsWith("env =") || l.contains("noeq")));
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("Arguments: ") && l.endsWith(", --extra=1]")));

        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, TouchControls.class));
        // The overlay shows this placeholder before any frame rate is measured.
        assertNotNull(text(root, "-- FPS"));
        assertTrue(GameActivity.running);
    }

    @Test
    public void touchControlsPublishButtonsDpadSticksAndOpenTheMenu() {
        GameActivity a = start();
        TouchControls tc = find(a.getWindow().getDecorView(), TouchControls.class);
        int w = tc.getWidth(), h = tc.getHeight();
        // With no saved layout, the controls sit at these defaults for the view's own size, so the
        // test can aim at them.
        ControlLayout.Spot[] s = ControlLayout.defaults(w, h, 1f);

        touch(tc, MotionEvent.ACTION_DOWN, s[ControlLayout.A].cx, s[ControlLayout.A].cy);
        // Holding A publishes mask 1, and releasing it clears the mask.
        assertEquals(1, NativeTouch.buttons);
        touch(tc, MotionEvent.ACTION_UP, s[ControlLayout.A].cx, s[ControlLayout.A].cy);
        assertEquals(0, NativeTouch.buttons);

        ControlLayout.Spot d = s[ControlLayout.DPAD];
        // 80% of the radius straight above the centre lies in the up sector, published as 0x800.
        touch(tc, MotionEvent.ACTION_DOWN, d.cx, d.cy - d.r * 0.8f);
        assertEquals(0x800, NativeTouch.buttons);
        touch(tc, MotionEvent.ACTION_UP, d.cx, d.cy - d.r * 0.8f);

        // an empty touch on the left lands the move stick where the finger is
        touch(tc, MotionEvent.ACTION_DOWN, w * 0.3f, h * 0.75f);
        // Dragging one full stick radius right gives full deflection 1.
        touch(tc, MotionEvent.ACTION_MOVE, w * 0.3f + s[ControlLayout.MOVE].r, h * 0.75f);
        assertEquals(1f, NativeTouch.moveX, 0.001f);
        touch(tc, MotionEvent.ACTION_UP, w * 0.3f + s[ControlLayout.MOVE].r, h * 0.75f);
        assertEquals(0f, NativeTouch.moveX, 0f);

        ModPanel panel = find(a.getWindow().getDecorView(), ModPanel.class);
        assertNull(panel);
        // The settings control opens the pause menu, which is only added after the looper runs.
        touch(tc, MotionEvent.ACTION_DOWN, s[ControlLayout.SETTINGS].cx, s[ControlLayout.SETTINGS].cy);
        idle();
        panel = find(a.getWindow().getDecorView(), ModPanel.class);
        assertTrue(panel.isOpen());
    }

    @Test
    public void pauseMenuTabsGamepadAndRestartBar() {
        GameActivity a = start();
        key(a, KeyEvent.KEYCODE_BACK);
        ModPanel panel = find(a.getWindow().getDecorView(), ModPanel.class);
        // BACK opens the menu on its first tab.
        assertTrue(panel.isOpen());
        View root = a.getWindow().getDecorView();
        assertNotNull(text(root, "CONTROLES DE TOQUE"));

        // R1 and L1 switch tabs, wrapping
        key(a, KeyEvent.KEYCODE_BUTTON_L1);
        // L1 from the first tab wraps to the last one, whose page shows DIAGNÓSTICO; two R1
        // presses go round to the first tab and on to the second.
        assertNotNull(text(root, "DIAGNÓSTICO"));
        key(a, KeyEvent.KEYCODE_BUTTON_R1);
        key(a, KeyEvent.KEYCODE_BUTTON_R1);
        assertNotNull(text(root, "RESOLUÇÃO DE RENDERIZAÇÃO"));
        for (String tab : new String[]{"DESEMPENHO", "DRIVER"}) {
            click(a, tab);
            assertNotNull(text(root, tab.equals("DRIVER") ? "Driver do sistema" : "Mostrar FPS"));
        }

        // D-pad lands on the current tab, D-pad right moves to the next and A clicks it
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_BUTTON_A);
        assertNotNull(text(root, "DIAGNÓSTICO"));

        // a chip changes the stored value; a render height change shows the restart bar
        click(a, "CONTROLES");
        click(a, "85%");
        // Chips write straight to the same preference the launcher reads.
        assertEquals(85, ModSettings.controls(a).getInt("opacity", 0));
        TextView bar = text(root, "Algumas mudanças");
        // An opacity change leaves the restart bar hidden; the render height change below shows it
        // and records a pending restart under "res".
        assertEquals(View.GONE, ((View) bar.getParent()).getVisibility());
        click(a, "GRÁFICOS");
        click(a, "1080p");
        assertEquals(1080, ModSettings.renderHeight(a));
        assertEquals(View.VISIBLE, ((View) bar.getParent()).getVisibility());
        assertTrue(GameActivity.restartPending(a, "res"));

        // B continues the game
        key(a, KeyEvent.KEYCODE_BUTTON_B);
        assertFalse(panel.isOpen());
    }

    @Test
    public void fpsOverlayCornerDetailAndDriverConfirmation() {
        // Corner 3 and detail mode set the overlay's placement and content; a driver still marked
        // pending is expected to be reverted at launch.
        ModSettings.prefs(ctx).edit().putInt("fps_corner", 3).putBoolean("fps_detail", true)
                .putString("driver_id", "x").putBoolean("driver_pending", true).commit();
        GameActivity a = start();
        // a driver still pending at launch is reverted before anything else
        assertEquals("", ModSettings.prefs(a).getString("driver_id", "?"));
        assertEquals("A última sessão fechou com o driver \"x\". Voltei para o driver do sistema.",
                ShadowToast.getTextOfLatestToast());

        TextView fps = text(a.getWindow().getDecorView(), "-- FPS");
        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) fps.getLayoutParams();
        // -1 is RelativeLayout.TRUE, so corner 3 pins the overlay to the bottom-right.
        assertEquals(-1, lp.getRules()[android.widget.RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(-1, lp.getRules()[android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // Detail mode adds the frame time and the driver name on a second line.
        assertEquals("-- FPS  0.0 ms\nDriver do sistema", fps.getText().toString());

        ModSettings.prefs(a).edit().putBoolean("driver_pending", true).commit();
        // After pending is set again, 91 reported frames let the activity clear the flag during
        // the next 600 ms of looper time.
        NativeLayer.frames = 91;
        idle();
        assertFalse(ModSettings.prefs(a).getBoolean("driver_pending", true));
    }

    @Test
    public void driverImportSelectDeleteAndRevert() throws IOException {
        GameActivity a = start();
        key(a, KeyEvent.KEYCODE_BACK);
        click(a, "DRIVER");
        click(a, "＋ IMPORTAR DRIVER");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(driverZip("Turnip v1", false))));
        // The import runs off the main looper, so waitFor sleeps real time between idles until a
        // toast appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Falha ao importar o driver: o .zip não tem meta.json"));
        assertTrue(DriverStore.list(a).isEmpty());

        ShadowToast.reset();
        // Called directly with an arbitrary request code; the test expects the import to run all
        // the same.
        a.onActivityResult(4242, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(driverZip("Turnip v1", true))));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Driver instalado: Turnip v1", ShadowToast.getTextOfLatestToast());
        click(a, "Turnip v1");
        // The driver id is the name with its space replaced by an underscore.
        assertEquals("Turnip_v1", ModSettings.prefs(a).getString("driver_id", ""));

        // the next launch hands the driver's library to the game and marks it pending
        a.finish();
        ShadowLog.clear();
        GameActivity b = start();
        assertTrue(logs().stream().anyMatch(l -> l.startsWith("env DMC4_VULKAN_DRIVER=")
                && l.endsWith("drivers/Turnip_v1/vulkan.ad07XX.so")));
        assertTrue(ModSettings.prefs(b).getBoolean("driver_pending", false));

        key(b, KeyEvent.KEYCODE_BACK);
        click(b, "DRIVER");
        click(b, "EXCLUIR");
        // Deleting asks for confirmation; the positive button removes the driver and, since it was
        // selected, clears driver_id too.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(DriverStore.list(b).isEmpty());
        assertEquals("", ModSettings.prefs(b).getString("driver_id", "?"));
    }

    @Test
    public void systemTabShowsDiagnosticsAndSavesTheLog() throws IOException {
        GameActivity a = start();
        key(a, KeyEvent.KEYCODE_BACK);
        click(a, "SISTEMA");
        String diag = text(a.getWindow().getDecorView(), "Aparelho:").getText().toString();
        assertTrue(diag.contains("Driver: Driver do sistema"));
        // No render height is stored, so the diagnostics show the 720p default.
        assertTrue(diag.contains("Renderização: 720p"));
        assertTrue(diag.contains("Camada Vulkan: "));

        click(a, "SALVAR LOG");
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals(ModLog.NAME, save.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(ctx.getCacheDir(), "saved-log.txt");
        // The save result is handled at once; the toast is checked without waiting.
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals("Log salvo.", ShadowToast.getTextOfLatestToast());
        String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The saved file starts with the Vulkan layer section, followed by the ModKit log.
        assertTrue(log.startsWith("Camada Vulkan:\n"));
        assertTrue(log.contains("ModKit log "));
    }

    @Test
    public void restartEndsTheProcessAndReopensTheLauncherWithAutostart() {
        GameActivity a = start();
        key(a, KeyEvent.KEYCODE_BACK);
        click(a, "SISTEMA");
        click(a, "REINICIAR O JOGO");
        assertEquals(RestartActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Robolectric only records the kill, so the test goes on and runs RestartActivity itself.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Its onCreate opens the launcher with autostart set and finishes at once.
        RestartActivity r = Robolectric.buildActivity(RestartActivity.class).setup().get();
        Intent launcher = shadowOf(r).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(launcher.getBooleanExtra(LauncherActivity.EXTRA_AUTOSTART, false));
        assertTrue(r.isFinishing());
    }

    @Test
    public void outputScaleSizesTheSurface() {
        GameActivity a = start();
        key(a, KeyEvent.KEYCODE_BACK);
        click(a, "GRÁFICOS");
        // The trailing space makes the prefix match this chip only.
        click(a, "50% ");
        assertEquals(50, ModSettings.prefs(a).getInt("output_scale", 0));
        // The window is 800x360 dp at hdpi (1.5x), 1200x540 px, so 50% gives 600x270.
        assertTrue(logs().contains("resolucao de saida 600x270"));
    }

    @Test
    public void controlsEditorFromTheGameSavesAndReturnsToTheMenu() {
        GameActivity a = start();
        key(a, KeyEvent.KEYCODE_BACK);
        click(a, "EDITOR DE CONTROLES");
        View root = a.getWindow().getDecorView();
        ControlsEditor editor = find(root, ControlsEditor.class);
        TouchControls tc = find(root, TouchControls.class);
        // The touch layer is hidden while the editor covers it.
        assertEquals(View.INVISIBLE, tc.getVisibility());

        View stage = editor.getChildAt(0);
        // The editor's stage uses the same defaults for its own size, so Y can be found before any
        // edit.
        ControlLayout.Spot y = ControlLayout.defaults(stage.getWidth(), stage.getHeight(), 1f)[ControlLayout.Y];
        touch(stage, MotionEvent.ACTION_DOWN, y.cx, y.cy);
        touch(stage, MotionEvent.ACTION_MOVE, y.cx - 100, y.cy);
        touch(stage, MotionEvent.ACTION_UP, y.cx - 100, y.cy);
        click(a, "SALVAR");

        // Saving closes the editor, shows the touch layer again and returns to the open menu.
        assertNull(find(root, ControlsEditor.class));
        assertEquals(View.VISIBLE, tc.getVisibility());
        assertTrue(find(root, ModPanel.class).isOpen());
        ControlLayout saved = ControlLayout.parse(ModSettings.controls(a).getString("layout", ""));
        // The saved layout must put Y 100 px further left, compared as a fraction of the stage
        // width.
        assertEquals((y.cx - 100) / stage.getWidth(),
                saved.resolve(stage.getWidth(), stage.getHeight(), 1f)[ControlLayout.Y].cx / stage.getWidth(), 0.001f);

        // the touch layer now hits Y at its new place
        key(a, KeyEvent.KEYCODE_BACK);
        // After BACK closes the menu, a touch at Y's new spot publishes Y's bit, 1 << 3.
        touch(tc, MotionEvent.ACTION_DOWN, y.cx - 100, y.cy);
        assertEquals(1 << 3, NativeTouch.buttons);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // Up to 100 rounds of a 20 ms real sleep plus a looper idle, about 2 s in all, before the
        // final assertion.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            SystemClock.sleep(0);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
