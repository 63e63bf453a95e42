/*
 * Reads private fields of the buffer cache and the virtual buffer cache through reflection so
 * their page latches can be reported as JSON for diagnostics. init builds one shared instance. The
 * static dump methods return empty until that instance exists, and also return empty when a dump
 * fails. Each dump walks the pages, reads each page's read-write latch, and asks LockDumpUtil to
 * describe it. Each description gets the page's file id and page id before it is added to a JSON
 * array.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.util.LockDumpUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.common.context.GlobalVirtualBufferCache;
import org.apache.hyracks.storage.am.lsm.common.impls.VirtualBufferCache;
import org.apache.hyracks.storage.common.buffercache.BufferCache;
import org.apache.hyracks.storage.common.buffercache.CachedPage;
import org.apache.hyracks.storage.common.buffercache.VirtualPage;
import org.apache.hyracks.storage.common.file.BufferedFileHandle;
import org.apache.hyracks.util.ReflectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BufferCacheLockDump {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Stays null if init was never called or failed, which the static dump methods check.
     */
    private static BufferCacheLockDump instance;
    /**
     * Assigned before instance in init, so it can be set even when the constructor later throws
     * and instance stays null.
     */
    private static LockDumpUtil lockUtil;

    private final BufferCache bc;
    private final List<CachedPage> bcCachedPages;
    private final Field cachedPageLatchField;

    private final VirtualBufferCache vbc;
    /**
     * The bucket array is read once here, while each bucket's lock and head page are read through
     * the field handles on every dump.
     */
    private final Object[] vbcBuckets;
    private final Field vbcCacheBucketLock;
    private final Field vbcCacheBucketHead;
    private final Field virtualPageLatch;

    /**
     * Throws if any named field is missing. The casts assume the caches are the concrete
     * BufferCache and GlobalVirtualBufferCache types, otherwise a ClassCastException escapes to
     * init.
     */
    private BufferCacheLockDump(AnalyticsNcApplicationContext appCtx)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        this.bc = (BufferCache) appCtx.getBufferCache();
        Field bcCachedPagesField = ReflectionUtils.getAccessibleField(BufferCache.class, "cachedPages");
        // Unwraps the global virtual buffer cache by reading its private vbc field to reach the
        // VirtualBufferCache inside it.
        this.vbc = (VirtualBufferCache) ReflectionUtils.getAccessibleField(GlobalVirtualBufferCache.class, "vbc")
                .get(appCtx.getVirtualBufferCache());
        Field vbcBucketsField = ReflectionUtils.getAccessibleField(VirtualBufferCache.class, "buckets");
        this.vbcBuckets = (Object[]) vbcBucketsField.get(vbc);
        // The bucket class is taken from the array's component type, so its fields are found
        // without naming that class.
        this.vbcCacheBucketLock =
                ReflectionUtils.getAccessibleField(vbcBuckets.getClass().getComponentType(), "bucketLock");
        this.vbcCacheBucketHead =
                ReflectionUtils.getAccessibleField(vbcBuckets.getClass().getComponentType(), "cachedPage");
        this.virtualPageLatch = ReflectionUtils.getAccessibleField(VirtualPage.class, "latch");
        this.bcCachedPages = (List<CachedPage>) bcCachedPagesField.get(bc);
        this.cachedPageLatchField = ReflectionUtils.getAccessibleField(CachedPage.class, "latch");
    }

    public static void init(AnalyticsNcApplicationContext appCtx) {
        try {
            // Any exception here, including LockDumpUtil being unavailable, is only logged, and
            // the diagnostics silently omit buffer cache locks.
            lockUtil = LockDumpUtil.getInstance().orElseThrow(() -> new IllegalStateException("unable to instantiate LockDumpUtil"));
            instance = new BufferCacheLockDump(appCtx);
        } catch (Exception e) {
            LOGGER.warn("init failed for BufferCache locks; BufferCache lock dumps will not be available", e);
            return;
        }
        LOGGER.info("BufferCache lock dumps will be included in diagnostics & periodic thread dumps");
    }

    public static Optional<JsonNode> dumpBufferCacheLocks() {
        return instance == null ? Optional.empty() : instance.dumpBCLocks();
    }

    public static Optional<JsonNode> dumpVirtualBufferCacheLocks() {
        return instance == null ? Optional.empty() : instance.dumpVBCLocks();
    }

    private Optional<JsonNode> dumpBCLocks() {
        try {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            // Page ids run from 0 to the current size of the cached pages list, and any id for
            // which getPage returns null is skipped.
            for (int cpid = 0; cpid < bcCachedPages.size(); cpid++) {
                CachedPage cp = (CachedPage) bc.getPage(cpid);
                if (cp != null) {
                    ReentrantReadWriteLock latch = (ReentrantReadWriteLock) cachedPageLatchField.get(cp);
                    dumpBufferEntryLock(latch, cp.getDiskPageId(), result);
                }
            }
            return Optional.of(result);
        } catch (Exception e) {
            LOGGER.warn("failed to dump buffer cache locks", e);
            return Optional.empty();
        }
    }

    private Optional<JsonNode> dumpVBCLocks() {
        try {
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (int i = 0; i < vbcBuckets.length; i++) {
                if (vbcBuckets[i] != null) {
                    ReentrantLock bucketLock = (ReentrantLock) vbcCacheBucketLock.get(vbcBuckets[i]);
                    // The bucket lock is held while the page chain is walked so the chain cannot
                    // change during the walk, and finally releases it even if a reflective read
                    // throws.
                    bucketLock.lock();
                    try {
                        VirtualPage page = (VirtualPage) vbcCacheBucketHead.get(vbcBuckets[i]);
                        while (page != null) {
                            dumpBufferEntryLock((ReentrantReadWriteLock) virtualPageLatch.get(page), page.dpid(), result);
                            page = page.next();
                        }
                    } finally {
                        bucketLock.unlock();
                    }
                }
            }
            return Optional.of(result);
        } catch (Exception e) {
            LOGGER.warn("failed to dump virtual buffer cache locks", e);
            return Optional.empty();
        }
    }

    private static void dumpBufferEntryLock(ReentrantReadWriteLock latch, long dpid, ArrayNode result)
            throws IllegalAccessException, InvocationTargetException {
        // An entry is added only when dumpRWLock returns a value; the disk page id is split into
        // its file id and page id with BufferedFileHandle.
        lockUtil.dumpRWLock(latch, true).ifPresent(lockInfo -> {
            lockInfo.put("fileId", BufferedFileHandle.getFileId(dpid));
            lockInfo.put("pageId", BufferedFileHandle.getPageId(dpid));
            result.add(lockInfo);
        });
    }
}
