package com.couchbase.analytics.control;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneRules;
import java.util.ArrayDeque;
import java.util.Optional;
import java.util.Queue;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Bootstraps JVM default timezone from `tzInfoFile` (a JSON file) if present.
 *
 * <p>Requirements:
 * <ul>
 *   <li>LoggingBootstrap: this code simply defers the logging of messages until after logging has been
 *       initialized</li>
 *   <li><emph>ANY CALLS TO {@link TimeZone#getDefault()} or any API using it must
 *       happen AFTER THIS CLASS HAS BEEN LOADED!</emph></li>
 * </ul>
 */
public final class TimezoneBootstrap {

    // --- Constants ---
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // --- Fields ---
    private static volatile boolean earlyInitialized;
    private static volatile boolean initialized;
    /**
     * Holds the messages that preLoggingInit produces before any logger exists. postLoggingInit
     * drains it in insertion order.
     */
    private static final Queue<DeferredLogMessage> deferredMessages = new ArrayDeque<>();

    // --- Types ---
    private record DeferredLogMessage(Level level, String message, Object[] args, Throwable exception) {
        void emit(final Logger logger) {
            // The throwable goes into the message, so it is logged with its stack trace.
            logger.log(level, new ParameterizedMessage(message, args, exception));
        }
    }

    /**
     * Matches the producer's schema.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TZInfo {
        /**
         * Unknown JSON properties are ignored. Of these fields, this class only reads ianaName,
         * currentOffsetSeconds, standardOffsetSeconds and observesDST.
         */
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

    // --- Initialization ---

    /**
     * Entry point from bootstrap class loading.
     */
    public static void preLoggingInit() {
        // This guard makes repeated calls no-ops. postLoggingInit relies on it when it calls this
        // method again.
        if (earlyInitialized) {
            return;
        }
        earlyInitialized = true;

        final String path = System.getProperty("tzInfoFile");
        // The default is captured before any change, so every fallback message names the zone that
        // actually stays in effect.
        final String defaultTimeZone = TimeZone.getDefault().getID();
        if (path == null || path.isEmpty()) {
            // Each early return leaves the JVM default untouched and only queues a warning.
            defer(Level.WARN,
                    "tzInfoFile system property not set; using JVM default: {}",
                    new Object[] { defaultTimeZone }, null);
            return;
        }

        final File f = new File(path);
        if (!f.isFile()) {
            defer(Level.WARN,
                    "tzInfoFile not found ({}); using JVM default: {}",
                    new Object[] { path, defaultTimeZone }, null);
            return;
        }

        final byte[] infoRaw;
        final TZInfo info;
        try {
            infoRaw = Files.readAllBytes(f.toPath());
            info = MAPPER.readValue(infoRaw, TZInfo.class);
        } catch (Exception e) {
            defer(Level.WARN,
                    "Failed to read/parse tz info file; using JVM default: {}",
                    new Object[] { defaultTimeZone }, e);
            return;
        }

        // A record passes only if its ianaName loads and its offsets and DST flag match the JVM's
        // rules right now. A stale or different tz database therefore keeps the JVM default.
        if (!validateTZInfo(info)) {
            defer(Level.WARN,
                    "tz info ({}) validation failed; using JVM default: {}",
                    new Object[] { new String(infoRaw, StandardCharsets.UTF_8), defaultTimeZone}, null);
            return;
        }

        // Derive ZoneId (guaranteed IANA by validation)
        final Optional<ZoneId> maybeZoneId = deriveZoneEarly(info, defaultTimeZone);
        if (maybeZoneId.isEmpty()) {
            defer(Level.WARN, "Failed to find/load IANA timezone; using JVM default: {}",
                    new Object[] { defaultTimeZone }, null);
            return;
        }

        final ZoneId zoneId = maybeZoneId.get();
        final TimeZone javaTz = TimeZone.getTimeZone(zoneId);
        java.util.TimeZone.setDefault(javaTz);
        // This keeps the user.timezone property in line with TimeZone.getDefault() for code that
        // reads the property.
        System.setProperty("user.timezone", zoneId.getId()); // keep prop in sync
        defer(Level.INFO, "timezone initialized to {} (source={}, currentOffsetSeconds={}, observesDST={})",
                new Object[] { zoneId.getId(),
                        (info.ianaName != null && !info.ianaName.isEmpty()) ? "iana" : "offset",
                        info.currentOffsetSeconds, info.observesDST },
                null
        );
    }

    /**
     * Actually emits any deferred messages. Should be called after {@link LoggingBootstrap#init()} has been invoked.
     */
    public static void postLoggingInit() {
        if (initialized) {
            return;
        }

        initialized = true;
        // If this is the first call, early initialization runs now. Its queued messages are then
        // emitted in the same call.
        preLoggingInit(); // ensure early initialization has happened

        final Logger logger = LogManager.getLogger(TimezoneBootstrap.class);
        deferredMessages.forEach(msg -> msg.emit(logger));
        deferredMessages.clear();
    }

    /** Deferred a log message until {@link #postLoggingInit} is called. */
    private static void defer(final Level level, final String message, final Object[] args, final Throwable exception) {
        deferredMessages.add(new DeferredLogMessage(level, message, args, exception));
    }

    /**
     * Try to derive a {@link ZoneId} from analytics TZ info.
     */
    private static Optional<ZoneId> deriveZoneEarly(TZInfo info, String defaultTimeZone) {
        if (info.ianaName != null && !info.ianaName.isEmpty()) {
            try {
                return Optional.of(ZoneId.of(info.ianaName));
            } catch (Exception e) {
                defer(Level.WARN,
                        "IANA name invalid ({}); falling back to JVM default: {}",
                        new Object[] { info.ianaName, defaultTimeZone }, e);
            }
        }

        // Only IANA names are accepted. A record without one yields empty.
        return Optional.empty();
    }

    /**
     * Validate that the provided `ianaName` (if present) can be loaded by the JVM,
     * has the same current offset, and DST behavior.
     *
     * <p>CONSIDER: compare next transition info as well. This would be extra work and may not be worth the risk
     * of a close enough DB being used.
     */
    public static boolean validateTZInfo(TZInfo info) {
        if (info.ianaName == null || info.ianaName.isEmpty()) {
            // Must be IANA
            return false;
        }

        try {
            final ZoneId zoneId = ZoneId.of(info.ianaName);
            final ZonedDateTime now = ZonedDateTime.now(zoneId);
            final ZoneRules rules = zoneId.getRules();

            final int currentOffset = rules.getOffset(now.toInstant()).getTotalSeconds();
            final int standardOffset = rules.getStandardOffset(now.toInstant()).getTotalSeconds();
            // TimeZone APIs are robust against DBs (tzdata) that lack DST rules (returns false always)
            // but other languages (like Go) may not be and return a DB missing those rules
            final boolean observesDST = rules.isDaylightSavings(now.toInstant()) || !rules.getTransitionRules().isEmpty();
            // For example, Europe/Berlin in summer gives a current offset of 7200 and a standard
            // offset of 3600. In winter both are 3600.
            return (info.currentOffsetSeconds == currentOffset)
                    && (info.standardOffsetSeconds == standardOffset)
                    && (info.observesDST == observesDST);
        } catch (Exception e) {
            // An unknown or malformed zone ID fails validation instead of throwing out of static
            // initialization.
            return false;
        }
    }
}
