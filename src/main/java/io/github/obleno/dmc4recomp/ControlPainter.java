/*
 * Draws the on-screen controller: button orbs, the D-pad and analog sticks, each onto a caller's
 * Canvas at a given centre, radius and alpha. renderOrb paints each orb once into an ARGB bitmap
 * keyed by button, rounded radius and pressed state. The bitmap is kept in a small cache and later
 * blitted, scaled, into a square around the centre, while the D-pad and stick bases are drawn as
 * vectors on every call. The paint, ring, fill, path and rect fields are scratch state reused
 * across methods, so each step sets the colour, alpha and shader it needs and clears shaders
 * afterwards. Icons come from static builders that write unit-radius paths, which drawIcon then
 * scales and moves into place.
 */
package io.github.obleno.dmc4recomp;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.Locale;

/**
 * Pintor vetorial das orbes do HUD ("Inferno & Prata": obsidiana com aro
 * prata, pétalas nas quatro diagonais, emblema central colorido e o badge
 * do botão).
 */
final class ControlPainter {

    /**
     * Half-extent of an orb bitmap relative to the orb radius; it leaves room for the diagonal
     * petals, which reach 1.24 r, and for the blurred halo around the rim.
     */
    private static final float PAD = 1.28f;
    /**
     * Icon ids returned by iconOf and dispatched in drawIcon; ICON_TEXT has no builder and falls
     * through to drawing the button's ID as text.
     */
    private static final int ICON_SWORD = 1;
    private static final int ICON_GUN = 2;
    private static final int ICON_JUMP = 3;
    private static final int ICON_CLAW = 4;
    private static final int ICON_LOCK = 5;
    private static final int ICON_WINGS = 6;
    private static final int ICON_EXCEED = 7;
    private static final int ICON_GEAR = 8;
    private static final int ICON_PAUSE = 9;
    private static final int ICON_MAP = 10;
    private static final int ICON_TEXT = 11;
    /**
     * Used only to blit cached orb bitmaps; its alpha fades the whole orb, and filtering smooths
     * the scale from the rounded bucket size to the exact rect.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared stroke paint for rings and outlines; each user sets shader, colour, width and alpha
     * before drawing and nulls the shader afterwards, so a gradient does not leak into the next
     * call.
     */
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared fill paint, reused the same way as ring for discs, highlights, arrows and the stick
     * label.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Orb bitmaps under the key built in orb(); the whole cache is emptied once it holds more than
     * 96 entries.
     */
    private final SparseArray<Bitmap> cache = new SparseArray<>();
    private final Typeface display, ui;

    // Paleta "Inferno & Prata": crimson, azul (botões 1 e 6), prata, ouro e obsidiana.
    static final int CRIMSON = 0xFFD3132D;
    static final int CRIMSON_GLOW = 0xFFFF2A3D;
    static final int AZURE = 0xFF2E7BFF;
    static final int AZURE_GLOW = 0xFF5FB4FF;
    static final int SILVER = 0xFFE6E6EE;
    static final int GOLD = 0xFFE8B04A;
    static final int OBSIDIAN = 0xFF0C070A;

    /**
     * display is used for badge glyphs and text icons, ui for the stick label; ring is set to
     * stroke style only here, and every later use of ring relies on that.
     */
    ControlPainter(Typeface display, Typeface ui) {
        this.display = display;
        this.ui = ui;
        ring.setStyle(Paint.Style.STROKE);
    }

    /** Desenha uma orb (ou o D-pad para botão = 12) centrada em (cx,cy) com raio r. */
    void draw(Canvas canvas, int btn, float cx, float cy, float r, int alpha, boolean pressed, int dpadDirs) {
        // The D-pad has no cached bitmap and is drawn as vectors each time, taking the pressed
        // direction bits instead of the pressed flag.
        if (btn == ControlLayout.DPAD) {
            drawDpad(canvas, cx, cy, r, alpha, dpadDirs);
            return;
        }
        // A pressed orb grows by 6% on screen but reuses the bitmap rendered for the unscaled
        // radius, stretched by the larger rect.
        float size = r * (pressed ? 1.06f : 1f);
        // The radius is rounded to whole pixels with a floor of 8, so nearby sizes share one
        // bitmap; for example r = 40.4 gives bucket 40 and r = 3 gives 8.
        int bucket = Math.max(8, Math.round(r));
        Bitmap orb = orb(btn, bucket, pressed);
        // A pressed orb is brightened by raising alpha by 70, capped at 255, so alpha 200 draws at
        // 255.
        paint.setAlpha(pressed ? Math.min(255, alpha + 70) : alpha);
        // Must run after orb(), because renderOrb overwrites the shared rect while painting the
        // specular highlight.
        rect.set(cx - size * PAD, cy - size * PAD, cx + size * PAD, cy + size * PAD);
        canvas.drawBitmap(orb, null, rect, paint);
    }

    static String label(int btn) {
        switch (btn) {
            case ControlLayout.A: return "PULO";
            case ControlLayout.B: return "BRINGER";
            case ControlLayout.X: return "ARMA";
            case ControlLayout.Y: return "ESPADA";
            case ControlLayout.RB: return "LOCK";
            case ControlLayout.LT: return "DT";
            case ControlLayout.RT: return "EXCEED";
            case ControlLayout.DPAD: return "";
            case ControlLayout.SETTINGS: return "\u2699";
            // Buttons without a listed label fall back to their ID string from ControlLayout.IDS,
            // indexed by the button number.
            default: return ControlLayout.IDS[btn];
        }
    }

    /**
     * Exposes the per-button accent that renderOrb uses for the engraved ring and the core tint.
     */
    static int color(int btn) {
        return accent(btn);
    }

    void drawStick(Canvas canvas, TouchStick stick, int alpha) {
        drawStick(canvas, stick.baseX, stick.baseY, stick.x, stick.y, stick.radius, stick.label, stick.active(), alpha);
    }

    void drawStick(Canvas canvas, float baseX, float baseY, float touchX, float touchY,
                   float radius, String label, boolean active, int alpha) {
        // An active stick is brightened by 60 alpha, capped at 255, for every layer below.
        int ringAlpha = active ? Math.min(255, alpha + 60) : alpha;
        // disco escuro translúcido por baixo do aro forjado
        fill.setShader(new RadialGradient(baseX, baseY, radius * 1.15f,
                new int[]{0x22000000, 0x88100306, 0xCC1A0509},
                new float[]{0f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        // Alpha set on a shaded Paint scales the gradient's own alpha, so the translucent stops
        // fade further with the HUD alpha.
        fill.setAlpha(ringAlpha);
        canvas.drawCircle(baseX, baseY, radius * 1.15f, fill);
        fill.setShader(null);
        // aro forjado: gravação prata/escura
        ring.setShader(new SweepGradient(baseX, baseY,
                new int[]{SILVER, 0xFF5A5A66, SILVER,
                        0xFF5A5A66, SILVER}, null));
        // The five evenly spaced sweep stops put silver at the start, halfway point and end with a
        // darker stop between each pair, giving two bright arcs; the stroke is 4.5% of the radius.
        ring.setStrokeWidth(radius * 0.045f);
        ring.setAlpha(ringAlpha);
        canvas.drawCircle(baseX, baseY, radius * 1.15f, ring);
        ring.setShader(null);
        // aro interno crimson
        ring.setColor(CRIMSON);
        // setColor replaces the alpha with the colour's own, so alpha is applied after it; the
        // inner ring is half as opaque as the rim.
        ring.setAlpha(ringAlpha / 2);
        ring.setStrokeWidth(radius * 0.02f);
        canvas.drawCircle(baseX, baseY, radius * 1.05f, ring);
        // losangos prata nos quatro eixos
        fill.setColor(SILVER);
        // Diamonds sit on the axes at 0.92 of the radius, with i = 0..3 giving right, down, left
        // and up because canvas y grows downward; they draw at two thirds of the ring alpha.
        fill.setAlpha(ringAlpha * 2 / 3);
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2;
            float rx = baseX + (float) Math.cos(a) * radius * 0.92f;
            float ry = baseY + (float) Math.sin(a) * radius * 0.92f;
            diamond(canvas, rx, ry, radius * 0.06f, fill);
        }
        // orbe do polegar: orbe sem ícone (accent crimson), do mesmo cache dos botões
        float kr = radius * 0.5f;
        // Button id -1 renders an orb with the crimson accent and no icon or badge, stored in the
        // same cache; active selects the pressed variant.
        Bitmap kb = orb(-1, Math.max(8, Math.round(kr)), active);
        // The knob is centred on the touch point rather than the base, and rect is set only after
        // orb() returns because rendering reuses rect.
        paint.setAlpha(ringAlpha);
        rect.set(touchX - kr * PAD, touchY - kr * PAD,
                touchX + kr * PAD, touchY + kr * PAD);
        canvas.drawBitmap(kb, null, rect, paint);
        // rótulo gravado abaixo do centro da base (só quando em repouso)
        if (!active && label != null && !label.isEmpty()) {
            fill.setColor(SILVER);
            fill.setAlpha(alpha);
            fill.setTypeface(ui);
            fill.setTextAlign(Paint.Align.CENTER);
            fill.setFakeBoldText(true);
            // The label is sized at 20% of the radius and drawn 0.88 radius below the base centre,
            // inside the inner crimson ring at 1.05 r.
            fill.setTextSize(radius * 0.2f);
            fill.setLetterSpacing(0.15f);
            canvas.drawText(label.toUpperCase(Locale.ROOT), baseX, baseY + radius * 0.88f, fill);
            // Only letter spacing is reset; typeface, alignment, bold and size stay on fill, which
            // the rest of this class uses only for shapes.
            fill.setLetterSpacing(0f);
        }
    }

    private Bitmap orb(int btn, int bucket, boolean pressed) {
        // chave do cache: botão, raio e estado pressionado
        int key = ((btn + 2) << 20) | (Math.min(bucket, 0x7FFFF) << 1) | (pressed ? 1 : 0);
        Bitmap cached = cache.get(key);
        if (cached != null) return cached;
        // The bitmap spans twice the padded radius: bucket 40 gives round(102.4) = 102 pixels,
        // with the orb centred at 51 and the petal tips 49.6 from the centre.
        int size = Math.round(bucket * PAD * 2f);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        renderOrb(canvas, btn, size / 2f, size / 2f, bucket, pressed);
        // Clearing before the put keeps the cache at no more than 97 bitmaps; after a clear, every
        // orb is re-rendered on its next draw.
        if (cache.size() > 96) cache.clear();
        cache.put(key, bitmap);
        return bitmap;
    }

    private static int accent(int btn) {
        // B and LT take the blue accent before the switch is reached.
        if (blue(btn)) return AZURE;
        switch (btn) {
            case ControlLayout.RT: return GOLD;
            case ControlLayout.BACK:
            case ControlLayout.START:
            case ControlLayout.L3:
            case ControlLayout.R3:
            // BACK, START, L3, R3 and SETTINGS share one accent; any other id, including A, X, Y
            // and RB, gets CRIMSON.
            case ControlLayout.SETTINGS: return 0xFF8E8E9C;
            default: return CRIMSON;
        }
    }

    private static int glowColor(int btn) {
        if (blue(btn)) return AZURE_GLOW;
        if (btn == ControlLayout.RT) return 0xFFFFC65A;
        // Ids from BACK through SETTINGS, apart from DPAD, get this glow; the test depends on the
        // numeric order of the ControlLayout constants.
        if (btn >= ControlLayout.BACK && btn <= ControlLayout.SETTINGS
                && btn != ControlLayout.DPAD) return 0xFFB8B8C8;
        return CRIMSON_GLOW;
    }

    private void renderOrb(Canvas canvas, int btn, float cx, float cy, float r, boolean pressed) {
        // Local paints keep the paint, ring and fill fields untouched while rendering into a
        // bitmap; only the shared path and rect are overwritten.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Negative ids, used for the stick knob, get crimson without calling accent() or
        // glowColor().
        int accent = btn >= 0 ? accent(btn) : CRIMSON;
        int accentGlow = btn >= 0 ? glowColor(btn) : CRIMSON_GLOW;
        // 1) auréola difusa
        p.setMaskFilter(new BlurMaskFilter(r * 0.22f, BlurMaskFilter.Blur.NORMAL));
        p.setColor(accentGlow);
        p.setAlpha(pressed ? 200 : 110);
        // Blurred disc slightly larger than the rim; a pressed orb gets a stronger halo, alpha 200
        // against 110.
        canvas.drawCircle(cx, cy, r * 1.02f, p);
        p.setMaskFilter(null);
        // 2) aro claro/escuro (sweep) + pétalas nas diagonais
        p.setShader(new SweepGradient(cx, cy, new int[]{
                0xFFF4F4FA, 0xFF55555F, 0xFFD8D8E2, 0xFF3A3A44,
                0xFFF4F4FA, 0xFF55555F, 0xFFD8D8E2, 0xFF3A3A44, 0xFFF4F4FA}, null));
        // Full disc of radius r; later layers cover its inside, leaving only the band from 0.88 r
        // to r visible as the rim.
        canvas.drawCircle(cx, cy, r, p);
        p.setShader(null);
        // The canvas is rotated before each petal is drawn, so this gradient turns with it and
        // every petal shades the same way along its own axis.
        p.setShader(new LinearGradient(cx, cy - r * 1.15f, cx, cy + r * 1.15f, 0xFFFFFFFF, 0xFF4A4A55, Shader.TileMode.CLAMP));
        for (int i = 0; i < 4; i++) {
            canvas.save();
            // Rotations of 45, 135, 225 and 315 degrees put the petals on the diagonals; each is
            // built pointing straight up from 0.9 r to a tip at 1.24 r, and save/restore undoes
            // the rotation.
            canvas.rotate(45 + i * 90, cx, cy);
            path.reset();
            path.moveTo(cx, cy - r * 1.24f);
            path.lineTo(cx - r * 0.13f, cy - r * 0.9f);
            path.lineTo(cx + r * 0.13f, cy - r * 0.9f);
            path.close();
            canvas.drawPath(path, p);
            canvas.restore();
        }
        p.setShader(null);
        // 3) pontos claros nos 4 eixos
        p.setColor(0xFFF8F8FF);
        for (int i = 0; i < 4; i++) {
            double a = Math.toRadians(i * 90);
            // Dots at 0.94 r on the axes fall inside the visible rim band.
            canvas.drawCircle(cx + (float) Math.cos(a) * r * 0.94f, cy + (float) Math.sin(a) * r * 0.94f, r * 0.035f, p);
        }
        // 4) fundo interno escuro
        p.setColor(0xFF07040A);
        // Covers everything inside 0.88 r, hiding the inner part of the rim disc.
        canvas.drawCircle(cx, cy, r * 0.88f, p);
        // 5) anel gravado na cor do emblema
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(r * 0.035f);
        ring.setColor(accent);
        // Ring at 0.84 r with a 0.035 r stroke; the core drawn next at 0.81 r overlaps its inner
        // edge.
        canvas.drawCircle(cx, cy, r * 0.84f, ring);
        // 6) emblema escuro (núcleo da obsidiana)
        RadialGradient core = new RadialGradient(cx, cy + r * 0.25f, r * 0.95f,
                new int[]{mix(accent, 0xFFFFFFFF, pressed ? 0.18f : 0.04f),
                        mix(accent, OBSIDIAN, 0.45f), mix(accent, OBSIDIAN, 0.85f), OBSIDIAN},
                new float[]{0f, 0.45f, 0.8f, 1f}, Shader.TileMode.CLAMP);
        // The core gradient is centred 0.25 r below the middle. It runs from a lightly whitened
        // accent (18% white when pressed, 4% otherwise) through darker accent mixes to plain
        // obsidian at 0.95 r.
        p.setShader(core);
        canvas.drawCircle(cx, cy, r * 0.81f, p);
        p.setShader(null);
        // 7) ícone em mármore branco com halo do glow
        if (btn >= 0) {
            // The icon gets the core radius, 0.81 r, as its own radius.
            drawIcon(canvas, btn, cx, cy, r * 0.81f, accentGlow);
        }
        // 8) brilho especular
        p.setShader(new LinearGradient(cx, cy - r * 0.8f, cx, cy - r * 0.05f, 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        // Highlight oval over the upper half, from 0.78 r above the centre to just above it,
        // fading from translucent white to clear.
        rect.set(cx - r * 0.62f, cy - r * 0.78f, cx + r * 0.62f, cy - r * 0.02f);
        canvas.drawOval(rect, p);
        p.setShader(null);
        // 9) badge do botão (abaixo/direita)
        String badge = badge(btn);
        // Only buttons that badge() names get a badge; the knob's -1 falls to null.
        if (badge != null) {
            // The badge has radius 0.3 r and is centred 0.66 r right and down; its dark capsule
            // reaches about 0.996 r along each axis, inside the bitmap's 1.28 r half-extent.
            float br = r * 0.30f;
            float bx = cx + r * 0.66f, by = cy + r * 0.66f;
            // cápsula escura
            p.setColor(0xFF050305);
            canvas.drawCircle(bx, by, br * 1.12f, p);
            // aro de prata do badge
            p.setShader(new SweepGradient(bx, by, new int[]{SILVER, 0xFF4A4A55,
                    SILVER, 0xFF4A4A55, SILVER}, null));
            ring.setColor(SILVER);
            // The sweep shader is built on p only to be handed to ring for the stroke.
            ring.setShader(p.getShader());
            ring.setStrokeWidth(br * 0.16f);
            canvas.drawCircle(bx, by, br, ring);
            ring.setShader(null);
            p.setShader(null);
            // glifo do badge
            Paint gl = new Paint(Paint.ANTI_ALIAS_FLAG);
            gl.setTypeface(display);
            gl.setTextAlign(Paint.Align.CENTER);
            gl.setColor(badgeColor(btn));
            // Two-letter badges use a smaller size, 0.95 of the badge radius, than single letters
            // at 1.25.
            gl.setTextSize(br * (badge.length() > 1 ? 0.95f : 1.25f));
            // Moving the baseline down by 36% of the text size roughly centres capital glyphs on
            // the badge centre.
            canvas.drawText(badge, bx, by + gl.getTextSize() * 0.36f, gl);
        }
    }

    /** Glifo do badge por botão (botões de face e gatilhos do gamepad). */
    private static String badge(int btn) {
        switch (btn) {
            case ControlLayout.A: return "A";
            case ControlLayout.B: return "B";
            case ControlLayout.X: return "X";
            case ControlLayout.Y: return "Y";
            case ControlLayout.RB: return "RB";
            case ControlLayout.LT: return "LT";
            case ControlLayout.RT: return "RT";
            default: return null;
        }
    }

    private void drawIcon(Canvas canvas, int btn, float cx, float cy, float r, int accentGlow) {
        // Icons are defined in a unit frame around the origin; the matrix scales them by 1.12 r
        // and moves them to the centre, so a point at 0.78 lands about 0.87 r away.
        int ico = iconOf(btn);
        Path icon = new Path();
        Matrix m = new Matrix();
        m.setScale(r * 1.12f, r * 1.12f);
        m.postTranslate(cx, cy);
        switch (ico) {
            case ICON_SWORD: sword(icon); break;
            case ICON_GUN: gun(icon); break;
            case ICON_JUMP: jump(icon); break;
            case ICON_CLAW: claw(icon); break;
            case ICON_LOCK: lock(icon); break;
            case ICON_WINGS: wings(icon); break;
            case ICON_EXCEED: exceed(icon); break;
            case ICON_GEAR: gear(icon); break;
            case ICON_PAUSE: pause(icon); break;
            case ICON_MAP: map(icon); break;
            default:
                // Buttons without a vector icon return here after drawing their ID string,
                // skipping the path passes below.
                drawText(canvas, ControlLayout.IDS[btn], cx, cy, r, accentGlow);
                return;
        }
        // Applied after the builder, so a builder's own rotation (sword, gun) happens in unit
        // space first.
        icon.transform(m);
        Paint gl = new Paint(Paint.ANTI_ALIAS_FLAG);
        gl.setColor(accentGlow);
        gl.setMaskFilter(new BlurMaskFilter(r * 0.12f, BlurMaskFilter.Blur.NORMAL));
        gl.setAlpha(230);
        // Three passes over one path: a blurred fill in the glow colour, a dark rounded outline,
        // then the marble gradient fill, which covers the inner half of the outline.
        canvas.drawPath(icon, gl);
        Paint sh = new Paint(Paint.ANTI_ALIAS_FLAG);
        sh.setStyle(Paint.Style.STROKE);
        sh.setStrokeJoin(Paint.Join.ROUND);
        sh.setStrokeWidth(r * 0.07f);
        sh.setColor(0xE6140006);
        canvas.drawPath(icon, sh);
        Paint mar = new Paint(Paint.ANTI_ALIAS_FLAG);
        mar.setShader(new LinearGradient(cx, cy - r * 0.7f, cx, cy + r * 0.7f,
                0xFFFFFFFF, mix(accentGlow, 0xFFFFFFFF, 0.35f), Shader.TileMode.CLAMP));
        canvas.drawPath(icon, mar);
    }

    private void drawText(Canvas canvas, String text, float cx, float cy, float r, int glow) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(display);
        p.setTextAlign(Paint.Align.CENTER);
        // IDs longer than two characters get 0.55 r instead of 0.8 r so they fit inside the core.
        p.setTextSize(r * (text.length() > 2 ? 0.55f : 0.8f));
        p.setColor(glow);
        p.setMaskFilter(new BlurMaskFilter(r * 0.1f, BlurMaskFilter.Blur.NORMAL));
        float ty = cy + p.getTextSize() * 0.36f;
        // A blurred copy is drawn first as a halo, then the sharp white text at the same spot.
        canvas.drawText(text, cx, ty, p);
        p.setMaskFilter(null);
        p.setColor(0xFFFFFFFF);
        canvas.drawText(text, cx, ty, p);
    }

    // ---- geometria dos ícones (coordenadas normalizadas pelo raio) ----
    private static void sword(Path p) {
        Path blade = new Path();
        blade.moveTo(-0.07f, -0.78f); blade.lineTo(0.09f, -0.58f); blade.lineTo(0.09f, 0.22f);
        blade.lineTo(-0.09f, 0.22f); blade.lineTo(-0.09f, -0.58f); blade.close();
        Path guard = new Path(); guard.addRect(-0.32f, 0.22f, 0.32f, 0.32f, Path.Direction.CW);
        Path grip = new Path(); grip.addRect(-0.055f, 0.32f, 0.055f, 0.62f, Path.Direction.CW);
        Path pommel = new Path(); pommel.addCircle(0, 0.68f, 0.08f, Path.Direction.CW);
        Path spiral = new Path(); spiral.addRoundRect(new RectF(0.1f, 0.06f, 0.26f, 0.22f), 0.04f, 0.04f, Path.Direction.CW);
        p.addPath(blade); p.addPath(guard); p.addPath(grip); p.addPath(pommel); p.addPath(spiral);
        // The assembled sword, blade pointing up, is rotated 40 degrees clockwise about the
        // origin.
        Matrix m = new Matrix(); m.setRotate(40f); p.transform(m);
    }

    private static void gun(Path p) {
        p.addRoundRect(new RectF(-0.62f, -0.34f, 0.5f, -0.16f), 0.05f, 0.05f, Path.Direction.CW); // cano 1
        p.addRoundRect(new RectF(-0.62f, -0.14f, 0.36f, 0.0f), 0.05f, 0.05f, Path.Direction.CW);  // cano 2
        p.addRoundRect(new RectF(0.0f, -0.38f, 0.32f, 0.12f), 0.08f, 0.08f, Path.Direction.CW);   // ferrolho
        Path handle = new Path();
        handle.moveTo(0.18f, 0.06f); handle.lineTo(0.5f, 0.06f); handle.lineTo(0.66f, 0.66f); handle.lineTo(0.36f, 0.7f); handle.close();
        p.addPath(handle);
        // The counter-clockwise inner circle cancels the clockwise outer one under the winding
        // fill set below, leaving a ring.
        Path trig = new Path(); trig.addCircle(0.14f, 0.2f, 0.12f, Path.Direction.CW); trig.addCircle(0.14f, 0.2f, 0.06f, Path.Direction.CCW);
        p.addPath(trig);
        p.setFillType(Path.FillType.WINDING);
        Matrix m = new Matrix(); m.setRotate(-12f); p.transform(m);
    }

    private static void jump(Path p) {
        for (int row = 0; row < 2; row++) {
            // Two chevrons stacked 0.42 apart, with apexes at -0.68 and -0.26.
            float oy = -0.42f + row * 0.42f;
            Path chev = new Path();
            chev.moveTo(0, oy - 0.26f); chev.lineTo(0.42f, oy + 0.14f); chev.lineTo(0.26f, oy + 0.24f);
            chev.lineTo(0, oy - 0.02f); chev.lineTo(-0.26f, oy + 0.24f); chev.lineTo(-0.42f, oy + 0.14f); chev.close();
            p.addPath(chev);
        }
        Path bar = new Path();
        bar.addRoundRect(new RectF(-0.34f, 0.5f, 0.34f, 0.6f), 0.05f, 0.05f, Path.Direction.CW);
        p.addPath(bar);
    }

    private static void claw(Path p) {
        Path palm = new Path();
        palm.moveTo(-0.34f, 0.15f); palm.quadTo(-0.38f, 0.62f, 0, 0.7f); palm.quadTo(0.36f, 0.62f, 0.36f, 0.15f); palm.close();
        p.addPath(palm);
        // Each row is base x, base y, tip x, tip y; each claw starts 0.09 either side of its base
        // and curves out to the tip.
        float[][] tips = {{-0.3f, 0.15f, -0.46f, -0.5f}, {-0.1f, 0.12f, -0.16f, -0.78f},
                {0.1f, 0.12f, 0.14f, -0.78f}, {0.3f, 0.15f, 0.44f, -0.52f}};
        for (float[] t : tips) {
            Path claw = new Path();
            claw.moveTo(t[0] - 0.09f, t[1]);
            claw.quadTo((t[0] + t[2]) / 2f - 0.1f, (t[1] + t[3]) / 2f, t[2], t[3]);
            claw.quadTo((t[2] + t[0]) / 2f + 0.08f, (t[3] + t[1]) / 2f + 0.05f, t[0] + 0.09f, t[1]);
            claw.close();
            p.addPath(claw);
        }
        Path thumb = new Path();
        thumb.moveTo(0.3f, 0.42f); thumb.quadTo(0.62f, 0.3f, 0.66f, 0.02f); thumb.quadTo(0.52f, 0.34f, 0.34f, 0.3f); thumb.close();
        p.addPath(thumb);
    }

    private static void lock(Path p) {
        p.addCircle(0, 0, 0.56f, Path.Direction.CW);
        // Opposite direction to the outer circle, so the band from 0.44 to 0.56 fills and the
        // inside is a hole; the clockwise 0.12 dot fills again.
        p.addCircle(0, 0, 0.44f, Path.Direction.CCW);
        p.addCircle(0, 0, 0.12f, Path.Direction.CW);
        for (int i = 0; i < 4; i++) {
            Path notch = new Path();
            // Each notch points inward from 0.78 to 0.42 and is rotated onto one of the four axes.
            notch.moveTo(0, -0.78f); notch.lineTo(0.08f, -0.42f); notch.lineTo(-0.08f, -0.42f); notch.close();
            Matrix m = new Matrix(); m.setRotate(i * 90); notch.transform(m);
            p.addPath(notch);
        }
    }

    private static void wings(Path p) {
        // side takes -1 and then 1, mirroring one wing outline across the vertical axis.
        for (int side = -1; side <= 1; side += 2) {
            float s = side;
            Path w = new Path();
            w.moveTo(0.08f * s, -0.1f); w.quadTo(0.4f * s, -0.62f, 0.82f * s, -0.5f); w.lineTo(0.66f * s, -0.28f);
            w.lineTo(0.78f * s, -0.12f); w.lineTo(0.58f * s, 0f); w.lineTo(0.66f * s, 0.2f);
            w.lineTo(0.42f * s, 0.18f); w.quadTo(0.24f * s, 0.34f, 0.08f * s, 0.24f); w.close();
            p.addPath(w);
        }
        Path crystal = new Path();
        crystal.moveTo(0, -0.34f); crystal.lineTo(0.13f, 0.06f); crystal.lineTo(0, 0.62f); crystal.lineTo(-0.13f, 0.06f); crystal.close();
        p.addPath(crystal);
    }

    private static void exceed(Path p) {
        for (int i = 0; i < 3; i++) {
            // Three flames at x = -0.42, 0 and 0.42 with heights 0.42, 0.56 and 0.70, so the tips
            // rise from y = -0.04 to -0.32, left to right.
            float ox = -0.42f + i * 0.42f;
            float h = 0.42f + i * 0.14f;
            Path flame = new Path();
            flame.moveTo(ox, 0.5f);
            flame.quadTo(ox - 0.2f, 0.2f, ox - 0.02f, 0.5f - h - 0.12f);
            flame.quadTo(ox + 0.04f, 0.5f - h + 0.12f, ox + 0.12f, 0.5f - h - 0.04f);
            flame.quadTo(ox + 0.22f, 0.24f, ox, 0.5f); flame.close();
            p.addPath(flame);
        }
        p.addRoundRect(new RectF(-0.62f, 0.54f, 0.62f, 0.66f), 0.05f, 0.05f, Path.Direction.CW);
    }

    private static void gear(Path p) {
        for (int i = 0; i < 8; i++) {
            Path tooth = new Path();
            // Each tooth runs from 0.4 to 0.66 out, overlapping the 0.46 body so it joins it; the
            // eight rotations are 45 degrees apart.
            tooth.addRect(-0.1f, -0.66f, 0.1f, -0.4f, Path.Direction.CW);
            Matrix m = new Matrix(); m.setRotate(i * 45); tooth.transform(m);
            p.addPath(tooth);
        }
        p.addCircle(0, 0, 0.46f, Path.Direction.CW);
        // Counter-clockwise, so under the default winding fill it punches a hole in the body.
        p.addCircle(0, 0, 0.18f, Path.Direction.CCW);
    }

    private static void pause(Path p) {
        p.addRoundRect(new RectF(-0.34f, -0.46f, -0.1f, 0.46f), 0.06f, 0.06f, Path.Direction.CW);
        p.addRoundRect(new RectF(0.1f, -0.46f, 0.34f, 0.46f), 0.06f, 0.06f, Path.Direction.CW);
    }

    private static void map(Path p) {
        for (int i = 0; i < 3; i++) {
            // Three bars at y = -0.36, 0 and 0.36.
            float oy = -0.36f + i * 0.36f;
            p.addRoundRect(new RectF(-0.46f, oy - 0.07f, 0.46f, oy + 0.07f), 0.05f, 0.05f, Path.Direction.CW);
        }
    }

    // ---- D-pad ----
    // dirs: 1 = cima, 2 = baixo, 4 = esquerda, 8 = direita
    private void drawDpad(Canvas canvas, float cx, float cy, float r, int alpha, int dirs) {
        // w is the half-width of each arm, 34% of r.
        float w = r * 0.34f;
        // cruz
        path.reset();
        // Twelve corners of the plus shape, walked clockwise from the top-left corner of the upper
        // arm.
        float[] pts = { -w, -r,  w, -r,  w, -w,  r, -w,  r, w,  w, w,  w, r,  -w, r,
                -w, w,  -r, w,  -r, -w,  -w, -w };
        for (int i = 0; i < pts.length; i += 2) {
            if (i == 0) path.moveTo(cx + pts[i], cy + pts[i + 1]);
            else path.lineTo(cx + pts[i], cy + pts[i + 1]);
        }
        path.close();
        fill.setShader(new LinearGradient(cx, cy - r, cx, cy + r, 0xFF2A0D14, OBSIDIAN, Shader.TileMode.CLAMP));
        fill.setAlpha(alpha);
        canvas.drawPath(path, fill);
        fill.setShader(null);
        // direções pressionadas iluminadas
        canvas.save();
        // Clipping to the cross keeps the highlight rectangles inside it, and restore drops the
        // clip.
        canvas.clipPath(path);
        fill.setShader(new RadialGradient(cx, cy, r, CRIMSON_GLOW, CRIMSON, Shader.TileMode.CLAMP));
        fill.setAlpha(Math.min(255, alpha + 60));
        // Each lit arm runs from its tip to 0.2 w short of the centre, so with UP and DOWN both
        // set a gap of 0.4 w stays between them.
        if ((dirs & ControlLayout.UP) != 0) canvas.drawRect(cx - w, cy - r, cx + w, cy - w * 0.2f, fill);
        if ((dirs & ControlLayout.DOWN) != 0) canvas.drawRect(cx - w, cy + w * 0.2f, cx + w, cy + r, fill);
        if ((dirs & ControlLayout.LEFT) != 0) canvas.drawRect(cx - r, cy - w, cx - w * 0.2f, cy + w, fill);
        if ((dirs & ControlLayout.RIGHT) != 0) canvas.drawRect(cx + w * 0.2f, cy - w, cx + r, cy + w, fill);
        fill.setShader(null);
        canvas.restore();
        // contorno forjado
        ring.setShader(new SweepGradient(cx, cy, new int[]{SILVER, 0xFF4A4A55,
                SILVER, 0xFF4A4A55, SILVER}, null));
        ring.setStrokeWidth(r * 0.06f);
        ring.setAlpha(alpha);
        // The outline must be stroked before the arrows, because triangle() resets the shared
        // path.
        canvas.drawPath(path, ring);
        ring.setShader(null);
        // setas em silver
        fill.setColor(SILVER);
        fill.setAlpha(alpha);
        // Arrows sit 0.68 r from the centre with half-size 0.5 w.
        float d = r * 0.68f, s = w * 0.5f;
        triangle(canvas, cx, cy - d, 0, -1, s);
        triangle(canvas, cx, cy + d, 0, 1, s);
        triangle(canvas, cx - d, cy, -1, 0, s);
        triangle(canvas, cx + d, cy, 1, 0, s);
        fill.setColor(CRIMSON);
        fill.setAlpha(alpha);
        diamond(canvas, cx, cy, w * 0.45f, fill);
    }

    private void triangle(Canvas canvas, float cx, float cy, float dx, float dy, float s) {
        path.reset();
        // The tip lies s along (dx, dy) and the base corners lie s back and s to either side; for
        // up (0, -1) the tip is (cx, cy - s) and the base runs from (cx - s, cy + s) to (cx + s,
        // cy + s).
        path.moveTo(cx + dx * s, cy + dy * s);
        path.lineTo(cx - dx * s - dy * s, cy - dy * s + dx * s);
        path.lineTo(cx - dx * s + dy * s, cy - dy * s - dx * s);
        path.close();
        canvas.drawPath(path, fill);
    }

    private void diamond(Canvas canvas, float cx, float cy, float s, Paint p) {
        Path d = new Path();
        // The diamond is 2s tall and 1.4s wide.
        d.moveTo(cx, cy - s); d.lineTo(cx + s * 0.7f, cy); d.lineTo(cx, cy + s); d.lineTo(cx - s * 0.7f, cy); d.close();
        canvas.drawPath(d, p);
    }

    private static int badgeColor(int btn) {
        switch (btn) {
            // Glyph colours for A, B, X and Y; RB, LT and RT, the other badged buttons, take
            // SILVER.
            case ControlLayout.A: return 0xFF5BD46A;
            case ControlLayout.B: return 0xFFFF5260;
            case ControlLayout.X: return 0xFF4FA3FF;
            case ControlLayout.Y: return 0xFFFFD54A;
            default: return SILVER;
        }
    }

    private static boolean blue(int btn) {
        // Shared test used by accent() and glowColor() to give these two buttons the blue pair.
        return btn == ControlLayout.B || btn == ControlLayout.LT;
    }

    private static int iconOf(int btn) {
        switch (btn) {
            // Ids not listed here map to ICON_TEXT and are drawn as their ID string.
            case ControlLayout.A: return ICON_JUMP;
            case ControlLayout.B: return ICON_CLAW;
            case ControlLayout.X: return ICON_GUN;
            case ControlLayout.Y: return ICON_SWORD;
            case ControlLayout.RB: return ICON_LOCK;
            case ControlLayout.LT: return ICON_WINGS;
            case ControlLayout.RT: return ICON_EXCEED;
            case ControlLayout.BACK: return ICON_MAP;
            case ControlLayout.START: return ICON_PAUSE;
            case ControlLayout.SETTINGS: return ICON_GEAR;
            default: return ICON_TEXT;
        }
    }

    // interpola só RGB; o resultado é sempre opaco
    private static int mix(int c1, int c2, float t) {
        // Each channel is blended linearly and rounded, and both alpha bytes are ignored; a
        // channel of 100 moving toward 255 at t = 0.35 becomes 100 + 155 × 0.35 = 154.25, rounded
        // to 154.
        int r = (c1 >> 16) & 0xFF;
        int g = (c1 >> 8) & 0xFF;
        int b = c1 & 0xFF;
        // Shift binds tighter than |, so each rounded channel is shifted into place before the OR;
        // t = 0 returns c1 and t = 1 returns c2, both made opaque.
        return 0xFF000000
                | Math.round(r + (((c2 >> 16) & 0xFF) - r) * t) << 16
                | Math.round(g + (((c2 >> 8) & 0xFF) - g) * t) << 8
                | Math.round(b + ((c2 & 0xFF) - b) * t);
    }

}
