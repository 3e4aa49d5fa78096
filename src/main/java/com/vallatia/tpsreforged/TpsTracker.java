/*
 * Estimates ticks per second by counting tick() calls over windows of at least one second. It
 * keeps the last 60 window rates in a ring buffer for averaging.
 */
package com.vallatia.tpsreforged;

public final class TpsTracker {
	private static final int MAX_SAMPLES = 60;

	private final double[] samples = new double[MAX_SAMPLES];
	private int sampleIndex = 0;
	private int sampleCount = 0;

	private long secondStartNano = System.nanoTime();
	private int ticksThisSecond = 0;
	private double currentTps = 20.0D;

	public void tick() {
		ticksThisSecond++;

		long now = System.nanoTime();
		long elapsed = now - secondStartNano;

		// A window closes on the first tick at or after one second, and the real elapsed time is
		// used. For example, 21 ticks over 1.05 s gives 20.0.
		if (elapsed >= 1_000_000_000L) {
			double seconds = elapsed / 1_000_000_000.0D;
			double rawTps = ticksThisSecond / seconds;

			// Cap at the normal target of 20 TPS.
			currentTps = Math.min(20.0D, rawTps);

			samples[sampleIndex] = currentTps;
			sampleIndex = (sampleIndex + 1) % MAX_SAMPLES;

			if (sampleCount < MAX_SAMPLES) {
				sampleCount++;
			}

			ticksThisSecond = 0;
			secondStartNano = now;
		}
	}

	public double getCurrentTps() {
		return currentTps;
	}

	/**
	 * Averages the newest min(seconds, sampleCount) samples, walking back from sampleIndex - 1 and
	 * wrapping around. Before the first window closes, it returns currentTps, which starts at
	 * 20.0.
	 */
	public double getAverageTps(int seconds) {
		if (sampleCount == 0) {
			return currentTps;
		}

		int count = Math.min(seconds, sampleCount);
		double total = 0.0D;

		for (int i = 0; i < count; i++) {
			int index = sampleIndex - 1 - i;
			if (index < 0) {
				index += MAX_SAMPLES;
			}

			total += samples[index];
		}

		return total / count;
	}
}
