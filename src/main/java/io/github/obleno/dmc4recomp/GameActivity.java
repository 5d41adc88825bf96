package io.github.obleno.dmc4recomp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Activity that runs the recompiled game.
 *
 * Builds on {@link SDLActivity} and adds a {@link TouchControls} layer, the FPS
 * overlay and the in-game settings panel on top of the SDL surface.
 */
public class GameActivity extends SDLActivity implements TouchControls.SettingsListener, ModPanel.Host {

    private static final String TAG = "Dmc4Recomp";

    private Settings settings;
    private TouchControls touchControls;
    private HomeUi home;
    private FpsOverlay fps;
    private ModPanel panel;
    private SDLSurface surface;
    private ControlsEditor editor;

    /**
     * Settings and render mode key (render height, present mode, driver) as they
     * were at the first launch; compared later to tell whether a restart is needed.
     */
    private static SettingsModel startModel;
    private static String startModKey;
    /** The game is active (between onCreate and onDestroy). */
    static volatile boolean running;

    /**
     * Whether a change of the given kind since launch needs a restart:
     * "res" compares the render mode key, "fill" the fill-screen setting.
     */
    static boolean restartPending(Context ctx, String kind) {
        // Nothing is pending before the first launch has captured its settings, or once the game
        // has ended.
        if (!running || startModel == null) return false;
        SettingsModel now = new Settings(ctx).load();
        if (kind.equals("res"))
            return startModKey != null && !startModKey.equals(modKey(ctx));
        if (kind.equals("fill")) return now.fillScreen != startModel.fillScreen;
        return false;
    }

    private static String modKey(Context ctx) {
        return ModSettings.renderHeight(ctx) + "|" + ModSettings.prefs(ctx).getInt("present_mode", 0) + "|"
                + ModSettings.prefs(ctx).getString("driver_id", "");
    }

    @Override protected String[] getLibraries() {
        // Load order matters: the shared C++ runtime must load before the libraries that depend on
        // it.
        return new String[]{ "c++_shared", "rexruntime", "dmc4" };
    }

    /**
     * Runtime command line: fixed defaults, plus one extra argument per line
     * of args.txt in the external files dir.
     */
    @Override protected String[] getArguments() {
        List<String> args = new ArrayList<>();
        File ext = getExternalFilesDir(null);

        args.add("--gpu_plugin=dmc4");
        args.add("--log_file=" + new File(ext, "dmc4.log").getPath());
        args.add("--user_language=1");
        args.add("--headless=true");
        args.add("--mnk_mode=true");
        args.add("--clock_no_scaling=true");
        args.add("--audio_maxqframes=12");
        args.add("--audio_pace_us=4800");

        // Extra arguments from args.txt.
        readLines(new File(ext, "args.txt"), args);

        Log.i(TAG, "Arguments: " + args);
        return args.toArray(new String[0]);
    }

    @Override protected SDLSurface createSDLSurface(Context context) {
        SDLSurface s = super.createSDLSurface(context);
        // 32-bit opaque surface format.
        s.getHolder().setFormat(PixelFormat.RGBX_8888);
        this.surface = s;
        applyOutputScale();
        return s;
    }

    /** Reads non-empty lines that don't start with '#', trimmed. */
    private static void readLines(File file, List<String> out) {
        if (!file.isFile()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String l;
            while ((l = r.readLine()) != null) {
                l = l.trim();
                if (!l.isEmpty() && !l.startsWith("#")) out.add(l);
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + file, e);
        }
    }

    static void setenv(String name, String value) throws ErrnoException {
        Os.setenv(name, value, true);
        Log.i(TAG, "env " + name + "=" + value);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Start the log before everything else.
        ModLog.start(this);
        settings = new Settings(this);
        SettingsModel model = settings.load();
        // Captured only once per process: static fields survive a recreated activity, so later
        // launches keep comparing against the first session's values.
        if (startModel == null) { startModel = model.copy(); startModKey = modKey(this); }

        // Environment for the native side, set before super.onCreate().
        File ext = getExternalFilesDir(null);
        try {
            setenv("SDL_POLL_SENTINEL", "0");
            setenv("DMC4_NATIVE_RENDER", "main");
            setenv("DMC4_NATIVE_SPIRV", new File(ext, "spirv").getPath());
            setenv("DMC4_CAPTURE_DIR", new File(ext, "captures").getPath());
            setenv("DMC4_ANISO", "4");
            setenv("DMC4_MOBILE_BUDGET", "1");
            for (Map.Entry<String, String> en : model.toEnv().entrySet()) setenv(en.getKey(), en.getValue());
        } catch (ErrnoException e) {
            Log.w(TAG, "setenv failed", e);
        }
        // Runs after the fixed values and the settings model, so any variable it sets replaces
        // theirs.
        ModSettings.applyEnvironment(this);

        // Extra "NAME=value" lines from env.txt.
        List<String> lines = new ArrayList<>();
        // Lines from env.txt are applied last, so they override every value set above.
        readLines(new File(ext, "env.txt"), lines);
        for (String line : lines) {
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty name ("=x") are skipped.
            if (eq <= 0) continue;
            try {
                setenv(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            } catch (ErrnoException e) {
                Log.w(TAG, "env " + line, e);
            }
        }

        super.onCreate(savedInstanceState);
        // A null layout means SDL did not set up its views, so no overlays are attached.
        if (mLayout == null) return;

        // Touch layer on top of the SDL surface.
        touchControls = new TouchControls(this);
        touchControls.setSettingsListener(this);
        mLayout.addView(touchControls,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        touchControls.applyPreferences();
        home = new HomeUi(this);
        fps = new FpsOverlay(this, mLayout);
        panel = new ModPanel(this, this, mLayout);
        ModSettings.applyRefreshRate(this);
        // Set only after the layers exist; restartPending reports nothing until this point.
        running = true;

        // Tell the user if the previous session's driver was reverted after a crash.
        if (!DriverStore.lastCrashReverted.isEmpty()) {
            Toast.makeText(this,
                    "A última sessão fechou com o driver \"" + DriverStore.lastCrashReverted
                            + "\". Voltei para o driver do sistema.", Toast.LENGTH_LONG).show();
        }
    }

    /* ---------- output resolution ---------- */

    /**
     * Below 100 %, sizes the surface buffer as a fraction of the display's physical
     * size (even dimensions, at least 320x180); otherwise follows the layout.
     */
    @Override public void applyOutputScale() {
        if (surface == null) return;
        int scale = ModSettings.prefs(this).getInt("output_scale", 100);
        // At 100 % or higher the buffer follows the view size and no fixed size is set.
        if (scale >= 100) { surface.getHolder().setSizeFromLayout(); return; }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // Long and short display sides are used so landscape output comes out the same whatever
        // the current orientation. Example: 2400x1080 at 50 % gives 1200x540; "& ~1" rounds odd
        // sizes down to even.
        int w = Math.max(320, Math.round(longSide * scale / 100f) & ~1);
        int h = Math.max(180, Math.round(shortSide * scale / 100f) & ~1);
        surface.getHolder().setFixedSize(w, h);
        Log.i(TAG, "resolucao de saida " + w + "x" + h);
    }

    private static void setPaused(boolean paused) {
        // The call is wrapped in case the native method is absent from the loaded libraries, so
        // the UI keeps working.
        try { nativeSetPaused(paused); }
        catch (UnsatisfiedLinkError e) { Log.w(TAG, "nativeSetPaused missing: " + e.getMessage()); }
    }

    static void setFpsLimit(int fps) {
        try { nativeSetFpsLimit(fps); }
        catch (UnsatisfiedLinkError e) { Log.w(TAG, "nativeSetFpsLimit missing: " + e.getMessage()); }
    }

    static native void nativeSetPaused(boolean paused);
    static native void nativeSetFpsLimit(float fps);

    /* ---------- menu ---------- */

    // TouchControls.SettingsListener.
    @Override public void onOpenSettings() { openMenu(); }

    /** Opens the panel, pausing the game unless live preview is on. */
    private void openMenu() {
        // Does nothing while the panel is already open or the controls editor is showing.
        if (panel == null || panel.isOpen() || editor != null) return;
        // Held touch inputs are released first so no button stays pressed while the game is
        // paused.
        touchControls.releaseAll();
        // With live preview on, the game keeps running behind the panel.
        setPaused(!ModSettings.prefs(this).getBoolean("live_preview", false));
        panel.open();
    }

    // ModPanel.Host.
    @Override public void setGameFps(int fpsCap) { setFpsLimit(fpsCap); }

    @Override public void setLivePreview(boolean live) {
        if (panel != null && panel.isOpen()) setPaused(!live);
    }

    @Override public void setOrientationBis(int w, int h, boolean resize, String hint) {
        // Every call only locks the screen to sensor landscape; the arguments are not used.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override public void onContinue() {
        if (panel == null) return;
        panel.close();
        touchControls.applyPreferences();
        setPaused(false);
    }

    @Override public void onHome() {
        startActivity(new Intent(this, LauncherActivity.class)
                .putExtra("home", true));
    }

    @Override public void onRestartGame() {
        RestartActivity.trigger(this);
    }

    @Override public void onEditor() {
        panel.close();
        setPaused(true);
        touchControls.setVisibility(View.INVISIBLE);
        // The callback restores the touch layer and reopens the panel, leaving the game paused.
        editor = new ControlsEditor(home, settings, changed -> {
            mLayout.removeView(editor);
            editor = null;
            touchControls.setVisibility(View.VISIBLE);
            touchControls.applyPreferences();
            // Back to the menu.
            openMenu();
        });
        mLayout.addView(editor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void onDriversChanged() {
        if (panel != null) panel.refresh();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4242 is the driver .zip picker and 4243 the log export target; other codes
        // go to SDL.
        if (requestCode == 4242) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null)
                ModMenu.onDriverZipPicked(this, data.getData(), this::onDriversChanged);
            return;
        }
        if (requestCode == 4243) {
            // Exporta o log para o local escolhido.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try {
                    ModLog.saveTo(this, data.getData());
                    Toast.makeText(this, "Log salvo.",
                            Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(this, "Falha ao salvar o log: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Keys that close the open panel (Back or Start). */
    private static boolean isCloseCode(int code) {
        return code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_BUTTON_START;
    }

    /** Keys that make the controls editor go back. */
    private static boolean isEditorBackCode(int code) {
        return isCloseCode(code)
                || code == KeyEvent.KEYCODE_BUTTON_B || code == KeyEvent.KEYCODE_ESCAPE;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        if (panel == null) return super.dispatchKeyEvent(ev);
        int code = ev.getKeyCode();
        // Volume keys always go through.
        if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)
            return super.dispatchKeyEvent(ev);
        boolean close = isCloseCode(code);
        // Act only on the first press, not on repeats or releases.
        boolean newDown = ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0;
        if (editor != null) {
            // The editor swallows every key.
            if (newDown && isEditorBackCode(code)) editor.onBack();
            return true;
        }
        if (panel.isOpen()) {
            // Close keys resume the game; every other key goes to the panel and never reaches the
            // game.
            if (close) { if (newDown) onContinue(); return true; }
            panel.onKey(ev);
            return true;
        }
        // Back opens the menu rather than leaving the activity while the game is running.
        if (code == KeyEvent.KEYCODE_BACK) {
            if (newDown) openMenu();
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Controller motion is swallowed while any overlay UI is showing so the paused game
        // doesn't see it.
        if ((panel != null && panel.isOpen()) || editor != null) return true;
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override public void onBackPressed() {
        if (editor != null) editor.onBack();
        else if (panel != null && panel.isOpen()) onContinue();
        else openMenu();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On losing focus, held touch inputs are released since their release events may never
        // come.
        if (!hasFocus && touchControls != null) touchControls.releaseAll();
    }

    @Override public TouchControls touchControls() { return touchControls; }

    @Override public FpsOverlay fpsOverlay() { return fps; }

    /* ---------- lifecycle ---------- */

    @Override protected void onResume() {
        super.onResume();
        if (fps != null) fps.start();
    }

    @Override protected void onPause() {
        if (touchControls != null) touchControls.releaseAll();
        if (fps != null) fps.stop();
        // Leaving the game opens the menu, so it comes back paused.
        if (mLayout != null && editor == null) openMenu();
        super.onPause();
    }

    @Override protected void onDestroy() { running = false; super.onDestroy(); }
}
