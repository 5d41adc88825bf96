package io.github.obleno.dmc4recomp;

import java.util.LinkedHashMap;
import java.util.Map;

/** The launcher's settings as plain values; {@link Settings} loads and saves them. */
final class SettingsModel {
    /** Percent choices of the options rows and the pause menu's chips; each holds its default. */
    static final int[] OPACITIES = {25, 40, 55, 70, 85, 100};
    static final int[] SIZES = {70, 85, 100, 115, 130, 150};
    /**
     * Render heights in percent, e.g. 540 gives 75 and 1080 gives 150; integer division truncates
     * a height that is not a whole percent.
     */
    static final int[] FPS_CHOICES = ModSettings.GAME_FPS;
    /** Render height as a percentage of the original 720 lines, one per ModSettings.RENDER_HEIGHTS. */
    static final int[] SCALE_CHOICES = new int[ModSettings.RENDER_HEIGHTS.length];

    static {
        for (int i = 0; i < SCALE_CHOICES.length; i++)
            SCALE_CHOICES[i] = ModSettings.RENDER_HEIGHTS[i] * 100 / 720;
    }

    boolean fillScreen = true, controlsVisible = true;
    /**
     * fps starts at 0 here; Settings.load fills it from storage.
     */
    int opacity = 55, size = 100, fps, renderScale = 100;
    String layout = "";

    /**
     * The String is shared rather than duplicated, which is enough because Strings are immutable.
     */
    SettingsModel copy() {
        SettingsModel m = new SettingsModel();
        m.fillScreen = fillScreen;
        m.controlsVisible = controlsVisible;
        m.opacity = opacity;
        m.size = size;
        m.fps = fps;
        m.renderScale = renderScale;
        m.layout = layout;
        return m;
    }

    /** Environment variables for the native side. */
    Map<String, String> toEnv() {
        // LinkedHashMap keeps the insertion order, so the variables are always handed over in this
        // order.
        Map<String, String> env = new LinkedHashMap<>();
        env.put("DMC4_FILL_SCREEN", fillScreen ? "1" : "0");
        // Inverse of the percent mapping: 75 gives 540 lines.
        env.put("DMC4_RENDER_HEIGHT", String.valueOf(renderScale * 720 / 100));
        env.put("DMC4_FPS_LIMIT", String.valueOf(fps));
        return env;
    }

    /** The next ({@code d > 0}) or previous choice, wrapping; an unlisted value steps from its nearest entry. */
    static int cycle(int[] values, int current, int d) {
        // Adding length - 1 steps back one without going below zero, e.g. index 0 of 6 becomes 5.
        // An empty array is not allowed: i % 0 throws.
        int i = nearest(values, current) + (d > 0 ? 1 : values.length - 1);
        return values[i % values.length];
    }

    /** Index of the entry closest to {@code value}; the earlier one on a tie. */
    static int nearest(int[] values, int value) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            // The comparison is strict, so on a tie the earlier index stays best.
            if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) best = i;
        }
        return best;
    }
}
