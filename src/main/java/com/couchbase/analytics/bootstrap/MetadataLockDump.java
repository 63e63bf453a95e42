/*
 * Builds a JSON snapshot of metadata locks that are currently held by reading the lock manager's
 * private lock map and JDK ReentrantReadWriteLock internals through reflection. init creates the
 * single static instance, resolving every needed field and method once. If any lookup fails it
 * logs a warning and leaves the instance null, and dumpActiveLocks then returns empty. Each dump
 * walks the live map, finds each lock class's read-write lock fields through a per-class cache,
 * and reports owners, hold counts and queued threads only for locks that are held.
 */
package com.couchbase.analytics.bootstrap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.AbstractOwnableSynchronizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.metadata.IMetadataLock;
import org.apache.asterix.metadata.lock.MetadataLockManager;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataLockDump {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static MetadataLockDump instance;
    /**
     * The manager's own map object as read by reflection, so each dump sees its current entries.
     */
    private final ConcurrentMap<IMetadataLock.LockKey, IMetadataLock> mdlocks;
    /**
     * Filled lazily, one entry per concrete lock class, by getLockFields.
     */
    private final ConcurrentMap<Class<? extends IMetadataLock>, List<Field>> lockFields;
    private final Field rwLockSync;
    private final Field rwLockSyncFirstReader;
    private final Field rwLockExclusiveOwner;
    private final Method rwLockGetQueuedThreads;
    private final Method rwLockSyncGetCount;
    private final Method rwLockSyncExclusiveCount;

    private MetadataLockDump(IMetadataLockManager lockManager)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        // lockManager must be a MetadataLockManager for this field read to succeed.
        mdlocks = (ConcurrentMap<IMetadataLock.LockKey, IMetadataLock>) ensureAccessible(
                MetadataLockManager.class.getDeclaredField("mdlocks")).get(lockManager);
        rwLockSync = ensureAccessible(ReentrantReadWriteLock.class.getDeclaredField("sync"));
        // firstReader, getCount and exclusiveCount are looked up on the runtime type of the lock's
        // sync field, not on ReentrantReadWriteLock itself.
        rwLockSyncFirstReader = ensureAccessible(rwLockSync.getType().getDeclaredField("firstReader"));
        rwLockExclusiveOwner = ensureAccessible(
                AbstractOwnableSynchronizer.class.getDeclaredField("exclusiveOwnerThread"));
        rwLockGetQueuedThreads = ensureAccessible(ReentrantReadWriteLock.class.getDeclaredMethod("getQueuedThreads"));
        rwLockSyncGetCount = ensureAccessible(rwLockSync.getType().getDeclaredMethod("getCount"));
        rwLockSyncExclusiveCount =
                ensureAccessible(rwLockSync.getType().getDeclaredMethod("exclusiveCount", int.class));
        lockFields = new ConcurrentHashMap<>();
    }

    /**
     * Called once at startup. Any failed lookup leaves instance null, which dumpActiveLocks treats
     * as dumps being unavailable.
     */
    public static void init(AnalyticsCcApplicationContext appCtx) {
        try {
            instance = new MetadataLockDump(appCtx.getMetadataLockManager());
        } catch (IllegalAccessException | NoSuchFieldException | NoSuchMethodException e) {
            LOGGER.warn("unable to configure access for metadata locks; metadata lock dumps will not be available", e);
            return;
        }
        LOGGER.info("Metadata lock dumps will be included in diagnostics & periodic thread dumps");
    }

    public static MetadataLockDump getInstance() {
        return instance;
    }

    public static Optional<JsonNode> dumpActiveLocks() {
        return instance == null ? Optional.empty() : Optional.of(instance.dumpLocks());
    }

    private JsonNode dumpLocks() {
        ArrayNode result = OBJECT_MAPPER.createArrayNode();
        for (Map.Entry<IMetadataLock.LockKey, IMetadataLock> entry : mdlocks.entrySet()) {
            ArrayNode locks = OBJECT_MAPPER.createArrayNode();
            dumpLock(entry, locks);
            // Keys whose locks are all idle produce an empty array and are left out of the result.
            if (!locks.isEmpty()) {
                ObjectNode node = result.addObject();
                node.put("entity", entry.getKey().toString());
                node.set("locks", locks);
            }
        }
        return result;
    }

    private void dumpLock(Map.Entry<IMetadataLock.LockKey, IMetadataLock> lockEntry, ArrayNode node) {
        IMetadataLock lock = lockEntry.getValue();
        // The reflective field scan runs once per lock class; later dumps reuse the cached list.
        List<Field> fields = lockFields.computeIfAbsent(lock.getClass(), MetadataLockDump::getLockFields);
        try {
            for (Field f : fields) {
                Object value = f.get(lock);
                if (value instanceof ReentrantReadWriteLock) {
                    ReentrantReadWriteLock rwLock = (ReentrantReadWriteLock) value;
                    int readLockCount = rwLock.getReadLockCount();
                    // Only held locks are reported: some read holds or a write owner.
                    if (readLockCount != 0 || rwLock.isWriteLocked()) {
                        ObjectNode lockNode = node.addObject();
                        lockNode.put("lockField", f.getDeclaringClass().getSimpleName() + '.' + f.getName());
                        Object sync = rwLockSync.get(rwLock);
                        // Only the first reader is named; readLockCount can exceed one, and the
                        // other readers are not listed.
                        Thread firstReader = (Thread) rwLockSyncFirstReader.get(sync);
                        lockNode.put("lock", ObjectUtils.identityToString(sync));
                        lockNode.put("firstReader", threadName(firstReader));
                        lockNode.put("writer", threadName((Thread) rwLockExclusiveOwner.get(sync)));
                        lockNode.put("readLockCount", readLockCount);
                        lockNode.put("writeLockCount",
                                (Integer) rwLockSyncExclusiveCount.invoke(null, rwLockSyncGetCount.invoke(sync)));
                        lockNode.put("queueLength", rwLock.getQueueLength());
                        ArrayNode queuedThreads = lockNode.putArray("queuedThreads");
                        ((Collection<Thread>) rwLockGetQueuedThreads.invoke(rwLock)).stream().map(this::threadName)
                                .forEach(queuedThreads::add);
                    } else {
                        LOGGER.trace("omitting idle lock {}[{}]", lockEntry.getKey(), f.getName());
                    }
                } else {
                    // can extend to support others types
                    throw new IllegalStateException("nyi: " + value.getClass().getName());
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    private String threadName(Thread nullableThread) {
        // Formats a thread as "name (tid=N)", or null when no thread holds that role.
        return nullableThread != null ? nullableThread.getName() + " (tid=" + nullableThread.getId() + ")" : null;
    }

    private static <T extends AccessibleObject> T ensureAccessible(T accessibleObject) {
        accessibleObject.setAccessible(true);
        return accessibleObject;
    }

    /**
     * Scans only fields declared directly on the given class, not inherited ones. Only fields
     * whose type is a ReentrantReadWriteLock are kept and made accessible.
     */
    private static List<Field> getLockFields(Class<? extends IMetadataLock> mdLockClass) {
        List<Field> fields = new ArrayList<>();
        for (Field f : mdLockClass.getDeclaredFields()) {
            if (ReentrantReadWriteLock.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                fields.add(f);
            } else {
                // we may not have handled a newly added lock implementation
                LOGGER.debug("ignoring unknown lock field {}", f);
            }
        }
        return fields;
    }
}
