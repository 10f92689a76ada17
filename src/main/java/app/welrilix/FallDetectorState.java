package app.welrilix;

import app.data.alarm.DebugLog;

/**
 * Fall detection state.
 */
public final class FallDetectorState {

    public double threshold;

    public int phase;
    public long stepStartMs;
    public long lastStepMs;
    public long windowStartMs;
    public long peakTimeMs;
    public long lastPeakMs;
    public int stepCount;
    public double magnitudeSum;
    public double magnitudeMean;

    public final DebugLog config;

    public FallDetectorState(DebugLog debugLog) {
        this.config = debugLog;
        this.threshold = 5.0; // Default
        this.phase = 1;
        this.stepStartMs = 0L;
        this.lastStepMs = 0L;
        this.windowStartMs = 0L;
        this.peakTimeMs = 0L;
        // Starts 8000 ms before time zero, so a peak at time 0 is already 8 s after the last one.
        this.lastPeakMs = -8000L;
        this.stepCount = 0;
        this.magnitudeSum = 0;
        this.magnitudeMean = 0;
    }

    /**
     * Leaves threshold and lastPeakMs as they are; every other tracking field returns to its
     * initial value.
     */
    public void reset() {
        this.phase = 1;
        this.stepStartMs = 0L;
        this.lastStepMs = 0L;
        this.windowStartMs = 0L;
        this.peakTimeMs = 0L;
        this.stepCount = 0;
        this.magnitudeSum = 0;
        this.magnitudeMean = 0;
    }
}
