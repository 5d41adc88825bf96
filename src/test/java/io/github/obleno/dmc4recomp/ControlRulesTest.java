/*
 * Checks the layout, D-pad, stick and option-cycling rules as plain calls with fixed numbers, with
 * no activity or view involved. Layouts are edited, serialized and parsed back, and positions are
 * read through resolve on a 10000 px square so they come out as fractions. The D-pad and stick
 * tests probe each side of the dead zone and the clamp, and the last test walks
 * SettingsModel.cycle and nearest through wrap-around and ties.
 */
package io.github.obleno.dmc4recomp;

import org.junit.Test;

import static io.github.obleno.dmc4recomp.ControlLayout.*;
import static org.junit.Assert.*;

/** The pure rules behind the touch controls and the option rows; no Android needed. */
public class ControlRulesTest {

    /** Where a control sits as a fraction of a 10000 px square view. */
    private static float[] pos(ControlLayout l, int id) {
        // A square view at scale 1 makes cx and cy divided by 10000 equal the stored fraction, so
        // the result can be compared with move's arguments.
        Spot s = l.resolve(10000, 10000, 1f)[id];
        return new float[] {s.cx / 10000f, s.cy / 10000f};
    }

    @Test
    public void layoutRoundTripKeepsOnlyEdits() {
        ControlLayout l = new ControlLayout();
        // A fresh layout has no edits, so it serializes to nothing.
        assertEquals("", l.serialize());
        l.move(A, 0.1234f, 0.6789f);
        l.setSize(A, 1.5f);
        l.setOpacity(A, 0.4f);
        l.setSize(B, 1.25f);
        String line = l.serialize();
        assertTrue(line, line.startsWith(VERSION + ";"));

        ControlLayout back = ControlLayout.parse(line);
        assertArrayEquals(new float[] {0.1234f, 0.6789f}, pos(back, A), 1e-4f);
        assertEquals(1.5f, back.size(A), 1e-3f);
        assertEquals(0.4f, back.opacity(A), 1e-3f);
        // B was only resized, so its position stays unmoved and only its size is written.
        assertFalse(back.isMoved(B));
        assertEquals(1.25f, back.size(B), 1e-3f);
        for (int id = X; id < COUNT; id++) assertFalse(IDS[id], back.isChanged(id));
    }

    @Test
    public void parseDropsOnlyWhatItCannotRead() {
        // The whole line is dropped when its header names another format, even though A's fields
        // are readable.
        assertFalse(ControlLayout.parse("dmc4-layout/2;A=0.5,0.5,1.5,0.5").isChanged(A));

        ControlLayout l = ControlLayout.parse(
                "dmc4-layout/1;ZZ=0.1,0.1,2,1;A=abc,0.5,1.5,0.5;B=Infinity,0.5,Infinity,0.3");
        // A's unreadable x drops its position only; its size and opacity are still read.
        assertFalse(l.isMoved(A));
        assertEquals(1.5f, l.size(A), 0f);
        assertEquals(0.5f, l.opacity(A), 0f);
        // Infinity is refused for both position and size, so B falls back to the default size 1
        // but keeps opacity 0.3.
        assertFalse(l.isMoved(B));
        assertEquals(1f, l.size(B), 0f);
        assertEquals(0.3f, l.opacity(B), 0f);
    }

    @Test
    public void editsAreClamped() {
        ControlLayout l = new ControlLayout();
        l.move(A, -3f, 7f);
        // Fractions are held within 0..1, so -3 becomes 0 and 7 becomes 1.
        assertArrayEquals(new float[] {0f, 1f}, pos(l, A), 0f);
        l.setSize(A, 0.1f);
        assertEquals(SIZE_MIN, l.size(A), 0f);
        l.setSize(A, 9f);
        assertEquals(SIZE_MAX, l.size(A), 0f);
    }

    @Test
    public void dpadSectorsAndDeadZone() {
        int[] want = {RIGHT, RIGHT | UP, UP, UP | LEFT, LEFT, LEFT | DOWN, DOWN, DOWN | RIGHT};
        for (int k = 0; k < 8; k++) {
            // the centre of each sector and 20 degrees either side of it
            for (int off = -20; off <= 20; off += 20) {
                double a = Math.toRadians(k * 45 + off);
                // y is screen-down, so "up" is a negative dy
                int got = dpadMask((float) (100 * Math.cos(a)), (float) (-100 * Math.sin(a)), 100f);
                assertEquals("sector " + k + " offset " + off, want[k], got);
            }
        }
        // At radius 100, 24 px gives nothing and 26 px gives RIGHT, so the dead zone ends between
        // 24% and 26% of the radius.
        assertEquals(0, dpadMask(24f, 0f, 100f));
        assertEquals(RIGHT, dpadMask(26f, 0f, 100f));
        // A radius of zero or less never yields a direction.
        assertEquals(0, dpadMask(80f, 0f, 0f));
        assertEquals(0, dpadMask(80f, 0f, -10f));
    }

    @Test
    public void stickDeadZoneCurveAndClamp() {
        TouchStick s = new TouchStick("MOVE");
        s.radius = 100f;
        s.x = 50f; // not held: no value whatever the knob says
        assertArrayEquals(new float[] {0f, 0f}, s.value(), 0f);

        s.land(0, 500f, 500f);
        s.move(512f, 500f);
        // A 12 px drag is 12% of the radius, inside the dead zone, so the value stays zero.
        assertArrayEquals(new float[] {0f, 0f}, s.value(), 0f);

        // 56% of the radius at 3-4-5 heading: magnitude 0.4, direction (0.6, 0.8)
        s.move(500f + 33.6f, 500f + 44.8f);
        assertArrayEquals(new float[] {0.24f, 0.32f}, s.value(), 1e-4f);

        s.move(500f - 300f, 500f + 400f);
        // The drag is 500 px, five radii, so the value is clamped to the unit vector (-0.6, 0.8).
        assertArrayEquals(new float[] {-0.6f, 0.8f}, s.value(), 1e-4f);
    }

    @Test
    public void cycleWrapsAndStartsFromNearest() {
        int[] o = SettingsModel.OPACITIES; // 25 40 55 70 85 100
        assertEquals(70, SettingsModel.cycle(o, 55, 1));
        assertEquals(40, SettingsModel.cycle(o, 55, -1));
        assertEquals(25, SettingsModel.cycle(o, 100, 1));
        assertEquals(100, SettingsModel.cycle(o, 25, -1));
        // 60 is nearest 55 (5 away, against 10 from 70), so stepping from it matches stepping from
        // 55.
        assertEquals(70, SettingsModel.cycle(o, 60, 1));
        assertEquals(40, SettingsModel.cycle(o, 60, -1));
        // 140 is as far from 130 as from 150: the earlier one wins
        assertEquals(4, SettingsModel.nearest(SettingsModel.SIZES, 140));
        // Stepping up from index 4 (130) gives index 5, 150.
        assertEquals(150, SettingsModel.cycle(SettingsModel.SIZES, 140, 1));
    }
}
