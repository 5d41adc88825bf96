/*
 * Lets the player rearrange the touch controls on a full-screen stage and save the result. The
 * constructor loads a SettingsModel once and parses its layout string into a working
 * ControlLayout; drags on the Surface and moves of the two sliders change only that working copy.
 * refresh() is the one place that brings the sliders, the hint text, the panel position and a
 * redraw in line with the current selection. Surface resolves spots from the working layout on
 * every draw, and on a touch that arrives before the first draw. save() serializes the working
 * layout, hands it to settings.saveLayout, then tells the listener; Cancel and back only tell the
 * listener.
 */
package io.github.obleno.dmc4recomp;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Full-screen editor for {@link ControlLayout}.
 * <p>
 * The stage shows the controls where the in-game overlay draws them: tap a control to select it,
 * drag it to move it, and use the sliders to change its size and opacity. Nothing reaches
 * {@link SettingsModel} until Save is pressed; Cancel and back leave the stored layout untouched. */
final class ControlsEditor extends FrameLayout {
    interface Listener {
        /** {@code saved} false means the edit was discarded. */
        void onClosed(boolean saved);
    }

    /**
     * Sentinel shared by selected and touched, equal to the not-found value of ControlLayout.idOf.
     */
    private static final int NONE = -1;

    private final HomeUi ui;
    private final Settings settings;
    private final Listener listener;
    private final SettingsModel model;
    private final ControlLayout layout;
    private final ControlPainter painter;
    private final Surface surface;
    private final LinearLayout plate;
    private final TextView hint;
    private final SeekBar sizeBar, opacityBar;

    /**
     * Index into ControlLayout.IDS of the control the sliders and Reset act on, or NONE.
     */
    private int selected = NONE;
    /** Ignore the seekbar callbacks we cause ourselves; only the player's drags edit a control. */
    private boolean updating;

    ControlsEditor(HomeUi ui, Settings settings, Listener listener) {
        super(ui.activity);
        this.ui = ui;
        this.settings = settings;
        this.listener = listener;
        // The model is read once: Surface takes its size and opacity for drawing, and its layout
        // string seeds the working layout, which parse turns into all defaults when it is null or
        // lacks the version header.
        this.model = settings.load();
        this.layout = ControlLayout.parse(model.layout);
        this.painter = new ControlPainter(ui.display, ui.ui);

        setBackgroundColor(0xD0000000);
        setClickable(true);

        surface = new Surface();
        addView(surface, new LayoutParams(-1, -1));

        plate = new LinearLayout(ui.activity);
        plate.setOrientation(LinearLayout.VERTICAL);
        plate.setClickable(true);
        plate.setBackground(ui.plate());
        plate.setPadding(ui.px(1.8f), ui.px(1.1f), ui.px(1.8f), ui.px(1.4f));

        hint = ui.text(ui.activity.getString(R.string.editor_hint), 1.15f, DmcTheme.TEXT_MUTED, ui.ui);
        hint.setGravity(Gravity.CENTER);
        plate.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout row = new LinearLayout(ui.activity);
        // Progress plus 50, over 100, gives 0.5 to 2.0, matching SIZE_MIN and SIZE_MAX; progress
        // 50 is size 1.0.
        sizeBar = slider(row, R.string.editor_size, 150);
        // Progress plus 10, over 100, gives 0.10 to 1.0, matching OPACITY_MIN and OPACITY_MAX.
        opacityBar = slider(row, R.string.editor_opacity, 90);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.topMargin = ui.px(0.5f);
        plate.addView(row, rowLp);

        LinearLayout actions = new LinearLayout(ui.activity);
        actions.addView(button(R.string.editor_reset, false, v -> {
            // With no selection, Reset only refreshes the panel.
            if (selected != NONE) layout.reset(selected);
            refresh();
        }));
        actions.addView(button(R.string.editor_reset_all, false, v -> {
            layout.resetAll();
            refresh();
        }));
        actions.addView(button(R.string.editor_save, true, v -> save()));
        actions.addView(button(R.string.editor_cancel, false, v -> listener.onClosed(false)));
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(-1, -2);
        actionsLp.topMargin = ui.px(0.7f);
        plate.addView(actions, actionsLp);

        addView(plate, new LayoutParams(ui.px(92f), -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        // With nothing selected yet, this first refresh leaves both sliders disabled and dimmed.
        refresh();
    }

    private SeekBar slider(LinearLayout row, int labelRes, int max) {
        LinearLayout cell = new LinearLayout(ui.activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.addView(ui.text(ui.activity.getString(labelRes), 1.15f, DmcTheme.TEXT, ui.display));
        SeekBar bar = new SeekBar(ui.activity);
        bar.setMax(max);
        bar.setProgressTintList(ColorStateList.valueOf(DmcTheme.PICK_TOP));
        bar.setThumbTintList(ColorStateList.valueOf(DmcTheme.ACCENT_LIGHT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // setProgress in refresh reports fromUser false while updating is true, so rounded
                // slider values are never written back into the layout.
                if (!fromUser || updating || selected == NONE) return;
                if (s == sizeBar) layout.setSize(selected, (progress + 50) / 100f);
                else layout.setOpacity(selected, (progress + 10) / 100f);
                // Only the stage is redrawn, so the panel does not jump to the other edge while a
                // slider moves.
                surface.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        cell.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.rightMargin = ui.px(1.2f);
        lp.leftMargin = ui.px(0.4f);
        row.addView(cell, lp);
        return bar;
    }

    private View button(int labelRes, boolean primary, View.OnClickListener click) {
        HomeUi.MenuButton b = ui.new MenuButton(ui.activity.getString(labelRes), "", 1.2f);
        b.setOn(primary);
        b.setScaleX(1f);
        b.setScaleY(1f);
        b.setOnClickListener(click);
        // Zero width with weight 1 makes the four buttons share the row equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ui.px(2.7f), 1f);
        lp.leftMargin = ui.px(0.35f);
        lp.rightMargin = ui.px(0.35f);
        b.setLayoutParams(lp);
        return b;
    }

    private void save() {
        // Only the layout is written, not the whole SettingsModel.
        model.layout = layout.serialize();
        settings.saveLayout(model.layout);
        listener.onClosed(true);
    }

    /** Back leaves the stored layout untouched. */
    void onBack() {
        listener.onClosed(false);
    }

    private void refresh() {
        updating = true;
        boolean has = selected != NONE;
        sizeBar.setEnabled(has);
        opacityBar.setEnabled(has);
        sizeBar.setAlpha(has ? 1f : 0.4f);
        opacityBar.setAlpha(has ? 1f : 0.4f);
        if (has) {
            // The inverse of the slider mapping; rounding absorbs float error, so size 1.18
            // becomes 118 minus 50, progress 68.
            sizeBar.setProgress(Math.round(layout.size(selected) * 100f) - 50);
            opacityBar.setProgress(Math.round(layout.opacity(selected) * 100f) - 10);
        }
        hint.setText(has ? ui.activity.getString(R.string.editor_selected, ControlLayout.IDS[selected])
                : ui.activity.getString(R.string.editor_hint));
        // Cleared before the redraw; any slider callback after this point is a real edit again.
        updating = false;
        placePlate();
        surface.invalidate();
    }

    /** Keep the panel off whatever is being edited: a control in the lower half pushes it to the
     * top, and the default bottom seat is kept otherwise. */
    private void placePlate() {
        LayoutParams lp = (LayoutParams) plate.getLayoutParams();
        // Spots come from the last resolve and are null before the first draw; on a
        // 1080-pixel-high stage a control centred at y 700 is below 540, so the panel goes to the
        // top.
        boolean low = selected != NONE && surface.spot(selected) != null
            && surface.spot(selected).cy > surface.getHeight() / 2f;
        lp.gravity = Gravity.CENTER_HORIZONTAL | (low ? Gravity.TOP : Gravity.BOTTOM);
        // Both margins are set because the gravity may have switched edges.
        lp.topMargin = lp.bottomMargin = ui.px(1.2f);
        plate.setLayoutParams(lp);
    }

    /** The editing stage. */
    private final class Surface extends View {
        private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ControlLayout.Spot[] spots;
        private int touched = NONE;
        private float grabX, grabY;
        private boolean dragging;
        private float startX, startY;

        Surface() {
            super(ui.activity);
            mark.setStyle(Paint.Style.STROKE);
            mark.setColor(DmcTheme.ACCENT_LIGHT);
        }

        ControlLayout.Spot spot(int id) {
            return spots != null ? spots[id] : null;
        }

        private void resolve() {
            // The model's size is a percentage turned into the global scale, so 100 resolves at
            // scale 1.0.
            spots = layout.resolve(getWidth(), getHeight(), model.size / 100f);
        }

        private int alpha(int id) {
            // The model opacity times 2.55 times the control's multiplier, so 100 with multiplier
            // 1 gives 255; the floor of 110 keeps faint controls visible and pickable while
            // editing.
            return Math.max(110, Math.round(model.opacity * 2.55f * layout.opacity(id)));
        }

        @Override
        protected void onDraw(Canvas c) {
            resolve();
            for (int id = 0; id < ControlLayout.COUNT; id++) {
                ControlLayout.Spot s = spots[id];
                if (id == ControlLayout.MOVE || id == ControlLayout.CAM) {
                    // The two sticks are drawn centred, labelled by their ids.
                    painter.drawStick(c, s.cx, s.cy, s.cx, s.cy, s.r,
                        ControlLayout.IDS[id], false, alpha(id));
                } else {
                    painter.draw(c, id, s.cx, s.cy, s.r, alpha(id), false, 0);
                }
            }
            if (selected != NONE) {
                ControlLayout.Spot s = spots[selected];
                mark.setStrokeWidth(Math.max(3f, ui.u * 0.25f));
                // The selection ring sits outside the control, further out for the two large
                // sticks.
                float grow = selected == ControlLayout.MOVE || selected == ControlLayout.CAM ? 1.3f : 1.18f;
                c.drawCircle(s.cx, s.cy, s.r * grow, mark);
            }
        }

        /** The control under a point whose centre is nearest relative to its reach, or NONE. */
        private int hit(float x, float y) {
            int best = NONE;
            float bestDist = Float.MAX_VALUE;
            for (int id = 0; id < ControlLayout.COUNT; id++) {
                ControlLayout.Spot s = spots[id];
                // Reaches can overlap, so the smallest distance-to-reach ratio wins: a point 30
                // pixels from a button of radius 50 (ratio 0.5) beats one 100 pixels from a stick
                // of radius 160 (100 over 184, about 0.54).
                float reach = s.r * (id == ControlLayout.MOVE || id == ControlLayout.CAM ? 1.15f : 1.2f);
                float d = (float) Math.hypot(x - s.cx, y - s.cy);
                if (d <= reach && d / reach < bestDist) {
                    bestDist = d / reach;
                    best = id;
                }
            }
            return best;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // A touch can come before the first onDraw has filled spots.
            if (spots == null) resolve();
            float x = e.getX(), y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touched = hit(x, y);
                    dragging = false;
                    startX = x;
                    startY = y;
                    if (touched != NONE) {
                        // The offset from the control's centre is kept so a drag moves the control
                        // with the finger instead of snapping its centre under it.
                        grabX = x - spots[touched].cx;
                        grabY = y - spots[touched].cy;
                        selected = touched;
                        refresh();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (touched == NONE) return true;
                    // A tap only selects; the control moves once the finger passes the slop
                    // distance, and dragging then stays on until the next down.
                    if (!dragging && Math.hypot(x - startX, y - startY) > ui.u * 0.8f) dragging = true;
                    if (dragging) {
                        // The centre is stored as a fraction of the stage, and move clamps it to
                        // 0..1 so the centre never leaves the view.
                        layout.move(touched, (x - grabX) / getWidth(), (y - grabY) / getHeight());
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap on empty space clears the selection; a tap on a control without a drag
                    // already refreshed on down.
                    if (touched == NONE) {
                        selected = NONE;
                        refresh();
                    } else if (dragging) {
                        // The panel is placed again for the control's new position once the drag
                        // ends.
                        refresh();
                    }
                    touched = NONE;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture keeps the selection and any move already made.
                    touched = NONE;
                    return true;
                default:
                    return true;
            }
        }
    }
}
