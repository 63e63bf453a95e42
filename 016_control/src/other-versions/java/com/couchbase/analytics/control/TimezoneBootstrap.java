/*
 * Sets the JVM default timezone from a JSON file named by the tzInfoFile system property, and
 * leaves the existing default in place whenever anything fails. init reads and parses the file
 * into TZInfo, checks it with validateTZInfo, resolves the zone through deriveZone, then calls
 * TimeZone.setDefault and sets user.timezone. Every failure path logs a warning and returns early.
 * A volatile flag makes calls return at once after it is set.
 */
package com.couchbase.analytics.control;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneRules;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TimezoneBootstrap {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static volatile boolean initialized = false;

    public static void init() {
        if (initialized) {
            return;
        }
        // The flag is set before the file is read, so a failed attempt is not retried by later
        // calls.
        initialized = true;

        String path = System.getProperty("tzInfoFile");
        // This is only used in log messages; it names the zone that stays in effect on each early
        // return.
        String defaultTimeZone = TimeZone.getDefault().getID();

        if (path == null || path.isEmpty()) {
            LOGGER.warn("tzInfoFile system property not set; using JVM default: {}", defaultTimeZone);
            return;
        }
        File f = new File(path);
        if (!f.isFile()) {
            LOGGER.warn("tzInfoFile not found ({}); using JVM default: {}", path, defaultTimeZone);
            return;
        }
        byte[] infoRaw;
        TZInfo info;
        try {
            infoRaw = Files.readAllBytes(f.toPath());
            // Any I/O or JSON error, including a malformed file, ends in the catch below. Unknown
            // JSON keys are skipped because of the annotation on TZInfo.
            info = MAPPER.readValue(infoRaw, TZInfo.class);
        } catch (Exception e) {
            LOGGER.warn("Failed to read/parse tz info file; using JVM default: {}", defaultTimeZone, e);
            return;
        }
        if (!validateTZInfo(info)) {
            LOGGER.warn("tz info ({}) validation failed; using JVM default: {}", new String(infoRaw, StandardCharsets.UTF_8), defaultTimeZone);
            return;
        }

        // Validation already required a parseable IANA name, so an empty result here means
        // ZoneId.of rejected the same name on this second call.
        Optional<ZoneId> maybeZoneId = deriveZone(info, defaultTimeZone);
        if (maybeZoneId.isEmpty()) {
            LOGGER.warn("Failed to find/load IANA timezone; using JVM default: {}", defaultTimeZone);
            return;
        }

        ZoneId zoneId = maybeZoneId.get();

        TimeZone javaTz = TimeZone.getTimeZone(zoneId);
        TimeZone.setDefault(javaTz);
        // This keeps the user.timezone property in step with the new default, for code that reads
        // the property instead of TimeZone.getDefault.
        System.setProperty("user.timezone", zoneId.getId());

        LOGGER.info("timezone initialized to {} (source={}, currentOffsetSeconds={}, observesDST={})", zoneId.getId(),
                (info.ianaName != null && !info.ianaName.isEmpty()) ? "iana" : "offset", info.currentOffsetSeconds, info.observesDST);
    }

    private static Optional<ZoneId> deriveZone(TZInfo info, String defaultTimeZone) {
        if (info.ianaName != null && !info.ianaName.isEmpty()) {
            try {
                return Optional.of(ZoneId.of(info.ianaName));
            } catch (Exception e) {
                LOGGER.warn("IANA name invalid ({}); falling back to JVM default: {}", info.ianaName, defaultTimeZone, e);
            }
        }

        return Optional.empty();
    }

    /**
     * The offsets are recomputed from the JVM's own zone rules at the current instant, and the
     * file's values must agree with them. For example, a zone at UTC+1 in winter that still has
     * transitions ahead needs currentOffsetSeconds=3600, standardOffsetSeconds=3600 and
     * observesDST=true.
     */
    public static boolean validateTZInfo(TZInfo info) {
        // STRICT: require IANA name
        if (info.ianaName == null || info.ianaName.isEmpty()) {
            return false;
        }
        try {
            ZoneId zoneId = ZoneId.of(info.ianaName);
            ZonedDateTime now = ZonedDateTime.now(zoneId);
            ZoneRules rules = zoneId.getRules();
            int currentOffset = rules.getOffset(now.toInstant()).getTotalSeconds();
            int standardOffset = rules.getStandardOffset(now.toInstant()).getTotalSeconds();
            // True if DST is in effect now or the zone has a transition still to come. A fixed zone
            // such as UTC has none, so it gives false.
            boolean observesDST = rules.isDaylightSavings(now.toInstant()) || rules.nextTransition(now.toInstant()) != null;

            // STRICT: all three must match
            return info.currentOffsetSeconds == currentOffset &&
                    info.standardOffsetSeconds == standardOffset &&
                    info.observesDST == observesDST;
        } catch (Exception e) {
            // Any exception, such as an unknown zone name, counts as a validation failure rather
            // than propagating.
            return false;
        }
    }

    /**
     * The JSON shape of the file. Only ianaName, currentOffsetSeconds, standardOffsetSeconds and
     * observesDST are checked. Absent numeric and boolean fields stay 0 and false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TZInfo {
        public String ianaName;
        public String localName;
        public String abbreviation;
        public int currentOffsetSeconds;
        public int standardOffsetSeconds;
        public boolean observesDST;
        public int dstOffsetSeconds;
        public long nextTransitionEpoch;
        public int nextOffsetSeconds;
        public String source;
    }
}
