package io.github.obleno.dmc4recomp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * The on-screen virtual pad, a transparent overlay. It publishes SDL controller button
 * bits, two stick axes and the two triggers to native code through {@link #nativeSetState}.
 * <p>
 * Each finger belongs to exactly one of: the move stick, the camera stick, a button, or
 * nothing. Empty touches below the top strip land a stick (left part: move, right part:
 * camera); a finger that went down on nothing stays inert for the rest of the gesture.
 * <p>
 * Element 13 opens the settings and keeps working while the controls are hidden.
 */
public class TouchControls extends View {

    interface SettingsListener {
        void onOpenSettings();
    }

    /** One on-screen element and its laid-out circle. */
    private static final class Element {
        final int id;
        float cx, cy, r;
        int alpha;

        Element(int id) {
            this.id = id;
        }

        boolean contains(float x, float y, float slop) {
            float dx = x - cx, dy = y - cy;
            return dx * dx + dy * dy <= (r + slop) * (r + slop);
        }
    }

    // Element id -> SDL controller button bit, -1 for elements without one.
    private static final int NULL = 13;
    private static final int DPAD_UP = 11, DPAD_DOWN = 12, DPAD_LEFT = 13, DPAD_RIGHT = 14;
    private static final Object NOTHING = new Object();
    /**
     * Sixteen slots cover element ids 0 to 15; 14 and 15 are the two stick spots and keep -1.
     */
    private static final int[] SDL_BIT = new int[16];

    static native void nativeSetState(int padButtons, float steerX, float steerY, float stuntX, float stuntY, float l1, float r1);
    static native void nativeSetEnabled(boolean enabled);

    static {
        java.util.Arrays.fill(SDL_BIT, -1);
        SDL_BIT[0] = 0;
        SDL_BIT[1] = 1;
        SDL_BIT[2] = 2;
        SDL_BIT[3] = 3;
        SDL_BIT[8] = 4;
        SDL_BIT[9] = 6;
        SDL_BIT[10] = 7;
        SDL_BIT[11] = 8;
        SDL_BIT[4] = 9;
        SDL_BIT[5] = 10;
    }

    private ControlLayout layout = new ControlLayout();
    private final Settings settings;
    private SettingsModel model;

    private final ControlPainter painter;
    private final Element[] elements;
    private final TouchStick steer = new TouchStick("MOVE");
    private final TouchStick stunt = new TouchStick("CAM");

    /** pointer id → the held element, a stick, or NOTHING for a finger that holds nothing. */
    private final SparseArray<Object> pointers = new SparseArray<>();
    private int pressed;
    private boolean ltPressed, rtPressed;

    private SettingsListener settingsListener;

    public TouchControls(Context context) {
        super(context);
        settings = new Settings(context);
        model = settings.load();
        Resources res = context.getResources();
        painter = new ControlPainter(res.getFont(R.font.anton), res.getFont(R.font.barlow_semi_condensed_semibold));
        // Drawing order of the element ids.
        int[] paint = {3, 2, 0, 1, 5, 7, 6, 4, 8, 9, 13, 10, 11, 12};
        elements = new Element[paint.length];
        for (int i = 0; i < paint.length; i++) {
            elements[i] = new Element(paint[i]);
        }
        setFocusable(false);
    }

    void setSettingsListener(SettingsListener listener) {
        settingsListener = listener;
    }
    /** Reloads the settings, releases every finger and lays the controls out again. */
    void applyPreferences() {
        model = settings.load();
        layout = ControlLayout.parse(model.layout);
        nativeSetEnabled(model.controlsVisible);
        releaseAll();
        layoutElements(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutElements(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutElements(right - left, bottom - top);
    }

    private void layoutElements(int w, int h) {
        if (w <= 0 || h <= 0) return; // not measured yet
        ControlLayout.Spot[] spots = layout.resolve(w, h, model.size / 100f);
        // Opacity is a percentage; times 2.55 gives a 0..255 alpha, e.g. 40% gives 102.
        int base = Math.round(model.opacity * 2.55f);
        for (Element e : elements) {
            ControlLayout.Spot s = spots[e.id];
            e.cx = s.cx;
            e.cy = s.cy;
            e.r = s.r;
            e.alpha = Math.round(base * layout.opacity(e.id));
        }
        // Spots 14 and 15 are the rest circles of the move and camera sticks.
        steer.radius = spots[14].r;
        steer.restX = spots[14].cx;
        steer.restY = spots[14].cy;
        stunt.radius = spots[15].r;
        stunt.restX = spots[15].cx;
        stunt.restY = spots[15].cy;
        // A stick held by a finger keeps its landed base across a relayout; only released sticks
        // snap to the new rest spot.
        if (!steer.active()) steer.rest();
        if (!stunt.active()) stunt.rest();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean showAll = model.controlsVisible;
        for (Element e : elements) {
            if (!showAll && e.id != NULL) continue;
            // While the controls are hidden only the settings button draws, capped at alpha 60 so
            // it stays faint.
            painter.draw(canvas, e.id, e.cx, e.cy, e.r, showAll ? e.alpha : Math.min(e.alpha, 60),
                    isDown(e.id), e.id == 12 ? dpadHeld : 0);
        }
        if (!showAll) return;
        painter.drawStick(canvas, steer, Math.round(model.opacity * 2.55f * layout.opacity(14)));
        // The camera stick is drawn at half alpha.
        painter.drawStick(canvas, stunt, Math.round(model.opacity * 2.55f * layout.opacity(15)) / 2);
    }

    private boolean isDown(int id) {
        if (id == 6) return ltPressed;
        if (id == 7) return rtPressed;
        if (id == NULL) return false; // the settings button never shows pressed
        // The d-pad lights while any direction is held.
        if (id == 12) return dpadHeld != 0;
        // Elements without an SDL bit, or whose bit is not set, show released.
        return SDL_BIT[id] >= 0 && (pressed & 1 << SDL_BIT[id]) != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean showAll = model.controlsVisible;

        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (action == MotionEvent.ACTION_DOWN) {
                // A new gesture starts from scratch.
                pointers.clear();
                stunt.pointer = -1;
                steer.pointer = -1;
            }
            int pid = event.getPointerId(index);
            // Drop any stale hold left under a reused pointer id.
            pointers.remove(pid);
            float x = event.getX(index);
            float y = event.getY(index);
            Element q = hitTest(x, y, null);

            // The settings button works even while the controls are hidden.
            if (q != null && q.id == NULL) {
                // Everything is released before settings open so no button stays held in the game
                // behind them.
                releaseAll();
                if (settingsListener != null) settingsListener.onOpenSettings();
                return true;
            }

            // Returning false while hidden lets touches fall through to views beneath the overlay.
            if (!showAll) return false;

            // An empty touch below the top strip lands a free stick; anything else stays inert.
            if (q == null) {
                // The top 18% of the height never lands a stick; the split between move and camera
                // is at 45% of the width.
                float top = getHeight() * 0.18f;
                boolean substrate = y > top;
                if (substrate && !steer.active() && x < getWidth() * 0.45f) {
                    steer.land(pid, x, y);
                } else if (substrate && !stunt.active() && x > getWidth() * 0.45f) {
                    stunt.land(pid, x, y);
                } else {
                    pointers.put(pid, NOTHING);
                }
            }
        }
        if (!showAll) return false;

        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancel ends the whole gesture.
            releaseAll();
            return true;
        }

        // The lifting finger is skipped below, so its hold and any stick it owned are dropped on
        // this event.
        int changedId = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                ? event.getPointerId(index) : -1;
        SparseArray<Object> next = new SparseArray<>();
        boolean steerAlive = false;
        boolean stuntAlive = false;
        // Rebuilt on every event from the fingers currently on the d-pad.
        int dpadHeld = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            int pid = event.getPointerId(i);
            // A finger on a stick is routed to the stick before its hold is looked up.
            if (pid == changedId) continue;
            float x = event.getX(i);
            float y = event.getY(i);

            if (pid == steer.pointer) {
                steerAlive = true;
                steer.move(x, y);
                next.put(pid, steer);
                continue;
            }
            if (pid == stunt.pointer) {
                stuntAlive = true;
                stunt.move(x, y);
                next.put(pid, stunt);
                continue;
            }

            Object had = pointers.get(pid);
            if (had == NOTHING) {
                // Inert for the rest of the gesture.
                next.put(pid, NOTHING);
                continue;
            }
            // A finger without a hold may only take a button on the event it went down with.
            if (had == null && !((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                    && pid == event.getPointerId(index))) {
                next.put(pid, NOTHING);
                continue;
            }
            Element painted = had instanceof Element ? (Element) had : null;
            Element q = hitTest(x, y, painted);
            // Dragging onto the settings button makes the finger inert instead of opening
            // settings.
            if (q == null || q.id == NULL) {
                next.put(pid, NOTHING);
                continue;
            }
            next.put(pid, q);
            if (q.id == 12) {
                // Each d-pad finger adds its directions, so two fingers on the pad combine.
                dpadHeld |= ControlLayout.dpadMask(x - q.cx, y - q.cy, q.r);
            }
        }

        // Sticks whose finger is gone are released.
        if (!steerAlive) steer.pointer = -1;
        if (!stuntAlive) stunt.pointer = -1;

        // The hold map is replaced as a whole so fingers gone from the event drop out.
        pointers.clear();
        for (int i = 0; i < next.size(); i++) {
            pointers.put(next.keyAt(i), next.valueAt(i));
        }
        this.dpadHeld = dpadHeld;
        publish();
        invalidate();
        return true;
    }

    private Element hitTest(float x, float y, Element previous) {
        // A held element keeps the finger within 1.4x its radius; otherwise the element
        // nearest relative to its radius wins.
        if (previous != null && Math.hypot(x - previous.cx, y - previous.cy) <= previous.r * 1.4f) return previous;
        Element best = null;
        float bestRatio = Float.MAX_VALUE;
        for (Element e : elements) {
            // Candidates must lie within 1.2x their radius; dividing by the radius lets a small
            // button win over an overlapping larger one.
            if (!e.contains(x, y, e.r * 0.2f)) continue;
            float ratio = (float) Math.hypot(x - e.cx, y - e.cy) / e.r;
            if (ratio < bestRatio) {
                bestRatio = ratio;
                best = e;
            }
        }
        return best;
    }

    /** Lifts every finger and publishes the neutral state. */
    void releaseAll() {
        pointers.clear();
        steer.pointer = -1;
        stunt.pointer = -1;
        dpadHeld = 0;
        publish();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseAll();
        super.onDetachedFromWindow();
    }

    private int dpadHeld;

    /** Collects the held buttons, d-pad directions, triggers and stick values and sends them to native code. */
    private void publish() {
        int b = 0;
        boolean lt = false, rt = false;
        for (int i = 0; i < pointers.size(); i++) {
            Object h = pointers.valueAt(i);
            if (!(h instanceof Element)) continue;
            int id = ((Element) h).id;
            // Triggers are sent as full 0 or 1 axes, not as button bits.
            if (id == 6) lt = true;
            else if (id == 7) rt = true;
            else if (id == 12) {
                // D-pad directions map to the SDL d-pad bits 11..14.
                if ((dpadHeld & 1) != 0) b |= 0x800;
                if ((dpadHeld & 2) != 0) b |= 0x1000;
                if ((dpadHeld & 4) != 0) b |= 0x2000;
                if ((dpadHeld & 8) != 0) b |= 0x4000;
            } else if (SDL_BIT[id] >= 0) {
                b |= 1 << SDL_BIT[id];
            }
        }
        pressed = b;
        ltPressed = lt;
        rtPressed = rt;
        // A released stick is recentred so value reports zero and drawing shows it at rest.
        if (!steer.active()) steer.rest();
        if (!stunt.active()) stunt.rest();
        float[] m = steer.value(), pv = stunt.value();
        nativeSetState(b, m[0], m[1], pv[0], pv[1], lt ? 1f : 0f, rt ? 1f : 0f);
    }
}
