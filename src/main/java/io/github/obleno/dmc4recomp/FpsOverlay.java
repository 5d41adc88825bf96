/*
 * Shows a text badge with the frame rate, and optionally the frame time and driver id, over the
 * game layout. start() calls refresh() to build or re-place the TextView from the fps_overlay and
 * fps_corner preferences, then posts a Runnable on the main looper. That Runnable calls update()
 * every 500 ms until stop() clears the flag and removes it. update() reads the ModNative counters
 * and, past 90 presented frames, marks the selected driver as working through ModSettings.
 */
package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * FPS/frame time overlay, added to the game's layout in the chosen corner
 * with side margins so it stays clear of the screen edges.
 */
final class FpsOverlay {
    /**
     * The index into this array is the stored fps_corner value: 0 and 1 are top, 2 and 3 are
     * bottom, and odd indexes sit on the right (see layoutFor).
     */
    static final String[] CORNERS = {"Superior esquerdo", "Superior direito", "Inferior esquerdo", "Inferior direito"};

    private final Activity activity;
    private final ViewGroup parent;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView view;
    private boolean running;

    FpsOverlay(Activity activity, ViewGroup parent) {
        this.activity = activity;
        this.parent = parent;
    }

    void start() {
        // This guard keeps a repeated start() from posting a second tick loop, which would double
        // the update rate.
        if (running) return;
        running = true;
        refresh();
        handler.post(tick);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    void refresh() {
        SharedPreferences sp = ModSettings.prefs(activity);
        if (!sp.getBoolean("fps_overlay", true)) {
            // With the overlay off, the view is detached and dropped, so update() skips the text
            // and only does the driver check.
            if (view != null) { parent.removeView(view); view = null; }
            return;
        }
        if (view == null) {
            view = new TextView(activity);
            view.setTextColor(0xFFFFFFFF);
            view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            view.setShadowLayer(3f, 1f, 1f, 0xFF000000);
            int p = dp(6);
            view.setPadding(p, p / 2, p, p / 2);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x990B0609);
            bg.setCornerRadius(dp(6));
            bg.setStroke(Math.max(1, dp(1)), 0xAAD3132D);
            view.setBackground(bg);
            view.setClickable(false);
            view.setFocusable(false);
            view.setText("-- FPS");
        } else {
            // An existing view is detached first, because addView throws for a child that already
            // has a parent; it is then re-added with the new corner's params.
            parent.removeView(view);
        }
        parent.addView(view, layoutFor(sp.getInt("fps_corner", 0)));
        view.bringToFront();
    }

    private ViewGroup.LayoutParams layoutFor(int corner) {
        // Example: corner 3 gives right = true and bottom = true, so the badge goes bottom-right.
        boolean right = corner == 1 || corner == 3;
        boolean bottom = corner >= 2;
        int m = dp(8);
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(right ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(bottom ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
            // Only the side facing the nearer edge gets the extra 70 dp; a left corner gets a left
            // margin of 78 dp and a right margin of 0.
            lp.setMargins(right ? 0 : m + dp(70), m, right ? m + dp(70) : 0, m);
            return lp;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = (right ? Gravity.RIGHT : Gravity.LEFT) | (bottom ? Gravity.BOTTOM : Gravity.TOP);
        // FrameLayout parents get the 78 dp inset on both sides, whatever the corner.
        lp.setMargins(m + dp(70), m, m + dp(70), m);
        return lp;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            update();
            // The Runnable reschedules itself; stop() clears running and removes pending posts,
            // which ends the loop.
            handler.postDelayed(this, 500);
        }
    };

    private void update() {
        if (!ModNative.LOADED) {
            if (view != null) view.setText("FPS: camada indispon\u00edvel");
            return;
        }
        // Once enough frames have been presented, the selected driver counts as working.
        if (ModNative.frames() > 90) ModSettings.markDriverWorking(activity);
        if (view == null) return;
        float fps = ModNative.fps();
        // Zero frames means nothing has been presented yet, so a placeholder is shown instead of
        // an fps value.
        String text = ModNative.frames() == 0
                ? "-- FPS"
                : String.format(Locale.US, "%.0f FPS", fps);
        SharedPreferences sp = ModSettings.prefs(activity);
        if (sp.getBoolean("fps_detail", false)) {
            text += String.format(Locale.US, "  %.1f ms", ModNative.frameMs());
            String driver = sp.getString("driver_id", "");
            text += "\n" + (driver.isEmpty() ? "Driver do sistema" : driver);
        }
        view.setText(text);
    }

    private int dp(float v) {
        // At density 2.75, dp(6) = round(16.5) = 17 pixels.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
