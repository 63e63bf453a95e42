/*
 * Keeps reusable pools of the schema node objects, lists, value storages, builders and output
 * streams that the schema inference code allocates, so objects can be handed back and reused
 * instead of created again. Each get method takes an instance from its pool, and each recycle
 * method returns one. Some recycle methods clear the object first, while schema node objects are
 * expected to be cleared by their own reset before they come back. The only shared counter tracks
 * bytes of newly created value storages, and checkMemory compares it with the limit so callers can
 * stop when it grows too large.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.asterix.builders.OrderedListBuilder;
import org.apache.asterix.builders.RecordBuilder;
import org.apache.asterix.external.parser.jackson.ObjectPool;
import org.apache.asterix.om.types.AOrderedListType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;

/**
 * A pool of objects used by {@link SchemaHelper}
 */
public class SchemaPool {
    /**
     * Sum of the initial byte array lengths of each ArrayBackedValueStorage the storage pool
     * creates. It only grows: recycling a storage subtracts nothing, and growth of a storage's
     * array after creation is not counted.
     */
    private int allocatedMemory = 0;
    private final ObjectPool<SchemaObject, Void> schemaPool = new ObjectPool<SchemaObject, Void>(p -> {
        return new SchemaObject();
    });
    private final ObjectPool<SchemaField, Void> fieldPool = new ObjectPool<SchemaField, Void>(p -> {
        return new SchemaField();
    });
    private final ObjectPool<SchemaArray, Void> arrayPool = new ObjectPool<SchemaArray, Void>(p -> {
        return new SchemaArray();
    });
    private final ObjectPool<SchemaType, Void> typePool = new ObjectPool<SchemaType, Void>(p -> {
        return new SchemaType();
    });
    private final ObjectPool<SchemaFieldType, Void> schemaFieldTypePool = new ObjectPool<SchemaFieldType, Void>(p -> {
        return new SchemaFieldType();
    });

    private final ObjectPool<ArrayList<SchemaObject>, Void> listSchemaObjectPool =
            new ObjectPool<ArrayList<SchemaObject>, Void>(p -> {
                return new ArrayList<SchemaObject>();
            });

    private final ObjectPool<ArrayList<SchemaField>, Void> listSchemaFieldPool =
            new ObjectPool<ArrayList<SchemaField>, Void>(p -> {
                return new ArrayList<SchemaField>();
            });

    private final ObjectPool<ArrayBackedValueStorage, Void> storagePool =
            new ObjectPool<ArrayBackedValueStorage, Void>(p -> {
                ArrayBackedValueStorage returnArray = new ArrayBackedValueStorage();
                // Counted here in the factory, so only brand-new storages raise the total and a
                // storage reused from the pool adds nothing.
                allocatedMemory += returnArray.getByteArray().length;
                return returnArray;
            });

    private final ObjectPool<RecordBuilder, Void> recordBuilderPool =
            new ObjectPool<RecordBuilder, Void>(p -> {
                RecordBuilder recordBuilder = new RecordBuilder();
                // Reset to the fully open record type before first use, so a new builder is in the
                // same state a recycled one is returned in.
                recordBuilder.reset(RecordUtil.FULLY_OPEN_RECORD_TYPE);
                return recordBuilder;
            });

    private final ObjectPool<OrderedListBuilder, Void> listBuilderPool =
            new ObjectPool<OrderedListBuilder, Void>(p -> {
                OrderedListBuilder orderedListBuilder = new OrderedListBuilder();
                orderedListBuilder.reset(AOrderedListType.FULL_OPEN_ORDEREDLIST_TYPE);
                return orderedListBuilder;
            });

    private final ObjectPool<ByteArrayAccessibleOutputStream, Void> baosPool =
            new ObjectPool<ByteArrayAccessibleOutputStream, Void>(p -> {
                return new ByteArrayAccessibleOutputStream();
            });

    protected SchemaPool() {
    }

    /**
     * Throws the memory-limit error, with the limit as its argument, once the counted storage
     * bytes pass MAX_BUFFER_POOL_SIZE; a total exactly at the limit still passes. Nothing in this
     * class calls it, so the limit applies only where callers check.
     */
    protected void checkMemory() throws AnalyticsHyracksException {
        if (allocatedMemory > SchemaUtil.MAX_BUFFER_POOL_SIZE) {
            throw new AnalyticsHyracksException(ErrorCode.INFER_SCHEMA_MEMORY_LIMIT_EXCEEDED,
                    new Serializable[] { Integer.valueOf(SchemaUtil.MAX_BUFFER_POOL_SIZE) });
        }
    }

    protected SchemaObject getSchemaObject() {
        return schemaPool.getInstance();
    }

    /**
     * Pools the object as is; SchemaType.reset, for one, clears its type and count before calling
     * its recycle, so node objects should be cleared by the caller first.
     */
    protected void recycle(SchemaObject schemaObject) {
        schemaPool.recycle(schemaObject);
    }

    protected SchemaField getField() {
        return fieldPool.getInstance();
    }

    protected void recycle(SchemaField schemaField) {
        fieldPool.recycle(schemaField);
    }

    protected SchemaArray getArray() {
        return arrayPool.getInstance();
    }

    protected void recycle(SchemaArray schemaArray) {
        arrayPool.recycle(schemaArray);
    }

    protected SchemaType getType() {
        return typePool.getInstance();
    }

    protected void recycle(SchemaType schemaType) {
        typePool.recycle(schemaType);
    }

    protected SchemaFieldType getSchemaFieldType() {
        return schemaFieldTypePool.getInstance();
    }

    protected void recycle(SchemaFieldType schemaFieldType) {
        schemaFieldTypePool.recycle(schemaFieldType);
    }

    protected ArrayList<SchemaObject> getListObject() {
        return listSchemaObjectPool.getInstance();
    }

    /**
     * Clears the list before pooling so the next getListObject caller starts empty; the elements
     * themselves are not recycled here.
     */
    protected void recycleSchemaList(ArrayList<SchemaObject> arrayList) {
        arrayList.clear();
        listSchemaObjectPool.recycle(arrayList);
    }

    protected ArrayList<SchemaField> getListField() {
        return listSchemaFieldPool.getInstance();
    }

    protected void recycleFieldList(ArrayList<SchemaField> arrayList) {
        arrayList.clear();
        listSchemaFieldPool.recycle(arrayList);
    }

    protected ArrayBackedValueStorage getStorage() {
        return storagePool.getInstance();
    }

    /**
     * Resets the storage so the next user starts at length zero; the counted memory is left
     * unchanged.
     */
    protected void recycle(ArrayBackedValueStorage abvs) {
        abvs.reset();
        storagePool.recycle(abvs);
    }

    protected RecordBuilder getRecordBuilder() {
        return recordBuilderPool.getInstance();
    }

    /**
     * Resets to the fully open record type again, so every builder handed out, new or reused,
     * starts empty for an open record.
     */
    protected void recycle(RecordBuilder recordBuilder) {
        recordBuilder.reset(RecordUtil.FULLY_OPEN_RECORD_TYPE);
        recordBuilderPool.recycle(recordBuilder);
    }

    protected OrderedListBuilder getListBuilder() {
        return listBuilderPool.getInstance();
    }

    protected void recycle(OrderedListBuilder orderedListBuilder) {
        orderedListBuilder.reset(AOrderedListType.FULL_OPEN_ORDEREDLIST_TYPE);
        listBuilderPool.recycle(orderedListBuilder);
    }

    protected ByteArrayAccessibleOutputStream getByteArrayAccessibleOutputStream() {
        return baosPool.getInstance();
    }

    protected void recycle(ByteArrayAccessibleOutputStream baos) {
        baos.reset();
        baosPool.recycle(baos);
    }
}
