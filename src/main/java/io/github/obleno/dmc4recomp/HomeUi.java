/*
 * Builds the launcher's views at a size tied to the screen. The constructor derives one unit from
 * the display, and text, px, at and the widgets all take their sizes in that unit. The two
 * typefaces are loaded once and reused by every view made here. MenuButton and OptionRow each
 * build a selected and an unselected background through gradient and swap between them, together
 * with text colours, in setOn. ProgressLine draws itself from a value set by its owner.
 */
package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * The launcher's UI kit: fonts, the layout unit and the shared widgets.
 * <p>
 * The launcher is laid out on a 100 x 56.25 unit grid; one unit is {@link #u} pixels.
 */
final class HomeUi {
    final Activity activity;
    /** One layout unit in pixels. */
    final float u;
    final Typeface display;
    final Typeface ui;

    HomeUi(Activity activity) {
        this.activity = activity;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Orientation-insensitive: the long side is the width.
        float w = Math.max(dm.widthPixels, dm.heightPixels);
        float h = Math.min(dm.widthPixels, dm.heightPixels);
        // The smaller of the two fits is used, so the whole grid fits on the screen. For example,
        // on 2400 x 1080 the width gives 24 and the height gives 19.2, so u = 19.2 and the grid
        // spans 1920 px across.
        u = Math.min(w / 100f, h / 56.25f);
        // Both fonts come from app resources and are shared by every view this kit creates.
        display = activity.getResources().getFont(R.font.anton);
        ui = activity.getResources().getFont(R.font.barlow_semi_condensed_semibold);
    }

    TextView text(String value, float size, int color, Typeface face) {
        TextView view = new TextView(activity);
        view.setText(value);
        // Sizes are set in raw pixels, so text follows the grid and not the system font scale. For
        // example, 1.5 units at u = 19.2 gives 28.8 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * u);
        view.setTextColor(color);
        view.setTypeface(face);
        return view;
    }

    int px(float units) {
        // Rounds to the nearest pixel, so very small sizes can become 0. For example, 0.12 units
        // at u = 3 is 0.36, which rounds to 0.
        return Math.round(units * u);
    }

    /** Top-left at (x, y) units; a size of -2 means wrap content. */
    FrameLayout.LayoutParams at(float x, float y, float w, float h) {
        // START | TOP gravity makes the margins measure from the parent's top-left corner, so x
        // and y act as grid coordinates. The value -2 is compared exactly.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                w == -2 ? FrameLayout.LayoutParams.WRAP_CONTENT : px(w),
                h == -2 ? FrameLayout.LayoutParams.WRAP_CONTENT : px(h),
                Gravity.START | Gravity.TOP);
        lp.leftMargin = px(x);
        lp.topMargin = px(y);
        return lp;
    }

    /** The translucent panel. */
    Drawable plate() {
        return gradient(DmcTheme.PLATE_TOP, DmcTheme.PLATE_BOTTOM, DmcTheme.BORDER, 0.4f);
    }

    /** Null when the asset is absent or unreadable. */
    Bitmap loadAsset(String path) {
        try (InputStream in = activity.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** A round controller-button glyph in the given colour and its label. */
    View padHint(String button, String label, int color) {
        LinearLayout hint = new LinearLayout(activity);
        hint.setGravity(Gravity.CENTER_VERTICAL);
        TextView glyph = text(button, 1.2f, Color.WHITE, ui);
        glyph.setGravity(Gravity.CENTER);
        glyph.setIncludeFontPadding(false);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(color);
        glyph.setBackground(round);
        // A square box of 2.2 units turns the oval background into a circle behind the glyph.
        hint.addView(glyph, new LinearLayout.LayoutParams(px(2.2f), px(2.2f)));
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
        labelLp.leftMargin = px(0.6f);
        hint.addView(text(label, 1.15f, DmcTheme.TEXT, ui), labelLp);
        // These parameters go on the hint itself, so its right margin spaces several hints placed
        // side by side in a row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = px(1.6f);
        hint.setLayoutParams(lp);
        return hint;
    }

    /** A top-to-bottom gradient with rounded corners; a stroke of 0 means none. */
    private GradientDrawable gradient(int top, int bottom, int stroke, float radius) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {top, bottom});
        // The radius is given in units. The stroke is kept at 1 px or more so it still shows when
        // 0.12 units rounds to 0 px.
        d.setCornerRadius(radius * u);
        if (stroke != 0) d.setStroke(Math.max(1, px(0.12f)), stroke);
        return d;
    }

    /** A main-menu button: label, optional badge and an arrow shown when selected. */
    final class MenuButton extends LinearLayout {
        private final TextView label;
        private final TextView arrow;
        /**
         * Each button builds both backgrounds once, and setOn only swaps between them.
         */
        private final Drawable onBg = gradient(DmcTheme.PICK_TOP, DmcTheme.PICK_BOTTOM,
                DmcTheme.BORDER, 0.25f);
        private final Drawable offBg = gradient(DmcTheme.BUTTON_TOP, DmcTheme.BUTTON_BOTTOM,
                0, 0.25f);

        MenuButton(String text, String badge) {
            this(text, badge, 1.5f);
        }

        MenuButton(String text, String badge, float textSize) {
            super(activity);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(px(1.1f), 0, px(0.9f), 0);
            setClickable(true);
            label = text(text, textSize, DmcTheme.TEXT, display);
            label.setIncludeFontPadding(false);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 gives the label all the space left over. The badge and
            // arrow keep their natural width, and a long label is cut with an ellipsis at the end.
            addView(label, new LayoutParams(0, -2, 1f));
            if (badge != null && !badge.isEmpty()) {
                TextView b = text(badge, textSize * 0.7f, DmcTheme.TEXT_MUTED, ui);
                b.setIncludeFontPadding(false);
                LayoutParams lp = new LayoutParams(-2, -2);
                lp.leftMargin = px(0.6f);
                addView(b, lp);
            }
            arrow = text("\u25B6", textSize * 0.6f, DmcTheme.ARROW, ui);
            arrow.setIncludeFontPadding(false);
            LayoutParams lp = new LayoutParams(-2, -2);
            lp.leftMargin = px(0.6f);
            addView(arrow, lp);
            // Starts in the unselected look: the plain background with the arrow hidden.
            setOn(false);
        }

        void setOn(boolean on) {
            setBackground(on ? onBg : offBg);
            label.setTextColor(on ? DmcTheme.TEXT_ON_PICK : DmcTheme.TEXT);
            // INVISIBLE keeps the arrow's space, so the label's width does not change when the
            // selection moves.
            arrow.setVisibility(on ? VISIBLE : INVISIBLE);
            // Scaling enlarges the selected button slightly around its pivot without changing the
            // layout around it.
            setScaleX(on ? 1.04f : 1f);
            setScaleY(on ? 1.04f : 1f);
        }
    }

    /** A thin progress bar; hidden while its value is negative. */
    final class ProgressLine extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Starts negative, which matches the GONE visibility set in the constructor.
         */
        private float value = -1f;

        ProgressLine() {
            super(activity);
            setVisibility(GONE);
        }

        /** 0..1 fills the bar; a negative value hides it. */
        void set(float f) {
            value = f;
            // Any negative value hides the bar. Values above 1 show a full bar because onDraw
            // clamps them.
            setVisibility(f < 0 ? GONE : VISIBLE);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), r = h / 2f;
            paint.setColor(0x40FFFFFF);
            c.drawRoundRect(0, 0, w, h, r, r, paint);
            // The value is clamped to 0..1 before it is scaled to the width.
            float fill = w * Math.max(0f, Math.min(1f, value));
            if (fill <= 0f) return;
            paint.setColor(DmcTheme.PICK_TOP);
            // A fill narrower than the bar's height is widened to the height, so its rounded ends
            // stay a full pill. For example, with w = 400, h = 6 and value 0.01, the fill is 4, so
            // it is drawn 6 wide.
            c.drawRoundRect(0, 0, Math.max(fill, h), h, r, r, paint);
        }
    }

    /** A settings row: label and optional sub line on the left, the value on the right. */
    final class OptionRow extends LinearLayout {
        private final TextView label;
        private final TextView sub;
        private final TextView value;
        private final Drawable onBg = gradient(DmcTheme.PICK_TOP, DmcTheme.PICK_BOTTOM,
                DmcTheme.BORDER, 0.25f);
        /**
         * The same colour at both ends gives a flat, translucent black panel with no stroke.
         */
        private final Drawable offBg = gradient(0x40000000, 0x40000000, 0, 0.25f);

        OptionRow(String key, String text, String subText) {
            super(activity);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(px(1.1f), px(0.4f), px(1.1f), px(0.4f));
            setClickable(true);
            LinearLayout left = new LinearLayout(activity);
            left.setOrientation(VERTICAL);
            label = text(text, 1.25f, DmcTheme.TEXT, ui);
            label.setIncludeFontPadding(false);
            left.addView(label);
            // sub stays null when there is no sub line, and setOn checks for that before
            // recolouring it.
            sub = subText == null ? null : text(subText, 0.9f, DmcTheme.TEXT_MUTED, ui);
            if (sub != null) {
                sub.setIncludeFontPadding(false);
                left.addView(sub);
            }
            addView(left, new LayoutParams(0, -2, 1f));
            value = text("", 1.3f, DmcTheme.ACCENT_LIGHT, ui);
            value.setSingleLine(true);
            LayoutParams lp = new LayoutParams(-2, -2);
            lp.leftMargin = px(1.0f);
            addView(value, lp);
            setOn(false);
        }

        void setOn(boolean on) {
            setBackground(on ? onBg : offBg);
            label.setTextColor(on ? DmcTheme.TEXT_ON_PICK : DmcTheme.TEXT);
            // When the row is selected, the sub line moves from the muted colour to the main text
            // colour.
            if (sub != null) sub.setTextColor(on ? DmcTheme.TEXT : DmcTheme.TEXT_MUTED);
            value.setTextColor(on ? DmcTheme.TEXT_ON_PICK : DmcTheme.ACCENT_LIGHT);
        }

        void setValue(String text) {
            // Only the text changes here. Its colour follows the selection state set in setOn.
            value.setText(text);
        }
    }
}
