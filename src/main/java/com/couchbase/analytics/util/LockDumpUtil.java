/*
 * Reads private fields of a ReentrantReadWriteLock by reflection to build a JSON snapshot of who
 * holds the lock and who is waiting for it. The static initializer resolves every reflective
 * handle once into a single shared instance. If any lookup fails, a warning is logged and
 * getInstance returns empty, so callers must check before dumping. dumpRWLock takes the lock's
 * internal sync object, reads its first reader, exclusive owner, write hold count and queued
 * threads into an ObjectNode, and formats each thread through threadName.
 */
package com.couchbase.analytics.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.locks.AbstractOwnableSynchronizer;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.hyracks.util.ReflectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates status of read-write locks using jdk internals via reflection.
 */
public class LockDumpUtil {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final LockDumpUtil INSTANCE;

    private final java.lang.reflect.Field rwLockSync;
    private final java.lang.reflect.Field rwLockSyncFirstReader;
    private final java.lang.reflect.Field rwLockExclusiveOwner;
    private final java.lang.reflect.Method rwLockGetQueuedThreads;
    private final java.lang.reflect.Field rwLockSyncState;
    private final java.lang.reflect.Method rwLockSyncExclusiveCount;

    static {
        // Stays null when the constructor throws one of the caught lookup exceptions, which leaves
        // INSTANCE null and getInstance empty instead of failing class initialization.
        LockDumpUtil instance = null;
        try {
            instance = new LockDumpUtil();
        } catch (IllegalAccessException | NoSuchFieldException | NoSuchMethodException e) {
            LOGGER.warn("unable to configure access for locks; lock dumps will not be available", e);
        }
        INSTANCE = instance;
    }

    private LockDumpUtil() throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        rwLockSync = ReflectionUtils.getAccessibleField(ReentrantReadWriteLock.class, "sync");
        // The declared type of the sync field is the JDK's internal Sync class, where firstReader
        // and exclusiveCount are declared.
        rwLockSyncFirstReader =
                ReflectionUtils.getAccessibleField(rwLockSync.getType(), "firstReader");
        // exclusiveOwnerThread is declared on AbstractOwnableSynchronizer, a superclass of Sync,
        // so it must be looked up on that class rather than on the Sync type.
        rwLockExclusiveOwner =
                ReflectionUtils.getAccessibleField(AbstractOwnableSynchronizer.class, "exclusiveOwnerThread");
        // getQueuedThreads is protected on ReentrantReadWriteLock, so it needs setAccessible
        // before it can be invoked here.
        rwLockGetQueuedThreads = ReentrantReadWriteLock.class.getDeclaredMethod("getQueuedThreads");
        rwLockGetQueuedThreads.setAccessible(true);
        rwLockSyncState = ReflectionUtils.getAccessibleField(AbstractQueuedSynchronizer.class, "state");
        rwLockSyncExclusiveCount = rwLockSync.getType().getDeclaredMethod("exclusiveCount", int.class);
        rwLockSyncExclusiveCount.setAccessible(true);
    }

    public static Optional<LockDumpUtil> getInstance() {
        return INSTANCE == null ? Optional.empty() : Optional.of(INSTANCE);
    }

    public Optional<ObjectNode> dumpRWLock(ReentrantReadWriteLock rwLock, boolean skipIdle)
            throws IllegalAccessException, InvocationTargetException {
        int readLockCount = rwLock.getReadLockCount();
        // With skipIdle, a lock with no read holds and no writer yields empty. Each later value is
        // read separately, so on a busy lock the fields may describe slightly different moments.
        if (skipIdle && readLockCount == 0 && !rwLock.isWriteLocked()) {
            return Optional.empty();
        }
        ObjectNode lockNode = OBJECT_MAPPER.createObjectNode();
        Object sync = rwLockSync.get(rwLock);
        Thread firstReader = (Thread) rwLockSyncFirstReader.get(sync);
        lockNode.put("lock", ObjectUtils.identityToString(sync));
        lockNode.put("firstReader", threadName(firstReader));
        lockNode.put("writer", threadName((Thread) rwLockExclusiveOwner.get(sync)));
        lockNode.put("readLockCount", readLockCount);
        // exclusiveCount is static, so it is invoked with a null receiver. It takes the low 16
        // bits of the AQS state: state 0x00010002 (one read hold, two reentrant write holds) gives
        // 2.
        lockNode.put("writeLockCount", (Integer) rwLockSyncExclusiveCount.invoke(null, rwLockSyncState.getInt(sync)));
        lockNode.put("queueLength", rwLock.getQueueLength());
        ArrayNode queuedThreads = lockNode.putArray("queuedThreads");
        //noinspection unchecked
        ((Collection<Thread>) rwLockGetQueuedThreads.invoke(rwLock))
                .stream().map(this::threadName).forEach(queuedThreads::add);
        return Optional.of(lockNode);
    }

    /**
     * Formats a thread as "name (tid=id)". A null thread gives null, which Jackson stores as a
     * JSON null.
     */
    private String threadName(Thread nullableThread) {
        return nullableThread != null ? nullableThread.getName() + " (tid=" + nullableThread.getId() + ")" : null;
    }
}
