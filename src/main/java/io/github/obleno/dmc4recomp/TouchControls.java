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

    // SDL controller buttons of the d-pad directions.
    private static final int DPAD_UP = 11, DPAD_DOWN = 12, DPAD_LEFT = 13, DPAD_RIGHT = 14;
    private static final Object NOTHING = new Object();
    /**
     * Element id -> SDL controller button bit, -1 for elements without one. Sixteen slots cover
     * element ids 0 to 15; 14 and 15 are the two stick spots and keep -1.
     */
    private static final int[] SDL_BIT = new int[16];

    static native void nativeSetState(int padButtons, float moveX, float moveY, float cameraX, float cameraY, float lt, float rt);
    static native void nativeSetEnabled(boolean enabled);

    static {
        Arrays.fill(SDL_BIT, -1);
        SDL_BIT[ControlLayout.A] = 0;
        SDL_BIT[ControlLayout.B] = 1;
        SDL_BIT[ControlLayout.X] = 2;
        SDL_BIT[ControlLayout.Y] = 3;
        SDL_BIT[ControlLayout.BACK] = 4;
        SDL_BIT[ControlLayout.START] = 6;
        SDL_BIT[ControlLayout.L3] = 7;
        SDL_BIT[ControlLayout.R3] = 8;
        SDL_BIT[ControlLayout.LB] = 9;
        SDL_BIT[ControlLayout.RB] = 10;
    }

    private ControlLayout layout = new ControlLayout();
    private final Settings settings;
    private SettingsModel model;

    private final ControlPainter painter;
    private final Element[] elements;
    private final TouchStick moveStick = new TouchStick("MOVE");
    private final TouchStick cameraStick = new TouchStick("CAM");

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
        int[] paint = {ControlLayout.Y, ControlLayout.X, ControlLayout.A, ControlLayout.B,
                ControlLayout.RB, ControlLayout.RT, ControlLayout.LT, ControlLayout.LB,
                ControlLayout.BACK, ControlLayout.START, ControlLayout.SETTINGS, ControlLayout.L3,
                ControlLayout.R3, ControlLayout.DPAD};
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
        moveStick.radius = spots[ControlLayout.MOVE].r;
        moveStick.restX = spots[ControlLayout.MOVE].cx;
        moveStick.restY = spots[ControlLayout.MOVE].cy;
        cameraStick.radius = spots[ControlLayout.CAM].r;
        cameraStick.restX = spots[ControlLayout.CAM].cx;
        cameraStick.restY = spots[ControlLayout.CAM].cy;
        // A stick held by a finger keeps its landed base across a relayout; only released sticks
        // snap to the new rest spot.
        if (!moveStick.active()) moveStick.rest();
        if (!cameraStick.active()) cameraStick.rest();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean showAll = model.controlsVisible;
        for (Element e : elements) {
            if (!showAll && e.id != ControlLayout.SETTINGS) continue;
            // While the controls are hidden only the settings button draws, capped at alpha 60 so
            // it stays faint.
            painter.draw(canvas, e.id, e.cx, e.cy, e.r, showAll ? e.alpha : Math.min(e.alpha, 60),
                    isDown(e.id), e.id == ControlLayout.DPAD ? dpadHeld : 0);
        }
        if (!showAll) return;
        painter.drawStick(canvas, moveStick, Math.round(model.opacity * 2.55f * layout.opacity(ControlLayout.MOVE)));
        // The camera stick is drawn at half alpha.
        painter.drawStick(canvas, cameraStick, Math.round(model.opacity * 2.55f * layout.opacity(ControlLayout.CAM)) / 2);
    }

    private boolean isDown(int id) {
        if (id == ControlLayout.LT) return ltPressed;
        if (id == ControlLayout.RT) return rtPressed;
        if (id == ControlLayout.SETTINGS) return false; // the settings button never shows pressed
        // The d-pad lights while any direction is held.
        if (id == ControlLayout.DPAD) return dpadHeld != 0;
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
                cameraStick.pointer = -1;
                moveStick.pointer = -1;
            }
            int pid = event.getPointerId(index);
            // Drop any stale hold left under a reused pointer id.
            pointers.remove(pid);
            float x = event.getX(index);
            float y = event.getY(index);
            Element q = hitTest(x, y, null);

            // The settings button works even while the controls are hidden.
            if (q != null && q.id == ControlLayout.SETTINGS) {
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
                boolean belowTop = y > top;
                if (belowTop && !moveStick.active() && x < getWidth() * 0.45f) {
                    moveStick.land(pid, x, y);
                } else if (belowTop && !cameraStick.active() && x > getWidth() * 0.45f) {
                    cameraStick.land(pid, x, y);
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
        boolean moveAlive = false;
        boolean cameraAlive = false;
        // Rebuilt on every event from the fingers currently on the d-pad.
        int dpadHeld = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            int pid = event.getPointerId(i);
            // A finger on a stick is routed to the stick before its hold is looked up.
            if (pid == changedId) continue;
            float x = event.getX(i);
            float y = event.getY(i);

            if (pid == moveStick.pointer) {
                moveAlive = true;
                moveStick.move(x, y);
                next.put(pid, moveStick);
                continue;
            }
            if (pid == cameraStick.pointer) {
                cameraAlive = true;
                cameraStick.move(x, y);
                next.put(pid, cameraStick);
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
            Element held = had instanceof Element ? (Element) had : null;
            Element q = hitTest(x, y, held);
            // Dragging onto the settings button makes the finger inert instead of opening
            // settings.
            if (q == null || q.id == ControlLayout.SETTINGS) {
                next.put(pid, NOTHING);
                continue;
            }
            next.put(pid, q);
            if (q.id == ControlLayout.DPAD) {
                // Each d-pad finger adds its directions, so two fingers on the pad combine.
                dpadHeld |= ControlLayout.dpadMask(x - q.cx, y - q.cy, q.r);
            }
        }

        // Sticks whose finger is gone are released.
        if (!moveAlive) moveStick.pointer = -1;
        if (!cameraAlive) cameraStick.pointer = -1;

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
        moveStick.pointer = -1;
        cameraStick.pointer = -1;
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
            if (id == ControlLayout.LT) lt = true;
            else if (id == ControlLayout.RT) rt = true;
            else if (id == ControlLayout.DPAD) {
                // D-pad directions map to the SDL d-pad bits 11..14.
                if ((dpadHeld & ControlLayout.UP) != 0) b |= 1 << DPAD_UP;
                if ((dpadHeld & ControlLayout.DOWN) != 0) b |= 1 << DPAD_DOWN;
                if ((dpadHeld & ControlLayout.LEFT) != 0) b |= 1 << DPAD_LEFT;
                if ((dpadHeld & ControlLayout.RIGHT) != 0) b |= 1 << DPAD_RIGHT;
            } else if (SDL_BIT[id] >= 0) {
                b |= 1 << SDL_BIT[id];
            }
        }
        pressed = b;
        ltPressed = lt;
        rtPressed = rt;
        // A released stick is recentred so value reports zero and drawing shows it at rest.
        if (!moveStick.active()) moveStick.rest();
        if (!cameraStick.active()) cameraStick.rest();
        float[] move = moveStick.value(), camera = cameraStick.value();
        nativeSetState(b, move[0], move[1], camera[0], camera[1], lt ? 1f : 0f, rt ? 1f : 0f);
    }
}
