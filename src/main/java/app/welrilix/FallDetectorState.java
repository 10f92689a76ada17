/*
 * Holds mutable fall-detection state: a threshold, a phase number, several timestamps, a last
 * trigger time, and a running sample count, sum and sum of squares. It also keeps a DebugLog given
 * at construction. All fields are public and nothing here reads them. reset puts the tracking
 * fields back to their starting values.
 */
package app.welrilix;

import app.data.alarm.DebugLog;

/**
 * Fall detection state.
 */
public final class FallDetectorState {

    public double threshold;

    public int phase;
    public long freeFallStart;
    public long freeFallEnd;
    public long stillnessStart;
    public long impactTime;
    public long lastTriggerTime;
    public int sampleCount;
    public double sum;
    public double sumSquares;

    public final DebugLog listener;

    public FallDetectorState(DebugLog debugLog) {
        this.listener = debugLog;
        this.threshold = 5.0; // Default
        // Phases start at 1, not 0, and reset restores 1.
        this.phase = 1;
        this.freeFallStart = 0L;
        this.freeFallEnd = 0L;
        this.stillnessStart = 0L;
        this.impactTime = 0L;
        // Starts at -8000 rather than 0. reset leaves it alone, so the last trigger time survives
        // a reset.
        this.lastTriggerTime = -8000L;
        this.sampleCount = 0;
        this.sum = 0;
        this.sumSquares = 0;
    }

    /**
     * Leaves threshold and lastTriggerTime as they are; every other tracking field returns to its
     * initial value.
     */
    public void reset() {
        this.phase = 1;
        this.freeFallStart = 0L;
        this.freeFallEnd = 0L;
        this.stillnessStart = 0L;
        this.impactTime = 0L;
        this.sampleCount = 0;
        this.sum = 0;
        this.sumSquares = 0;
    }
}
