package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

/** The mod's settings (edited in {@link ModPanel}) and how they reach the game. */
final class ModSettings {
    /** Render heights; 720 is the original. */
    static final int[] RENDER_HEIGHTS = {180, 360, 540, 720, 900, 1080, 1440};
    /** Output buffer size in percent of the display; 100 is native. */
    static final int[] OUTPUT_SCALES = {50, 67, 75, 85, 100};
    /** Game FPS limits; 0 is automatic. */
    static final int[] GAME_FPS = {0, 30, 45, 60};
    /** Present limits in FPS; 0 is no limit. */
    static final int[] PRESENT_LIMITS = {0, 30, 45, 60, 90, 120};
    /** Vulkan present mode, by index. */
    static final String[] PRESENT_MODES = {"FIFO (VSync)", "Mailbox", "Imediato"};

    private ModSettings() {
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("modkit", Context.MODE_PRIVATE);
    }

    /** The touch controls' file, shared with {@link Settings}. */
    static SharedPreferences controls(Context ctx) {
        return ctx.getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    static int renderHeight(Context ctx) {
        return prefs(ctx).getInt("render_height", 720);
    }

    static String renderLabel(int height) {
        return height + "p";
    }

    static String fpsLabel(int fps) {
        return fps == 0 ? "Auto" : fps + " FPS";
    }

    static int gameFps(Context ctx) {
        return prefs(ctx).getInt("game_fps", 0);
    }

    /**
     * Sets the environment for the mod settings, before the game starts. A driver still pending
     * from the last launch never reached 90 frames, so that launch crashed: back to the system
     * driver.
     */
    static void applyEnvironment(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String id = p.getString("driver_id", "");
        DriverStore.Driver driver = id.isEmpty() ? null : DriverStore.find(ctx, id);
        // Reset on every launch, so only this launch's revert is reported.
        DriverStore.lastCrashReverted = "";
        // The flag is set below before each launch with a driver and cleared by markDriverWorking,
        // so still being set means the last launch never got there.
        if (!id.isEmpty() && p.getBoolean("driver_pending", false)) {
            DriverStore.lastCrashReverted = driver != null ? driver.name : id;
            // commit() writes synchronously, so the change is on disk before the game starts and
            // can crash.
            p.edit().putString("driver_id", "").putBoolean("driver_pending", false).commit();
            driver = null;
        } else if (driver != null) {
            // Also synchronous, so a crash during this launch still finds the flag set.
            p.edit().putBoolean("driver_pending", true).commit();
        }
        try {
            // Read by the game at start-up, so it must be set before the game starts.
            GameActivity.setenv("DMC4_RENDER_HEIGHT", String.valueOf(renderHeight(ctx)));
            GameActivity.setenv("DMC4_PRESENT_MODE", String.valueOf(p.getInt("present_mode", 0)));
            GameActivity.setenv("DMC4_PRESENT_LIMIT", String.valueOf(p.getInt("present_limit", 0)));
            GameActivity.setenv("DMC4_PERF_MODE", p.getBoolean("perf_mode", false) ? "1" : "0");
            GameActivity.setenv("DMC4_FPS_LIMIT", String.valueOf(gameFps(ctx)));
            // Only set for a custom driver; with the system driver it is not set here.
            if (driver != null)
                GameActivity.setenv("DMC4_VULKAN_DRIVER", new File(driver.dir, driver.library).getPath());
        } catch (ErrnoException e) {
            Log.w("ModKit", "setenv", e);
        }
    }

    /** The selected driver presented enough frames: it no longer counts as pending. */
    static void markDriverWorking(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Async apply() is enough here, since it runs while the game keeps going.
        if (p.getBoolean("driver_pending", false)) p.edit().putBoolean("driver_pending", false).apply();
    }

    /** With max_refresh on, asks for the highest refresh rate at the current resolution. */
    static void applyRefreshRate(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // 0 is no preference, so turning max_refresh off also undoes an earlier pick.
        lp.preferredDisplayModeId = 0;
        if (prefs(activity).getBoolean("max_refresh", true)) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode now = display.getMode();
            Display.Mode best = now;
            for (Display.Mode m : display.getSupportedModes()) {
                // Only modes with the current resolution count, so the pick changes the refresh
                // rate alone.
                if (m.getPhysicalWidth() == now.getPhysicalWidth()
                        && m.getPhysicalHeight() == now.getPhysicalHeight()
                        && m.getRefreshRate() > best.getRefreshRate()) best = m;
            }
            lp.preferredDisplayModeId = best.getModeId();
        }
        activity.getWindow().setAttributes(lp);
    }
}
