/*
 * Keeps the latest millisecond samples in a fixed-size circular buffer and averages them; once the
 * buffer is full, recordMillis overwrites the oldest slot.
 */
package com.vallatia.tpsreforged;

/**
 * Small rolling timing tracker.
 *
 * Keeps a fixed-size window of millisecond samples and reports their average.
 */
public final class RollingTimingTracker {
    private final double[] samples;
    private int sampleIndex = 0;
    private int sampleCount = 0;

    public RollingTimingTracker(int maxSamples) {
        this.samples = new double[Math.max(1, maxSamples)];
    }

    public void recordMillis(double millis) {
        // NaN, infinite and negative durations are dropped and never reach the average.
        if (!Double.isFinite(millis) || millis < 0.0D) {
            return;
        }

        this.samples[this.sampleIndex] = millis;
        this.sampleIndex = (this.sampleIndex + 1) % this.samples.length;
        if (this.sampleCount < this.samples.length) {
            this.sampleCount++;
        }
    }

    public double getAverageMillis() {
        if (this.sampleCount == 0) {
            return 0.0D;
        }

        double total = 0.0D;
        // Slots 0 to sampleCount-1 are exactly the filled ones. With 3 slots, recording 10, 20, 30
        // and 40 leaves 40, 20, 30 and an average of 30.
        for (int i = 0; i < this.sampleCount; i++) {
            total += this.samples[i];
        }
        return total / this.sampleCount;
    }

    public boolean hasSamples() {
        return this.sampleCount > 0;
    }
}
