/*
 * Measures how long each server tick and each world tick take, and turns those durations into
 * rolling average milliseconds per tick and a derived TPS. Callers pair startServerTick with
 * endServerTick, and startWorldTick with endWorldTick, around the work being timed. Each end call
 * converts the elapsed nanoTime into milliseconds and feeds a RollingTimingTracker: one for the
 * overall tick, plus one per dimension id created on first use. The query methods read those
 * averages back as TimingStats records, listing every world that server.method_3738() returns,
 * whether or not it has samples.
 */
package com.vallatia.tpsreforged;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks approximate overall and per-dimension timing stats.
 */
public final class DimensionTimingTracker {
    /**
     * Window length shared by every tracker here, so each average covers at most the last 100
     * recorded ticks.
     */
    private static final int SAMPLE_SIZE = 100;

    private final RollingTimingTracker overallTracker = new RollingTimingTracker(SAMPLE_SIZE);
    private final Map<String, RollingTimingTracker> dimensionTrackers = new ConcurrentHashMap<>();
    /**
     * Start nanoTime per dimension id for a world tick in progress; an entry exists only between
     * startWorldTick and the matching endWorldTick.
     */
    private final Map<String, Long> dimensionStartTimes = new ConcurrentHashMap<>();
    /**
     * Zero means no server tick is in progress, so an endServerTick without a prior start records
     * nothing.
     */
    private long serverTickStartNano = 0L;

    public void startServerTick() {
        this.serverTickStartNano = System.nanoTime();
    }

    public void endServerTick() {
        long startedAt = this.serverTickStartNano;
        if (startedAt <= 0L) {
            return;
        }

        long elapsedNanos = System.nanoTime() - startedAt;
        this.overallTracker.recordMillis(elapsedNanos / 1_000_000.0D);
        // Clearing the start stops a repeated end call from recording a second, longer sample for
        // the same tick.
        this.serverTickStartNano = 0L;
    }

    public void startWorldTick(class_3218 world) {
        this.dimensionStartTimes.put(getDimensionId(world), System.nanoTime());
    }

    public void endWorldTick(class_3218 world) {
        String dimensionId = getDimensionId(world);
        // Removing the start rather than reading it means each start yields at most one sample,
        // and an end with no start is ignored.
        Long startedAt = this.dimensionStartTimes.remove(dimensionId);
        if (startedAt == null) {
            return;
        }

        long elapsedNanos = System.nanoTime() - startedAt;
        this.dimensionTrackers.computeIfAbsent(dimensionId, ignored -> new RollingTimingTracker(SAMPLE_SIZE))
                .recordMillis(elapsedNanos / 1_000_000.0D);
    }

    public TimingStats getOverallStats() {
        double mspt = this.overallTracker.getAverageMillis();
        return new TimingStats("Overall", mspt, calculateTps(mspt));
    }

    public List<TimingStats> getDimensionStats(MinecraftServer server) {
        List<TimingStats> result = new ArrayList<>();

        for (class_3218 world : server.method_3738()) {
            String dimensionId = getDimensionId(world);
            RollingTimingTracker tracker = this.dimensionTrackers.get(dimensionId);

            // A world with no finished timed tick is reported as idle, at 0 ms and the full 20
            // TPS, so it still appears in the list.
            if (tracker == null || !tracker.hasSamples()) {
                result.add(new TimingStats(dimensionId, 0.0D, 20.0D));
                continue;
            }

            double mspt = tracker.getAverageMillis();
            result.add(new TimingStats(dimensionId, mspt, calculateTps(mspt)));
        }

        result.sort(Comparator.comparing(TimingStats::name));
        return result;
    }

    public TimingStats getDimensionStats(MinecraftServer server, String requestedDimension) {
        if (requestedDimension == null || requestedDimension.isBlank()) {
            return null;
        }

        String normalizedRequest = requestedDimension.trim().toLowerCase();

        for (TimingStats stat : getDimensionStats(server)) {
            String normalizedName = stat.name().toLowerCase();
            if (normalizedName.equals(normalizedRequest)) {
                return stat;
            }
        }

        // Fall back to matching only the path part of the dimension id
        for (TimingStats stat : getDimensionStats(server)) {
            String normalizedName = stat.name().toLowerCase();
            // Takes the text after the first colon, so a request of the_nether finds
            // minecraft:the_nether; the endsWith check also matches requests spanning several
            // trailing segments.
            String path = normalizedName.contains(":") ? normalizedName.substring(normalizedName.indexOf(':') + 1) : normalizedName;

            if (path.equals(normalizedRequest) || normalizedName.endsWith(":" + normalizedRequest)) {
                return stat;
            }
        }

        return null;
    }

    public List<String> getDimensionNames(MinecraftServer server) {
        List<String> names = new ArrayList<>();
        for (TimingStats stat : getDimensionStats(server)) {
            names.add(stat.name());
        }
        return names;
    }

    private static String getDimensionId(class_3218 world) {
        return world.method_27983().method_29177().toString();
    }

    /**
     * TPS is 1000 divided by mspt, capped at 20: 100 ms gives 10, while 40 ms gives 25 and is
     * capped to 20. Zero or negative mspt, as an empty tracker reports, counts as full speed.
     */
    public static double calculateTps(double mspt) {
        if (mspt <= 0.0D) {
            return 20.0D;
        }

        return Math.min(1000.0D / mspt, 20.0D);
    }

    public record TimingStats(String name, double meanTickTimeMillis, double meanTps) {
    }
}
