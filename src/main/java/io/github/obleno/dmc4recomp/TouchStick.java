package io.github.obleno.dmc4recomp;

/**
 * One virtual stick. It is anchored where the finger lands and reports the finger's
 * offset from that point, clamped to the radius, with a dead zone and a response curve.
 */
final class TouchStick {
    final String label;
    int pointer = -1;
    float baseX, baseY;
    float x, y;
    float radius;
    /** Where the stick sits while released. */
    float restX, restY;

    TouchStick(String label) {
        this.label = label;
    }

    boolean active() {
        return pointer >= 0;
    }

    void land(int pid, float px, float py) {
        pointer = pid;
        baseX = x = px;
        baseY = y = py;
    }

    void move(float px, float py) {
        float dx = px - baseX, dy = py - baseY;
        float d = (float) Math.hypot(dx, dy);
        // Clamping keeps the knob on the ring, so value never exceeds magnitude 1.
        if (d > radius) {          // outside the ring: clamp the knob to its edge
            dx *= radius / d;
            dy *= radius / d;
        }
        x = baseX + dx;
        y = baseY + dy;
    }

    /** Released: back to the rest position. */
    void rest() {
        pointer = -1;
        baseX = x = restX;
        baseY = y = restY;
    }

    /** {X, Y} with the magnitude shaped and the direction kept. */
    float[] value() {
        if (!active() || radius <= 0) return new float[]{0f, 0f};
        float vx = (x - baseX) / radius;
        float vy = (y - baseY) / radius;
        float m = (float) Math.hypot(vx, vy);
        float dead = 0.12f;
        // Offsets up to 12% of the radius read as zero.
        if (m <= dead) return new float[]{0f, 0f};
        // Past the dead zone the range is rescaled to 0..1, e.g. m = 0.56 gives t = 0.5 and output
        // 0.4 (0.3 + 0.1).
        float t = Math.min(1f, (m - dead) / (1f - dead));
        // Magnitude shaped, direction not, so a diagonal keeps its heading.
        float s = (0.6f * t + 0.4f * t * t) / m;
        return new float[]{vx * s, vy * s};
    }
}
