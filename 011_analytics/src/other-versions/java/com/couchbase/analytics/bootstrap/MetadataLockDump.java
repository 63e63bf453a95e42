/*
 * Produces a JSON snapshot of metadata locks by reading the lock manager's private lock map
 * through reflection. init must run first: it fetches the LockDumpUtil helper and captures the
 * map, and if either step fails it logs a warning and leaves the instance null, so dumpActiveLocks
 * then returns empty. Each dump walks every entry in the map and reflects over the lock object's
 * ReentrantReadWriteLock fields, which are cached per class. It asks LockDumpUtil to describe each
 * field and keeps only the fields it returns a result for.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.util.LockDumpUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.metadata.IMetadataLock;
import org.apache.asterix.metadata.lock.MetadataLockManager;
import org.apache.hyracks.util.ReflectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataLockDump {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static MetadataLockDump instance;
    private static LockDumpUtil lockUtil;
    /**
     * This is the lock manager's own map object, fetched by reflection, so each dump sees the
     * entries present at that moment.
     */
    private final ConcurrentMap<IMetadataLock.LockKey, IMetadataLock> mdlocks;
    /**
     * Caches the ReentrantReadWriteLock fields of each concrete lock class, filled the first time
     * a lock of that class is dumped.
     */
    private final ConcurrentMap<Class<? extends IMetadataLock>, List<Field>> lockFields;

    /**
     * Throws if MetadataLockManager has no field named mdlocks; the unchecked cast assumes that
     * field holds this map type.
     */
    private MetadataLockDump(IMetadataLockManager lockManager) throws NoSuchFieldException, IllegalAccessException {
        mdlocks = (ConcurrentMap<IMetadataLock.LockKey, IMetadataLock>) ReflectionUtils
                .getAccessibleField(MetadataLockManager.class, "mdlocks").get(lockManager);
        lockFields = new ConcurrentHashMap<>();
    }

    public static void init(AnalyticsCcApplicationContext appCtx) {
        try {
            // A missing helper is turned into an exception so it takes the same warn-and-return
            // path as a reflection failure.
            lockUtil = LockDumpUtil.getInstance().orElse(null);
            if (lockUtil == null) {
                throw new IllegalStateException("unable to instantiate LockDumpUtil");
            }
            instance = new MetadataLockDump(appCtx.getMetadataLockManager());
        } catch (Exception e) {
            LOGGER.warn("unable to configure access for metadata locks; metadata lock dumps will not be available", e);
            return;
        }
        LOGGER.info("Metadata lock dumps will be included in diagnostics & periodic thread dumps");
    }

    public static Optional<JsonNode> dumpActiveLocks() {
        // Stays empty until init has succeeded, so callers never see a failure from a missing
        // setup.
        return instance == null ? Optional.empty() : Optional.of(instance.dumpMetadataLocks());
    }

    private JsonNode dumpMetadataLocks() {
        ArrayNode result = OBJECT_MAPPER.createArrayNode();
        for (Map.Entry<IMetadataLock.LockKey, IMetadataLock> entry : mdlocks.entrySet()) {
            ArrayNode locks = dumpMetadataLock(entry);
            // An entity whose locks all come back empty is left out, so an empty top-level array
            // means no lock had anything to report.
            if (!locks.isEmpty()) {
                ObjectNode node = result.addObject();
                node.put("entity", entry.getKey().toString());
                node.set("locks", locks);
            }
        }
        return result;
    }

    private ArrayNode dumpMetadataLock(Map.Entry<IMetadataLock.LockKey, IMetadataLock> lockEntry) {
        IMetadataLock lock = lockEntry.getValue();
        // computeIfAbsent on the concurrent map means each lock class's declared fields are
        // scanned once and then reused.
        List<Field> fields = lockFields.computeIfAbsent(lock.getClass(), MetadataLockDump::getLockFields);
        ArrayNode locks = OBJECT_MAPPER.createArrayNode();
        try {
            for (Field f : fields) {
                // Works on private fields because getLockFields made them accessible before
                // caching them.
                Object value = f.get(lock);
                if (value instanceof ReentrantReadWriteLock) {
                    lockUtil.dumpRWLock((ReentrantReadWriteLock) value, true).ifPresentOrElse(l -> {
                        // Tags each entry with the field that produced it, as
                        // DeclaringSimpleClassName.fieldName, because one lock object can hold
                        // several such fields.
                        l.put("lockField", f.getDeclaringClass().getSimpleName() + "." + f.getName());
                        locks.add(l);
                    }, () -> LOGGER.trace("omitting idle lock {}[{}]", lockEntry.getKey(), f.getName()));
                } else {
                    throw new IllegalStateException("nyi: " + value.getClass().getName());
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection and invocation failures are rethrown unchecked, so dumpActiveLocks
            // declares no checked exceptions.
            throw new IllegalStateException(e);
        }
        return locks;
    }

    private static List<Field> getLockFields(Class<? extends IMetadataLock> mdLockClass) {
        List<Field> fields = new ArrayList<>();
        // getDeclaredFields covers only fields declared on this exact class, not inherited ones.
        for (Field f : mdLockClass.getDeclaredFields()) {
            if (ReentrantReadWriteLock.class.isAssignableFrom(f.getType())) {
                // Made accessible here, once per field, so the later reads in dumpMetadataLock
                // succeed on private fields.
                f.setAccessible(true);
                fields.add(f);
            } else {
                LOGGER.debug("ignoring unknown lock field {}", f);
            }
        }
        return fields;
    }
}
