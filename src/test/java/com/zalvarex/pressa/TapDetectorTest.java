/*
 * Feeds a TapDetector accelerometer samples 10 ms apart on a shared clock t. z stays at 9.81 for
 * rest and is raised for a tap's single sample. onSample returns a gesture's tap count when a
 * gesture fires on that sample, and onTick reports a double once the taps have settled. gesture()
 * wraps a whole sequence and returns whichever of the two fired.
 */
package com.zalvarex.pressa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that turn accelerometer samples into gestures. Times are in ms, as TapService gives them. */
public class TapDetectorTest {
    final TapDetector d = new TapDetector();
    long t = 1000;

    void still(int ms) {
        // still(140), for example, gives 14 rest samples and moves t forward by 140.
        for (int i = 0; i < ms / 10; i++) d.onSample(t += 10, 0, 0, 9.81f);
    }

    /** A tap of the given strength (its peak is 0.9 of it), then the sample that ends it. */
    int tap(float strength) {
        d.onSample(t += 10, 0, 0, 9.81f + strength);
        // A triple fires on this ending sample, so tap() returns 3 there.
        return d.onSample(t += 10, 0, 0, 9.81f);
    }

    /** Taps 150 ms apart, then the gesture's settling: 2 or 3 when a gesture fired, else 0. */
    int gesture(float... strengths) {
        still(1000);
        int fired = 0;
        for (float s : strengths) { fired = tap(s); if (fired == 0) still(140); }
        if (fired != 0) return fired;
        still(320);
        return d.onTick(t);
    }

    @Test public void doubleFiresOnlyAfterTheSettleAndTripleAtOnce() {
        still(100);
        tap(6); still(140); tap(6);
        still(280);
        // 280 ms after the second tap ends is too soon for the double; 320 ms is enough.
        assertEquals(0, d.onTick(t));
        still(40);
        assertEquals(2, d.onTick(t));
        still(1000);
        tap(6); still(140); tap(6); still(140);
        assertEquals(3, tap(6));
    }

    @Test public void aGapTooShortOrTooLongRestartsTheSequenceFromThatTap() {
        still(100);
        tap(6); still(20); tap(6);
        // The 20 ms gap restarted the sequence, leaving only the second tap pending; the 400 ms
        // gap below does the same.
        assertEquals(1, d.pendingCount());
        still(400); tap(6);
        assertEquals(1, d.pendingCount());
        still(140); tap(6);
        still(320);
        assertEquals(2, d.onTick(t));
    }

    @Test public void strengthsTooUnlikeRestart() {
        assertEquals(0, gesture(10, 3.5f));
        assertEquals(2, gesture(6, 10));
    }

    @Test public void tapsInTheCooldownAreIgnored() {
        assertEquals(2, gesture(6, 6));
        int serial = d.tapSerial();
        still(300); tap(6);
        assertEquals(serial, d.tapSerial());
    }

    @Test public void noMoreThanEightGesturesAMinute() {
        // Each gesture takes 1500 ms, so all nine fall within 14 s; after 50 s of rest, more than
        // a minute has passed since the first.
        for (int i = 0; i < 8; i++) assertEquals(2, gesture(6, 6));
        assertEquals(0, gesture(6, 6));
        for (int i = 0; i < 50; i++) still(1000);
        assertEquals(2, gesture(6, 6));
    }

    @Test public void aMovingPhoneNeedsATapFarAboveItsNoise() {
        still(100);
        // The alternating ±2.3 makes the phone look as if it is moving, and a tap of 6 is then not
        // counted.
        for (int i = 0; i < 30; i++) d.onSample(t += 10, 0, 0, 9.81f + (i % 2 == 0 ? 2.3f : -2.3f));
        tap(6);
        assertEquals(0, d.tapSerial());
    }

    @Test public void sensitivitySetsTheThreshold() {
        float[] thresholds = {4.2f, 3.0f, 2.2f};
        for (int s = 0; s < 3; s++) {
            d.setSensitivity(s);
            assertEquals(thresholds[s], d.threshold(), 0f);
        }
        d.setSensitivity(0);
        // A strength of 4 peaks at 3.6, which is below 4.2 at sensitivity 0 but above 2.2 at
        // sensitivity 2.
        assertEquals(0, gesture(4, 4));
        d.setSensitivity(2);
        assertEquals(2, gesture(4, 4));
    }
}
