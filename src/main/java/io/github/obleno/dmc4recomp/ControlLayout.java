package io.github.obleno.dmc4recomp;

import java.util.Locale;

/** The shape of the touch controls.
 * <p>
 * Every control is identified by a stable string id, and each one carries a position (relative to
 * the view), a size multiplier over the global scale, and an opacity multiplier. A control that was
 * never moved keeps a NaN position and resolves to the built-in default spot; only edited controls
 * are persisted.
 * <p>
 * Positions are stored as fractions of the view so a layout made on one screen reappears
 * proportionally on another, and the whole layout round-trips through one settings line. */
final class ControlLayout {
    /**
     * Written as the first field of a serialized layout; parse ignores the whole string unless its
     * first field matches exactly.
     */
    static final String VERSION = "dmc4-layout/1";

    /** Stable ids, in resolve order. These are written to disk. */
    static final String[] IDS = {
        "A", "B", "X", "Y", "LB", "RB", "LT", "RT",
        "BACK", "START", "L3", "R3", "DPAD", "SETTINGS", "MOVE", "CAM"};
    /**
     * Indices into IDS and every per-control array; they must stay in step with the order of IDS.
     */
    static final int A = 0, B = 1, X = 2, Y = 3;
    static final int LB = 4, RB = 5, LT = 6, RT = 7;
    static final int BACK = 8, START = 9, L3 = 10, R3 = 11;
    static final int DPAD = 12, SETTINGS = 13, MOVE = 14, CAM = 15;
    static final int COUNT = IDS.length;

    /** D-pad direction bits returned by {@link #dpadMask}. */
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;

    /**
     * Slider ranges in ControlsEditor are built from these: size progress 0..150 maps to
     * 0.50..2.00, opacity 0..90 to 0.10..1.00.
     */
    static final float SIZE_MIN = 0.5f, SIZE_MAX = 2.0f;
    static final float OPACITY_MIN = 0.10f, OPACITY_MAX = 1.0f;

    /** id -> {nx, ny, sizeMul, opacityMul}; {@code NaN, NaN, 1, 1} until edited. */
    private final float[] nx = new float[COUNT], ny = new float[COUNT];
    private final float[] size = new float[COUNT], opacity = new float[COUNT];

    ControlLayout() {
        resetAll();
    }

    /**
     * Linear scan over sixteen ids; returns -1 for null or an unknown id, which parse uses to skip
     * the entry.
     */
    static int idOf(String id) {
        for (int i = 0; i < COUNT; i++) {
            if (IDS[i].equals(id)) return i;
        }
        return -1;
    }

    // ---------- default geometry ----------

    /** The built-in spot of every control for a {@code w} by {@code h} view, in pixels. */
    static Spot[] defaults(int w, int h, float globalScale) {
        // One unit is a 1080th of the shorter side, times the global scale: a 2400x1080 view at
        // scale 1.0 gives u = 1, margin = 60 px.
        float u = Math.min(w, h) / 1080f * globalScale;
        float margin = 60f * u;

        Spot[] s = new Spot[COUNT];
        float r = 68f * u;
        // Centre of the diamond of face buttons, inset so the outermost button clears the margin:
        // cx = w - 60 - 68 - 118 at u = 1.
        float cx = w - margin - r - 118f * u, cy = h - margin - r - 118f * u;
        s[A] = new Spot(cx, cy + 118f * u, r);
        s[B] = new Spot(cx + 118f * u, cy, r);
        s[X] = new Spot(cx - 118f * u, cy, r);
        s[Y] = new Spot(cx, cy - 118f * u, r);

        // A row of shoulder buttons above the face-button cluster: RB over B, RT raised to its left,
        // LT farther left. LB sits in the top-left corner.
        float shoulder = 56f * u;
        // Shoulder row sits one shoulder radius plus a 36-unit gap above the top of Y.
        float shoulderY = cy - 118f * u - r - 36f * u - shoulder;
        s[RB] = new Spot(cx + 118f * u, shoulderY, shoulder);
        s[RT] = new Spot(cx + 118f * u - 2.3f * shoulder, shoulderY - 0.4f * shoulder, shoulder);
        s[LT] = new Spot(cx + 118f * u - 4.6f * shoulder, shoulderY, shoulder);
        float lbR = 50f * u;
        s[LB] = new Spot(margin + lbR, margin + lbR, lbR);

        float banR = 40f * u, banY = margin;
        s[BACK] = new Spot(w / 2f - banR * 3.2f, banY, banR);
        s[SETTINGS] = new Spot(w / 2f, banY, banR);
        s[START] = new Spot(w / 2f + banR * 3.2f, banY, banR);

        float moveR = 160f * u;
        float mCx = margin + 1.4f * moveR, mCy = h - margin - 1.2f * moveR;
        s[MOVE] = new Spot(mCx, mCy, moveR);
        float camR = 90f * u;
        s[CAM] = new Spot(w * 0.58f, h * 0.42f, camR);
        float dR = 64f * u;
        s[DPAD] = new Spot(w * 0.09f, h * 0.42f, dR);
        float hatR = 34f * u;
        s[L3] = new Spot(mCx, mCy - moveR * 1.15f - hatR - 14f * u, hatR);
        float r3R = 36f * u;
        // R3 is placed relative to LT, so LT must be assigned before this line.
        s[R3] = new Spot(s[LT].cx - shoulder - r3R - 20f * u, shoulderY, r3R);
        return s;
    }

    /** The spots a view actually paints and hit-tests: defaults with any custom position applied. */
    Spot[] resolve(int w, int h, float globalScale) {
        Spot[] s = defaults(w, h, globalScale);
        for (int i = 0; i < COUNT; i++) {
            // NaN in nx marks an unmoved control; ny is only read when nx is set, and move and
            // reset always write both together.
            if (!Float.isNaN(nx[i])) {
                s[i].cx = nx[i] * w;
                s[i].cy = ny[i] * h;
            }
            // Size scales the radius whether or not the control was moved.
            s[i].r *= size[i];
        }
        return s;
    }

    // ---------- editing ----------

    float size(int id) {
        return size[id];
    }

    float opacity(int id) {
        return opacity[id];
    }

    boolean isMoved(int id) {
        return !Float.isNaN(nx[id]);
    }

    /** Anything the player touched; untouched controls are not written. */
    boolean isChanged(int id) {
        // Exact float comparison is enough because reset stores exactly 1f.
        return isMoved(id) || size[id] != 1f || opacity[id] != 1f;
    }

    void move(int id, float x, float y) {
        nx[id] = clamp(x, 0f, 1f);
        ny[id] = clamp(y, 0f, 1f);
    }

    void setSize(int id, float v) {
        size[id] = clamp(v, SIZE_MIN, SIZE_MAX);
    }

    void setOpacity(int id, float v) {
        opacity[id] = clamp(v, OPACITY_MIN, OPACITY_MAX);
    }

    void reset(int id) {
        nx[id] = ny[id] = Float.NaN;
        size[id] = 1f;
        opacity[id] = 1f;
    }

    void resetAll() {
        for (int i = 0; i < COUNT; i++) reset(i);
    }

    ControlLayout copy() {
        // The constructor resets all fields first, so the copy only needs to overwrite the arrays.
        ControlLayout c = new ControlLayout();
        System.arraycopy(nx, 0, c.nx, 0, COUNT);
        System.arraycopy(ny, 0, c.ny, 0, COUNT);
        System.arraycopy(size, 0, c.size, 0, COUNT);
        System.arraycopy(opacity, 0, c.opacity, 0, COUNT);
        return c;
    }

    private static float clamp(float v, float lo, float hi) {
        // NaN becomes the lower bound rather than spreading into the layout.
        if (Float.isNaN(v)) return lo;
        return Math.max(lo, Math.min(hi, v));
    }

    // ---------- persistence ----------

    /** One settings value; empty when nothing was edited. */
    String serialize() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < COUNT; i++) {
            if (!isChanged(i)) continue;
            // The version header is written only before the first changed control, so an unedited
            // layout serializes to the empty string.
            if (b.length() == 0) b.append(VERSION);
            b.append(';').append(IDS[i]).append('=');
            if (isMoved(i)) {
                b.append(num(nx[i], 4)).append(',').append(num(ny[i], 4));
            } else {
                // An unmoved control leaves x and y empty; the extra comma keeps size and opacity
                // in fields 2 and 3.
                b.append(',');
            }
            // Size and opacity are always written; the parser reads each field on its own.
            b.append(',').append(num(size[i], 3)).append(',').append(num(opacity[i], 3));
        }
        return b.toString();
    }

    private static String num(float v, int digits) {
        // Locale.ROOT keeps the decimal point a '.', which Float.parseFloat requires; a comma
        // decimal would also collide with the field separator.
        return String.format(Locale.ROOT, "%." + digits + "f", v);
    }

    /** Parse a stored layout. Unknown ids are ignored and any single field that does not parse is
     * dropped, never the whole entry. */
    static ControlLayout parse(String raw) {
        ControlLayout l = new ControlLayout();
        if (raw == null) return l;
        String[] parts = raw.split(";");
        // An empty string, a different version or a missing header yields the all-default layout.
        if (parts.length == 0 || !VERSION.equals(parts[0].trim())) return l;
        for (int p = 1; p < parts.length; p++) {
            int eq = parts[p].indexOf('=');
            // eq <= 0 rejects both a missing '=' and an empty id.
            if (eq <= 0) continue;
            int id = idOf(parts[p].substring(0, eq).trim());
            if (id < 0) continue;
            // The -1 limit keeps trailing empty fields, so positions stay stable for
            // "id=,,1.000,1.000".
            String[] f = parts[p].substring(eq + 1).split(",", -1);
            float x = field(f, 0), y = field(f, 1);
            // A position is applied only when both coordinates parse; move clamps them into 0..1.
            if (!Float.isNaN(x) && !Float.isNaN(y)) l.move(id, x, y);
            float s = field(f, 2), o = field(f, 3);
            if (!Float.isNaN(s)) l.setSize(id, s);
            if (!Float.isNaN(o)) l.setOpacity(id, o);
        }
        return l;
    }

    private static float field(String[] f, int i) {
        if (i >= f.length) return Float.NaN;
        try {
            float v = Float.parseFloat(f[i].trim());
            // Infinities are treated as unparsed so they can't be clamped into an extreme value.
            return Float.isInfinite(v) ? Float.NaN : v;
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    // ---------- geometry helpers ----------

    /** A control's centre and radius, in pixels. */
    static final class Spot {
        float cx, cy, r;

        Spot(float cx, float cy, float r) {
            this.cx = cx;
            this.cy = cy;
            this.r = r;
        }
    }

    /** Which way the D-pad points for a finger at ({@code dx},{@code dy}) from its centre (screen
     * coordinates, y down). Eight 45-degree sectors centred on the compass points, so a diagonal is
     * reachable without the two axes fighting; a touch well inside the pad is no direction at all. */
    static int dpadMask(float dx, float dy, float r) {
        // The inner quarter of the radius is a dead zone, and a non-positive radius never returns
        // a direction.
        if (r <= 0 || Math.hypot(dx, dy) < r * 0.25f) return 0;
        // atan2 with y flipped so up is positive; dividing into eight sectors of 45 degrees gives an
        // index where 0 = right, 1 = up-right, 2 = up, ... 7 = down-right.
        double deg = Math.toDegrees(Math.atan2(-dy, dx));
        // Adding 22.5 centres each sector on its compass point; adding 360 makes negative angles
        // positive before floor: -30 degrees gives floor(352.5/45) = 7, down-right.
        int sector = (int) Math.floor((deg + 22.5 + 360.0) / 45.0) % 8;
        switch (sector) {
            case 0: return RIGHT;
            case 1: return RIGHT | UP;
            case 2: return UP;
            case 3: return UP | LEFT;
            case 4: return LEFT;
            case 5: return LEFT | DOWN;
            case 6: return DOWN;
            default: return DOWN | RIGHT;
        }
    }
}
