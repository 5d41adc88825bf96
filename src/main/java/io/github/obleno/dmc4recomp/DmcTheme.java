package io.github.obleno.dmc4recomp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** The palette and a shared drawable. */
final class DmcTheme {
    /** ARGB. Near-black ink with a warm cast, so a panel never reads as pure grey. */
    static final int PANEL = 0xFF140808;
    /**
     * The high alpha byte 0xEA lets the backdrop show faintly through a plate.
     */
    static final int PLATE = 0xEA140808, PLATE_TOP = 0xEA2A0D0F, PLATE_BOTTOM = 0xEA050505;

    /** Crimson selection colours; PICK_TOP also fills the slider. */
    static final int PICK = 0xFF9E0B0F, PICK_TOP = 0xFFC4161C, PICK_BOTTOM = 0xFF5E0508;
    /** Near-white text. */
    static final int TEXT = 0xFFF2F2F2, TEXT_ON_PICK = 0xFFFFFFFF, TEXT_MUTED = 0xFFA9A9AE;

    /** "READY": the present, selectable state reads green. */
    static final int READY = 0xFFB9E68A, MISSING = 0xFFFFA05C;
    static final int ACCENT = 0xFF2E6BD6, ACCENT_LIGHT = 0xFF6FA0F2;

    static final int BORDER = 0xFF7A0A0E;
    static final int BUTTON_TOP = 0xFF2A1012, BUTTON_BOTTOM  = 0xFF120606, BUTTON = 0xFF1C0A0B;
    static final int ARROW = 0xFFFFFFFF;

    static final int GROUND = 0xFF050505, DIM = 0xB0000000;

    private DmcTheme() {
    }

    /** A shade along the left edge, fading to nothing by the middle.
     * <p>
     * The shader is rebuilt only when the width changes, so the steady-state draw is one rect. */
    static final class LightDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int shaderWidth = -1;

        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            // Gradient coordinates depend on bounds; the check is on width only, so a change of
            // left edge alone keeps the old shader.
            if (shaderWidth != b.width()) {
                shaderWidth = b.width();
                paint.setShader(new LinearGradient(b.left, 0, b.left + b.width() * 0.5f, 0,
                    new int[] {0xD8000000, 0x80000000, 0x00000000},
                    new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            }
            c.drawRect(b, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
