package io.github.obleno.dmc4recomp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Loads and saves {@link SettingsModel} under the same keys the pause menu ({@link ModPanel})
 * edits, so both menus change one value.
 */
final class Settings {
    private final Context context;

    Settings(Context context) {
        this.context = context;
    }

    /** Read fresh from storage on every call. */
    SettingsModel load() {
        // Same store and defaults as the pause menu, so a key or default changed here must change
        // there too.
        SharedPreferences ctl = ModSettings.controls(context);
        SettingsModel m = new SettingsModel();
        m.controlsVisible = ctl.getBoolean("visible", true);
        m.opacity = ctl.getInt("opacity", 55);
        m.size = ctl.getInt("scale", 100);
        m.fillScreen = ctl.getBoolean("fill_screen", true);
        m.layout = ctl.getString("layout", "");
        // The stored value is a pixel height and the model holds a percent of 720, e.g. 540 lines
        // load as 75 and 1080 as 150; integer division drops any remainder.
        m.renderScale = ModSettings.renderHeight(context) * 100 / 720;
        m.fps = ModSettings.gameFps(context);
        return m;
    }

    void save(SettingsModel m) {
        ModSettings.controls(context).edit()
                .putBoolean("visible", m.controlsVisible)
                .putInt("opacity", m.opacity)
                .putInt("scale", m.size)
                .putBoolean("fill_screen", m.fillScreen)
                .putString("layout", m.layout)
                .apply();
        // Render height and frame limit live in a different store from the touch settings, so two
        // separate edits are applied.
        ModSettings.prefs(context).edit()
                .putInt("render_height", m.renderScale * 720 / 100)
                .putInt("game_fps", m.fps)
                .apply();
    }

    /** Writes only the touch layout line. */
    void saveLayout(String layout) {
        ModSettings.controls(context).edit().putString("layout", layout).apply();
    }
}
