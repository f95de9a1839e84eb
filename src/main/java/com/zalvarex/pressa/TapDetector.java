/*
 * Turns accelerometer samples into double-tap and triple-tap gestures. onSample removes gravity
 * with a low-pass filter and groups samples whose motion magnitude rises above the threshold into
 * one impulse. Short impulses go to onTap, which chains up to three taps by spacing and similar
 * strength. A triple fires at once from onSample. A double fires only from onTick, which the
 * caller must keep calling, once the pause after the second tap passes SETTLE_MS. Both gestures
 * share the cooldown and per-minute cap in fire().
 */
package com.zalvarex.pressa;

public class TapDetector {

    // ---- Tunable constants ----
    /** Impulses lasting longer than this are not taps. */
    private static final long  MAX_IMPULSE_MS = 160;
    /** Taps closer together than this break the sequence. */
    private static final long MIN_GAP_MS = 55;
    /** Taps further apart than this break the sequence. */
    private static final long  MAX_GAP_MS     = 330;
    /** After a gesture fires, taps are ignored for this long. */
    private static final long  COOLDOWN_MS    = 900;
    /** At most this many gestures fire per minute. */
    private static final int   MAX_GESTURES_PER_MIN = 8;
    /** Pause after the second tap before a double-tap fires. */
    private static final long  SETTLE_MS      = 300;

    // ---------------------------------------------------------
    // Threshold table set by setSensitivity()
    // ---------------------------------------------------------
    private float threshold = 3.0f;   // high = fewer false positives

    /**
     * Example: 1 gives threshold 3.0 and stillLimit 1.35, 2 or more gives 2.2 and 0.99, and 0 or
     * below gives 4.2 and 1.89.
     */
    public void setSensitivity(int s) {
        // 0 = low, 1 = medium, 2 = high
        if      (s >= 2) threshold = 2.2f;   // high
        else if (s == 1) threshold = 3.0f;   // medium
        else             threshold = 4.2f;   // low
        this.stillLimit = this.threshold * 0.45f;
    }

    public float  threshold() { return threshold; }
    public int    tapSerial() { return serial; }
    public int    pendingCount() { return n; }

    /** Peak of the most recent accepted tap, in thousandths. */
    public int lastPeakPermille() { return lastPeakPermille; }

    // ---------------- Per-sample filter state ----------------
    private float gx, gy, gz;
    private boolean started = false;
    private float stillLimit = 1.35f;   // above this, the phone is in motion
    private float noise = 0f;           // running average of the motion magnitude
    private boolean inImpulse = false;
    private long impulseStart = 0;
    private float impulsePeak = 0;
    private int lastPeakPermille = 0;

    // ---------------- Confirmed gesture taps ----------------
    private final long[]  taps  = new long[3];
    private final float[] peaks = new float[3];
    private int n = 0;
    private long cooldownUntil = 0;
    private long windowStart = 0;
    private int  firedInWindow = 0;
    private int serial = 0;            // counts accepted taps

    /**
     * Clears the filter and pending taps but keeps the cooldown, rate window and serial; the next
     * sample reseeds gravity.
     */
    public void reset() { n = 0; inImpulse = false; started = false; noise = 0f; }

    /** Feed one accelerometer sample (including gravity).
     *  Returns 3 when a triple tap fires at this sample, else 0. */
    public int onSample(long tMs, float ax, float ay, float az) {
        if (!started) {
            // The first sample seeds the gravity estimate, so no impulse can start before the
            // second sample.
            gx = ax; gy = ay; gz = az; started = true;
            return 0;
        }
        // With a = 0.9 each sample moves the estimate 10% toward the raw reading, so slow tilts
        // fold into gravity while brief taps stay in lx, ly and lz.
        final float a = 0.9f;   // gravity-tracking low-pass
        gx = gx * a + ax * (1 - a);
        gy = gy * a + ay * (1 - a);
        gz = gz * a + az * (1 - a);
        float lx = ax - gx, ly = ay - gy, lz = az - gz;
        float mag = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);

        if (!inImpulse) {
            if (mag > threshold) {
                inImpulse = true;
                impulseStart = tMs;
                impulsePeak = mag;
                return 0;
            }
            // Track the noise floor; near-misses raise it faster.
            if (mag < threshold * 0.6f) noise = noise * 0.85f + mag * 0.15f;
            else                        noise = noise * 0.7f + mag * 0.3f;
            return 0;
        }

        // Mid-impulse: track the peak; the impulse ends when energy drops.
        if (mag > impulsePeak) impulsePeak = mag;
        // An impulse that began above threshold ends only when magnitude falls to 70% of it, below
        // 2.1 at medium sensitivity, so one ringing tap is not split into several.
        if (mag > threshold * 0.7f) return 0;   //still ringing

        inImpulse = false;
        long dur = tMs - impulseStart;
        if (dur > MAX_IMPULSE_MS) return 0;     // sustained shove / picking up
        if (impulsePeak < threshold) return 0;
        return onTap(tMs, impulsePeak);
    }

    private int onTap(long t, float peak) {
        if (t < cooldownUntil) return 0;
        // While the phone is moving, a tap must stand well above the noise floor.
        if (noise > stillLimit && peak < noise * 3.0f) { n = 0; return 0; }

        if (n > 0) {
            long gap = t - taps[n - 1];
            // A bad gap, or a strength ratio outside 0.45 to 2.2 (1.5 after 3.5 gives 0.43), does
            // not drop this tap; the sequence restarts with it as the first tap.
            if (gap < MIN_GAP_MS || gap > MAX_GAP_MS) n = 0;
            else {
                // Consecutive taps must have a similar strength.
                float ratio = peak / peaks[n - 1];
                if (ratio < 0.45f || ratio > 2.2f) { n = 0; }
            }
        }
        if (n >= 3) n = 0;
        taps[n]  = t;
        peaks[n] = peak;
        n++;
        serial++;
        lastPeakPermille = (int) (peak * 1000f);

        if (n >= 3) {                   // a triple tap fires at once
            n = 0;
            return fire(t, 3);
        }
        return 0;                       // 1 or 2 taps: wait for the gesture-end
    }

    /** Gesture settlement (scheduled by the service). Returns 2 when a double
     *  tap fires, else 0. */
    public int onTick(long nowMs) {
        // A third tap arriving before this deadline goes through onTap and fires a triple instead.
        if (n == 2 && nowMs - taps[1] > SETTLE_MS) { n = 0; return fire(nowMs, 2); }
        // A lone tap expires after 1.5 times SETTLE_MS, which is 450, so it cannot pair with a
        // much later tap.
        if (n == 1 && nowMs - taps[0] > SETTLE_MS * 3 / 2) { n = 0; }
        return 0;
    }

    private int fire(long nowMs, int count) {
        // The cooldown is set even when the cap below suppresses the gesture. The window restarts
        // once more than 60_000 has passed, and the ninth gesture within one window returns 0.
        cooldownUntil = nowMs + COOLDOWN_MS;
        if (nowMs - windowStart > 60_000) { windowStart = nowMs; firedInWindow = 0; }
        if (++firedInWindow > MAX_GESTURES_PER_MIN) return 0;
        return count;
    }
}
