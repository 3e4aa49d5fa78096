/*
 * Loads, repairs and saves the JSON settings kept under the loader's config directory, and answers
 * the lookups that read them. load() creates the directory, copies the bundled comment files, and
 * fills in a missing config file from a legacy path, a bundled resource or generated defaults. It
 * then parses the file with Gson, runs sanitize() to replace null sections and clamp values, and
 * writes the result back. The returned instance serves the rest of the program. Dimension naming,
 * hiding, ordering and query matching all compare ids through normalizeDimensionLookup, and the
 * colour, threshold and permission checks read the nested sections.
 */
package com.vallatia.tpsreforged;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2168;

public final class TpsReforgedConfig {
	/**
	 * Pretty printing writes the saved file with indentation and one field per line.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * CONFIG_PATH is the live file. The two legacy paths are read only by copyDefaultConfigFile,
	 * and only when CONFIG_PATH is absent.
	 */
	private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("TPS Reforged");
	private static final Path CONFIG_PATH = CONFIG_DIR.resolve("tpsreforged.json");
	private static final Path LEGACY_CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("tpsreforged.json");
	private static final Path LEGACY_CONFIG_DIR_PATH = FabricLoader.getInstance().getConfigDir().resolve("tpsreforged").resolve("tpsreforged.json");

	/**
	 * Gson fills these public fields by name. Keys missing from the file keep the initial values
	 * shown here, because the class has an implicit no-argument constructor.
	 */
	public String prefix = "[TPS Reforged] ";
	public Colors colors = new Colors();
	public Thresholds thresholds = new Thresholds();
	public Actionbar actionbar = new Actionbar();
	public Display display = new Display();
	public Dimensions dimensions = new Dimensions();
	public Permissions permissions = new Permissions();
	public Alerts alerts = new Alerts();
	public Logs logs = new Logs();
	public DiscordWebhook discordWebhook = new DiscordWebhook();
	/**
	 * Keyed by raw dimension id. The iteration order of this map is the second-pass ranking used
	 * by dimensionSortIndex.
	 */
	public Map<String, String> dimensionDisplayNames = createDefaultDimensionDisplayNames();

	/**
	 * Never throws: a failed save keeps the loaded config, and any other failure falls back to
	 * sanitized defaults, which are then not saved, so a broken file on disk is left untouched for
	 * the user to repair.
	 */
	public static TpsReforgedConfig load() {
		try {
			// The directory must exist first, because both the comment files and the config file
			// are written into it.
			Files.createDirectories(CONFIG_DIR);
			// Runs on every load with REPLACE_EXISTING, so the comment files on disk are
			// overwritten with the bundled copies each time.
			copyBundledSupportFiles();

			// A config file that already exists is never replaced by a default.
			if (!Files.exists(CONFIG_PATH)) {
				copyDefaultConfigFile();
			}

			try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
				TpsReforgedConfig config = GSON.fromJson(reader, TpsReforgedConfig.class);
				// Gson returns null for an empty file, so an empty config becomes all defaults
				// rather than an error.
				if (config == null) {
					config = new TpsReforgedConfig();
				}

				// Sanitizing before saving writes every section back with repaired values,
				// including default dimension names that were absent from the file.
				config.sanitize();
				try {
					config.save();
				} catch (IOException exception) {
					TpsReforged.LOGGER.warn("[TPS Reforged] Failed to save config.", exception);
				}
				return config;
			}
		} catch (Exception exception) {
			TpsReforged.LOGGER.warn("[TPS Reforged] Failed to load config, using defaults.", exception);
			TpsReforgedConfig config = new TpsReforgedConfig();
			config.sanitize();
			return config;
		}
	}

	private static void copyDefaultConfigFile() throws IOException {
		Files.createDirectories(CONFIG_DIR);

		// Migration support: if an older config already exists, keep it.
		if (Files.exists(LEGACY_CONFIG_DIR_PATH)) {
			Files.copy(LEGACY_CONFIG_DIR_PATH, CONFIG_PATH);
			return;
		}

		if (Files.exists(LEGACY_CONFIG_PATH)) {
			Files.copy(LEGACY_CONFIG_PATH, CONFIG_PATH);
			return;
		}

		// The three resource names are tried in order, and the first one found wins.
		try (InputStream inputStream = openBundledResource(
				"default_configs/TPS Reforged/tpsreforged.json",
				"default_configs/tpsreforged/tpsreforged.json",
				"default_configs/tpsreforged.json")) {
			// With no bundled default, a fresh sanitized instance is serialized, so the file still
			// gets created.
			if (inputStream == null) {
				TpsReforgedConfig config = new TpsReforgedConfig();
				config.sanitize();
				config.save();
				return;
			}

			Files.copy(inputStream, CONFIG_PATH);
		}
	}

	private static void copyBundledSupportFiles() throws IOException {
		copyBundledSupportFile(
				"default_configs/TPS Reforged/CONFIG_COMMENTS_FR.txt",
				"default_configs/tpsreforged/CONFIG_COMMENTS_FR.txt",
				"CONFIG_COMMENTS_FR.txt",
				CONFIG_DIR.resolve("CONFIG_COMMENTS_FR.txt"));
		copyBundledSupportFile(
				"default_configs/TPS Reforged/CONFIG_COMMENTS_EN.txt",
				"default_configs/tpsreforged/CONFIG_COMMENTS_EN.txt",
				"CONFIG_COMMENTS_EN.txt",
				CONFIG_DIR.resolve("CONFIG_COMMENTS_EN.txt"));
	}

	/**
	 * When none of the three resources exists, the method returns without creating anything.
	 */
	private static void copyBundledSupportFile(String preferredResourcePath, String fallbackResourcePath, String legacyResourcePath, Path targetPath) throws IOException {
		try (InputStream inputStream = openBundledResource(preferredResourcePath, fallbackResourcePath, legacyResourcePath)) {
			if (inputStream == null) {
				return;
			}

			// targetPath is always resolved inside CONFIG_DIR, so getParent is non-null here.
			Files.createDirectories(targetPath.getParent());
			Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Null and blank names are skipped. The first stream found is returned open, and the caller
	 * must close it. Returns null when nothing matches.
	 */
	private static InputStream openBundledResource(String... resourcePaths) {
		ClassLoader classLoader = TpsReforgedConfig.class.getClassLoader();
		for (String resourcePath : resourcePaths) {
			if (resourcePath == null || resourcePath.isBlank()) {
				continue;
			}

			InputStream inputStream = classLoader.getResourceAsStream(resourcePath);
			if (inputStream != null) {
				return inputStream;
			}
		}

		return null;
	}
	/**
	 * Overwrites CONFIG_PATH with this whole object, nested sections included. newBufferedWriter
	 * truncates an existing file by default.
	 */
	public void save() throws IOException {
		Files.createDirectories(CONFIG_DIR);

		try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
			GSON.toJson(this, writer);
		}
	}

	/**
	 * Each nested section is replaced with a fresh instance before its own sanitize is called, so
	 * those calls never see null. Colors and Thresholds have no sanitize step, and a bad colour
	 * name falls back only when parseColor reads it.
	 */
	private void sanitize() {
		if (prefix == null) {
			prefix = "[TPS Reforged] ";
		}

		if (colors == null) {
			colors = new Colors();
		}

		if (thresholds == null) {
			thresholds = new Thresholds();
		}

		if (actionbar == null) {
			actionbar = new Actionbar();
		}

		actionbar.sanitize();

		if (display == null) {
			display = new Display();
		}

		display.sanitize();

		if (dimensions == null) {
			dimensions = new Dimensions();
		}

		dimensions.sanitize();

		if (permissions == null) {
			permissions = new Permissions();
		}

		permissions.sanitize();

		if (alerts == null) {
			alerts = new Alerts();
		}

		alerts.sanitize();

		if (logs == null) {
			logs = new Logs();
		}

		logs.sanitize();

		if (discordWebhook == null) {
			discordWebhook = new DiscordWebhook();
		}

		discordWebhook.sanitize();

		if (dimensionDisplayNames == null) {
			dimensionDisplayNames = createDefaultDimensionDisplayNames();
		} else {
			// putIfAbsent keeps user-edited names and restores deleted default keys. For example,
			// a file holding only overworld mapped to "Surface" keeps "Surface" and regains the
			// other five defaults.
			Map<String, String> defaults = createDefaultDimensionDisplayNames();
			for (Map.Entry<String, String> entry : defaults.entrySet()) {
				dimensionDisplayNames.putIfAbsent(entry.getKey(), entry.getValue());
			}
		}

		// Every named dimension gets a place in the display order.
		for (String dimensionId : dimensionDisplayNames.keySet()) {
			// The comparison is on normalized ids, so "Minecraft:Overworld" already in the order
			// counts as present. Missing names are appended at the end.
			if (!dimensions.dimensionOrderContains(dimensionId)) {
				dimensions.dimensionOrder.add(dimensionId);
			}
		}
	}

	/**
	 * Returns true exactly when dimensionDisplayNames or dimensionOrder changed, so the caller can
	 * tell whether anything was added. It does nothing when auto-add is off or the id is blank.
	 */
	public boolean registerMissingDimension(String rawDimensionId) {
		if (!dimensions.autoAddUnknownDimensionsToConfig || rawDimensionId == null || rawDimensionId.isBlank()) {
			return false;
		}

		String normalizedRaw = normalizeDimensionLookup(rawDimensionId);
		// Matching on normalized keys stops "Minecraft:The_End" from adding a duplicate of
		// "minecraft:the_end". When a match is found, only the order list may change.
		for (String existingKey : dimensionDisplayNames.keySet()) {
			if (normalizeDimensionLookup(existingKey).equals(normalizedRaw)) {
				if (!dimensions.dimensionOrderContains(rawDimensionId)) {
					dimensions.dimensionOrder.add(rawDimensionId);
					return true;
				}
				return false;
			}
		}

		// An unseen id such as "example:sky_islands" gets the generated name "Sky Islands" and is
		// appended to the order.
		dimensionDisplayNames.put(rawDimensionId, fallbackDimensionName(rawDimensionId));
		if (!dimensions.dimensionOrderContains(rawDimensionId)) {
			dimensions.dimensionOrder.add(rawDimensionId);
		}

		return true;
	}

	/**
	 * The lookup tries an exact key, then a normalized scan, then a generated name. A blank stored
	 * value is treated as missing.
	 */
	public String dimensionDisplayName(String rawDimensionId) {
		if (rawDimensionId == null || rawDimensionId.isBlank()) {
			return "Unknown";
		}

		String direct = dimensionDisplayNames.get(rawDimensionId);
		if (direct != null && !direct.isBlank()) {
			return direct;
		}

		String normalizedRaw = normalizeDimensionLookup(rawDimensionId);
		for (Map.Entry<String, String> entry : dimensionDisplayNames.entrySet()) {
			if (normalizeDimensionLookup(entry.getKey()).equals(normalizedRaw)) {
				String value = entry.getValue();
				return value == null || value.isBlank() ? fallbackDimensionName(rawDimensionId) : value;
			}
		}

		return fallbackDimensionName(rawDimensionId);
	}

	/**
	 * A hidden entry may name either the id or its display name. For example, "end" hides
	 * "minecraft:the_end", because its display name "End" normalizes to "end".
	 */
	public boolean isDimensionHidden(String rawDimensionId) {
		if (rawDimensionId == null || rawDimensionId.isBlank()) {
			return false;
		}

		String normalizedRaw = normalizeDimensionLookup(rawDimensionId);
		String normalizedDisplay = normalizeDimensionLookup(dimensionDisplayName(rawDimensionId));

		for (String hidden : dimensions.hiddenDimensions) {
			if (hidden == null || hidden.isBlank()) {
				continue;
			}

			String normalizedHidden = normalizeDimensionLookup(hidden);
			if (normalizedHidden.equals(normalizedRaw) || normalizedHidden.equals(normalizedDisplay)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A query matches on the full id, on the part after the first colon, as a ":"-suffix of the
	 * id, or on the display name. For example, "The Nether" normalizes to "the_nether" and matches
	 * the path of "minecraft:the_nether", while "nether" matches its display name "Nether".
	 */
	public boolean matchesDimensionQuery(String rawDimensionId, String query) {
		if (rawDimensionId == null || query == null || query.isBlank()) {
			return false;
		}

		String normalizedQuery = normalizeDimensionLookup(query);
		String normalizedRaw = normalizeDimensionLookup(rawDimensionId);
		String rawPath = normalizedRaw.contains(":") ? normalizedRaw.substring(normalizedRaw.indexOf(':') + 1) : normalizedRaw;
		String displayName = normalizeDimensionLookup(dimensionDisplayName(rawDimensionId));

		return normalizedRaw.equals(normalizedQuery)
				|| rawPath.equals(normalizedQuery)
				|| normalizedRaw.endsWith(":" + normalizedQuery)
				|| displayName.equals(normalizedQuery);
	}

	/**
	 * The rank is the position in dimensionOrder if found there. Otherwise it is the position in
	 * the display-name map, counted again from zero. Otherwise it is Integer.MAX_VALUE, which
	 * sorts after everything else. A null id is treated as "" with the display name "Unknown".
	 */
	public int dimensionSortIndex(String rawDimensionId) {
		String normalizedRaw = normalizeDimensionLookup(rawDimensionId == null ? "" : rawDimensionId);
		String normalizedDisplay = normalizeDimensionLookup(dimensionDisplayName(rawDimensionId));

		int index = 0;
		for (String orderedDimension : dimensions.dimensionOrder) {
			String normalizedOrdered = normalizeDimensionLookup(orderedDimension == null ? "" : orderedDimension);
			if (normalizedOrdered.equals(normalizedRaw) || normalizedOrdered.equals(normalizedDisplay)) {
				return index;
			}
			index++;
		}

		index = 0;
		for (Map.Entry<String, String> entry : dimensionDisplayNames.entrySet()) {
			String normalizedKey = normalizeDimensionLookup(entry.getKey());
			String normalizedValue = normalizeDimensionLookup(entry.getValue() == null ? "" : entry.getValue());
			if (normalizedKey.equals(normalizedRaw) || normalizedValue.equals(normalizedDisplay)) {
				return index;
			}
			index++;
		}

		return Integer.MAX_VALUE;
	}

	/**
	 * The level passed here was clamped to 0–4 by Permissions.sanitize.
	 */
	public boolean canView(class_2168 source) {
		return source.method_9259(permissions.viewPermissionLevel);
	}

	public boolean canToggle(class_2168 source) {
		return source.method_9259(permissions.togglePermissionLevel);
	}

	public boolean canReload(class_2168 source) {
		return source.method_9259(permissions.reloadPermissionLevel);
	}


	/**
	 * Absolute paths are made relative by dropping a drive letter and leading slashes, and anything
	 * containing ".." reverts to the default log path, so the result stays under the config dir.
	 */
	public static Path resolveConfigPath(String relativePath) {
		// Example: "C:\logs\tps.log" becomes "C:/logs/tps.log", then "/logs/tps.log", then
		// "logs/tps.log" after the slashes are stripped. A null or blank input uses the default
		// log path.
		String safePath = relativePath == null || relativePath.isBlank() ? "TPS Reforged/performance-alerts.log" : relativePath.replace('\\', '/').replaceFirst("^[A-Za-z]:", "");
		while (safePath.startsWith("/")) {
			safePath = safePath.substring(1);
		}

		if (safePath.contains("..")) {
			safePath = "TPS Reforged/performance-alerts.log";
		}

		// normalize() removes redundant "." segments from the joined path.
		return FabricLoader.getInstance().getConfigDir().resolve(safePath).normalize();
	}

	/**
	 * Throws on null, so callers check for null first. For example, "The End" becomes "the_end"
	 * and "minecraft:the-end" becomes "minecraft:the_end".
	 */
	public static String normalizeDimensionLookup(String value) {
		return value.trim()
				.toLowerCase(Locale.ROOT)
				.replace(' ', '_')
				.replace('-', '_');
	}

	/**
	 * The three vanilla paths get fixed names. Any other path is split on "_" or "-" and
	 * title-cased. For example, "example:sky-islands" becomes "Sky Islands". A path with no
	 * letters, such as "mod:___", returns the raw id unchanged.
	 */
	private static String fallbackDimensionName(String rawDimensionId) {
		String path = rawDimensionId.contains(":") ? rawDimensionId.substring(rawDimensionId.indexOf(':') + 1) : rawDimensionId;
		if (path.equals("the_nether")) {
			return "Nether";
		}

		if (path.equals("the_end")) {
			return "End";
		}

		if (path.equals("overworld")) {
			return "Overworld";
		}

		String[] parts = path.replace('-', '_').split("_");
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part.isBlank()) {
				continue;
			}
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
			if (part.length() > 1) {
				builder.append(part.substring(1).toLowerCase(Locale.ROOT));
			}
		}

		return builder.isEmpty() ? rawDimensionId : builder.toString();
	}

	/**
	 * These defaults also seed dimensionOrder through createDefaultDimensionOrder, so both start
	 * in the same sequence.
	 */
	private static Map<String, String> createDefaultDimensionDisplayNames() {
		Map<String, String> names = new LinkedHashMap<>();
		names.put("arkensia:island", "Island");
		names.put("arkensia:safari", "Safari");
		names.put("arkensia:starlight", "Starlight");
		names.put("minecraft:overworld", "Overworld");
		names.put("minecraft:the_end", "End");
		names.put("minecraft:the_nether", "Nether");
		return names;
	}

	private static List<String> createDefaultDimensionOrder() {
		return new ArrayList<>(createDefaultDimensionDisplayNames().keySet());
	}

	/**
	 * The colour string is parsed on each call. An unknown or rejected name returns the constant
	 * given as fallback.
	 */
	public class_124 prefixColor() {
		return parseColor(colors.prefix, class_124.field_1065);
	}

	public class_124 labelColor() {
		return parseColor(colors.label, class_124.field_1080);
	}

	public class_124 separatorColor() {
		return parseColor(colors.separator, class_124.field_1063);
	}

	public class_124 dimensionColor() {
		return parseColor(colors.dimension, class_124.field_1075);
	}

	public class_124 goodColor() {
		return parseColor(colors.good, class_124.field_1060);
	}

	public class_124 mediumColor() {
		return parseColor(colors.medium, class_124.field_1054);
	}

	public class_124 badColor() {
		return parseColor(colors.bad, class_124.field_1061);
	}

	/**
	 * Higher is better, and the bounds are inclusive. With the defaults 19 and 16, a TPS of 19.0
	 * is good, 17.5 is medium and 15.9 is bad.
	 */
	public class_124 tpsColor(double tps) {
		if (tps >= thresholds.goodTps) {
			return goodColor();
		}

		if (tps >= thresholds.mediumTps) {
			return mediumColor();
		}

		return badColor();
	}

	/**
	 * Lower is better, and the bounds are inclusive. With the defaults 40 and 50, an MSPT of 40 is
	 * good, 45 is medium and 50.1 is bad.
	 */
	public class_124 msptColor(double mspt) {
		if (mspt <= thresholds.goodMspt) {
			return goodColor();
		}

		if (mspt <= thresholds.mediumMspt) {
			return mediumColor();
		}

		return badColor();
	}

	private static class_124 parseColor(String rawColor, class_124 fallback) {
		if (rawColor == null || rawColor.isBlank()) {
			return fallback;
		}

		// Example: "dark grey" becomes "DARK_GREY", which is rewritten to "DARK_GRAY" before the
		// enum name lookup.
		String normalized = rawColor.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
		if (normalized.equals("GREY")) {
			normalized = "GRAY";
		}

		if (normalized.equals("DARK_GREY")) {
			normalized = "DARK_GRAY";
		}

		try {
			class_124 formatting = class_124.valueOf(normalized);
			// A constant that exists but fails method_543 also yields the fallback.
			return formatting.method_543() ? formatting : fallback;
		} catch (IllegalArgumentException ignored) {
			return fallback;
		}
	}

	/**
	 * Out-of-range levels are pinned to the nearest end, so -1 becomes 0 and 9 becomes 4.
	 */
	private static int clampPermissionLevel(int level) {
		if (level < 0) {
			return 0;
		}

		if (level > 4) {
			return 4;
		}

		return level;
	}

	/**
	 * Pins the value into [min, max]. With a minimum of 5, an interval of 1 becomes 5. With a
	 * maximum of 86400, a cooldown of 99999 becomes 86400.
	 */
	private static int clampSeconds(int value, int min, int max) {
		if (value < min) {
			return min;
		}

		return Math.min(value, max);
	}

	private static int clampPositive(int value, int min, int max) {
		if (value < min) {
			return min;
		}

		return Math.min(value, max);
	}

	/**
	 * NaN, infinities, zero and negative values are all replaced by the fallback.
	 */
	private static double positiveOrDefault(double value, double fallback) {
		if (!Double.isFinite(value) || value <= 0.0D) {
			return fallback;
		}

		return value;
	}

	/**
	 * parseColor reads these names, case- and separator-insensitively, only when a colour is
	 * requested.
	 */
	public static final class Colors {
		public String prefix = "gold";
		public String label = "gray";
		public String separator = "dark_gray";
		public String dimension = "aqua";
		public String good = "green";
		public String medium = "yellow";
		public String bad = "red";
	}

	/**
	 * tpsColor and msptColor use these as inclusive bounds. They are not sanitized.
	 */
	public static final class Thresholds {
		public double goodTps = 19.0D;
		public double mediumTps = 16.0D;
		public double goodMspt = 40.0D;
		public double mediumMspt = 50.0D;
	}

	/**
	 * sanitize restores the default format when it is null or blank.
	 */
	public static final class Actionbar {
		public boolean showMspt = true;
		public String format = "TPS: {tps} | 5s: {avg5s} | MSPT: {mspt}";

		private void sanitize() {
			if (format == null || format.isBlank()) {
				format = "TPS: {tps} | 5s: {avg5s} | MSPT: {mspt}";
			}
		}
	}

	public static final class Display {
		public boolean showCommandTitle = true;
		public String lineFormat = "{dimension} : Mean tick time: {mspt} ms. Mean TPS: {tps}";

		private void sanitize() {
			if (lineFormat == null || lineFormat.isBlank()) {
				lineFormat = "{dimension} : Mean tick time: {mspt} ms. Mean TPS: {tps}";
			}
		}
	}

	public static final class Dimensions {
		public boolean autoAddUnknownDimensionsToConfig = true;
		public List<String> dimensionOrder = TpsReforgedConfig.createDefaultDimensionOrder();
		/**
		 * Entries may be raw ids or display names, and both are compared after normalization.
		 */
		public List<String> hiddenDimensions = new ArrayList<>();

		private void sanitize() {
			if (dimensionOrder == null) {
				dimensionOrder = TpsReforgedConfig.createDefaultDimensionOrder();
			}

			if (hiddenDimensions == null) {
				hiddenDimensions = new ArrayList<>();
			}
		}

		/**
		 * Null entries in the order list are skipped, and the comparison is on normalized ids.
		 */
		private boolean dimensionOrderContains(String rawDimensionId) {
			if (rawDimensionId == null || rawDimensionId.isBlank()) {
				return false;
			}

			String normalizedRaw = TpsReforgedConfig.normalizeDimensionLookup(rawDimensionId);
			for (String orderedDimension : dimensionOrder) {
				if (orderedDimension != null && TpsReforgedConfig.normalizeDimensionLookup(orderedDimension).equals(normalizedRaw)) {
					return true;
				}
			}

			return false;
		}
	}

	public static final class Permissions {
		public int viewPermissionLevel = 0;
		public int togglePermissionLevel = 0;
		public int reloadPermissionLevel = 2;

		private void sanitize() {
			viewPermissionLevel = clampPermissionLevel(viewPermissionLevel);
			togglePermissionLevel = clampPermissionLevel(togglePermissionLevel);
			reloadPermissionLevel = clampPermissionLevel(reloadPermissionLevel);
		}
	}

	public static final class Alerts {
		public boolean enabled = true;
		public int checkIntervalSeconds = 10;
		public int cooldownSeconds = 300;
		public int triggerAfterConsecutiveBadChecks = 3;
		public int recoveryAfterConsecutiveGoodChecks = 2;
		public boolean sendRecoveryAlerts = true;
		public boolean includeDimensions = true;
		public int maxDimensionsInAlert = 6;

		public double overallWarningTpsBelow = 18.0D;
		public double overallCriticalTpsBelow = 14.0D;
		public double overallWarningMsptAbove = 50.0D;
		public double overallCriticalMsptAbove = 75.0D;

		public double dimensionWarningTpsBelow = 18.0D;
		public double dimensionCriticalTpsBelow = 14.0D;
		public double dimensionWarningMsptAbove = 50.0D;
		public double dimensionCriticalMsptAbove = 75.0D;

		private void sanitize() {
			checkIntervalSeconds = clampSeconds(checkIntervalSeconds, 5, 3600);
			cooldownSeconds = clampSeconds(cooldownSeconds, 30, 86400);
			triggerAfterConsecutiveBadChecks = clampPositive(triggerAfterConsecutiveBadChecks, 1, 20);
			recoveryAfterConsecutiveGoodChecks = clampPositive(recoveryAfterConsecutiveGoodChecks, 1, 20);
			maxDimensionsInAlert = clampPositive(maxDimensionsInAlert, 1, 50);

			overallWarningTpsBelow = positiveOrDefault(overallWarningTpsBelow, 18.0D);
			overallCriticalTpsBelow = positiveOrDefault(overallCriticalTpsBelow, 14.0D);
			overallWarningMsptAbove = positiveOrDefault(overallWarningMsptAbove, 50.0D);
			overallCriticalMsptAbove = positiveOrDefault(overallCriticalMsptAbove, 75.0D);

			dimensionWarningTpsBelow = positiveOrDefault(dimensionWarningTpsBelow, 18.0D);
			dimensionCriticalTpsBelow = positiveOrDefault(dimensionCriticalTpsBelow, 14.0D);
			dimensionWarningMsptAbove = positiveOrDefault(dimensionWarningMsptAbove, 50.0D);
			dimensionCriticalMsptAbove = positiveOrDefault(dimensionCriticalMsptAbove, 75.0D);

			// The critical TPS bound must sit below the warning bound. With warning 18 and
			// critical 20, critical becomes 14. With warning 3, it becomes max(1, -1), which is 1.
			if (overallCriticalTpsBelow >= overallWarningTpsBelow) {
				overallCriticalTpsBelow = Math.max(1.0D, overallWarningTpsBelow - 4.0D);
			}

			if (dimensionCriticalTpsBelow >= dimensionWarningTpsBelow) {
				dimensionCriticalTpsBelow = Math.max(1.0D, dimensionWarningTpsBelow - 4.0D);
			}

			// The critical MSPT bound must sit above the warning bound. With warning 60 and
			// critical 50, critical becomes 85.
			if (overallCriticalMsptAbove <= overallWarningMsptAbove) {
				overallCriticalMsptAbove = overallWarningMsptAbove + 25.0D;
			}

			if (dimensionCriticalMsptAbove <= dimensionWarningMsptAbove) {
				dimensionCriticalMsptAbove = dimensionWarningMsptAbove + 25.0D;
			}
		}
	}

	public static final class Logs {
		public boolean enabled = true;
		public boolean console = true;
		public boolean file = true;
		public String filePath = "TPS Reforged/performance-alerts.log";

		private void sanitize() {
			// resolveConfigPath repeats the ".." check and also strips drive letters and leading
			// slashes when this path is used.
			if (filePath == null || filePath.isBlank() || filePath.contains("..")) {
				filePath = "TPS Reforged/performance-alerts.log";
			}
		}
	}

	public static final class DiscordWebhook {
		public boolean enabled = false;
		public String url = "";
		public String username = "TPS Reforged";
		public boolean useEmbeds = true;
		public boolean pingEveryone = false;
		public String extraContent = "";

		/**
		 * Null strings become empty, and a blank username reverts to the default, so later reads
		 * get non-null values.
		 */
		private void sanitize() {
			if (url == null) {
				url = "";
			}

			if (username == null || username.isBlank()) {
				username = "TPS Reforged";
			}

			if (extraContent == null) {
				extraContent = "";
			}
		}
	}
}
