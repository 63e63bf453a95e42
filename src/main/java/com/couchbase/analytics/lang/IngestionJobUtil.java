/*
 * Helpers for Couchbase Analytics ingestion. They read, test and write a 16-bit value carried in
 * the DCP message opaque and in the meta record: the top bit is the OSO snapshot flag, the next
 * bit is the seqno-advance flag, and the low 14 bits fall under the stream id mask. Collection id
 * and manifest uid text conversions are handed to the DCP client's CollectionsUtil. compileUpsert
 * builds a query through createIngestionQuery that selects from the DCP function and compiles it
 * into an upsert job for a shadow dataset. The consolidate methods render per-vbucket states as
 * comma-separated quoted groups of vbuckets that share a state.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.common.CBExtension;
import com.couchbase.analytics.lang.parser.CBParserFactory;
import com.couchbase.analytics.metadata.CBMetadataRecordTypes;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.client.dcp.message.MessageUtil;
import com.couchbase.client.dcp.util.CollectionsUtil;
import com.couchbase.client.dcp.util.MathUtil;
import com.couchbase.client.dcp.util.ShortSortedBitSet;
import com.couchbase.client.dcp.util.ShortUtil;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;

import it.unimi.dsi.fastutil.shorts.Short2ObjectFunction;
import it.unimi.dsi.fastutil.shorts.Short2ShortFunction;
import it.unimi.dsi.fastutil.shorts.ShortIterator;
import it.unimi.dsi.fastutil.shorts.ShortSet;
import it.unimi.dsi.fastutil.shorts.ShortSortedSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.asterix.common.functions.FunctionSignature;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.base.AbstractClause;
import org.apache.asterix.lang.common.base.Expression;
import org.apache.asterix.lang.common.clause.WhereClause;
import org.apache.asterix.lang.common.expression.CallExpr;
import org.apache.asterix.lang.common.expression.LiteralExpr;
import org.apache.asterix.lang.common.expression.VariableExpr;
import org.apache.asterix.lang.common.literal.IntegerLiteral;
import org.apache.asterix.lang.common.literal.LongIntegerLiteral;
import org.apache.asterix.lang.common.literal.StringLiteral;
import org.apache.asterix.lang.common.statement.Query;
import org.apache.asterix.lang.common.statement.UpsertStatement;
import org.apache.asterix.lang.common.struct.VarIdentifier;
import org.apache.asterix.lang.sqlpp.clause.FromClause;
import org.apache.asterix.lang.sqlpp.clause.FromTerm;
import org.apache.asterix.lang.sqlpp.clause.SelectBlock;
import org.apache.asterix.lang.sqlpp.clause.SelectClause;
import org.apache.asterix.lang.sqlpp.clause.SelectElement;
import org.apache.asterix.lang.sqlpp.clause.SelectSetOperation;
import org.apache.asterix.lang.sqlpp.expression.SelectExpression;
import org.apache.asterix.lang.sqlpp.struct.SetOperationInput;
import org.apache.asterix.lang.sqlpp.util.SqlppVariableUtil;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.asterix.om.pointables.nonvisitor.ARecordPointable;
import org.apache.asterix.translator.CompiledStatements;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.job.JobSpecification;
import org.apache.hyracks.data.std.primitive.ShortPointable;
import org.apache.hyracks.dataflow.common.comm.io.FrameTupleAccessor;

public class IngestionJobUtil {

    /**
     * This is the sign bit of a short, the same bit isOsoSnapshot tests through ~Short.MAX_VALUE.
     */
    public static final short CBAS_OPAQUE_FLAG_OSO_SNAPSHOT = (short) 0x8000;
    public static final short CBAS_OPAQUE_FLAG_SEQNO_ADVANCE = (short) 0x4000;
    /**
     * Covers the 14 bits below both flags, so MAX_STREAM_ID is 16383 and a masked value can never
     * collide with either flag.
     */
    public static final short CBAS_OPAQUE_MASK_STREAM_ID = (short) 0x3fff;
    public static final int MAX_STREAM_ID = CBAS_OPAQUE_MASK_STREAM_ID;
    public static final String KEY_CID_SID_MAP = "CBAS:CIDSID";
    public static final String KEY_STREAM_STATE = "CBAS:SS";
    // stream resolver
    public static final String KEY_STREAM_RESOLVER = "CBAS:SR";
    // number of partitions
    public static final String KEY_NUM_PARTITIONS = "CBAS:P";
    // position of meta record
    public static final int META_RECORD_INDEX = 1;
    // max seq no
    public static final long MAX_SEQNO = -1;
    // Initial stream ID
    public static final int INITIAL_STREAM_ID = 1;
    /**
     * Holds the same value, 1, as INITIAL_STREAM_ID.
     */
    public static final int NO_COLLECTION_STREAM_ID = 1;

    /**
     * Only static members exist, so the private constructor blocks instantiation.
     */
    private IngestionJobUtil() {
    }

    /**
     * The cast keeps only the low 16 bits of the int opaque, which are the bits the flag constants
     * are defined against.
     */
    public static short extractCbasFlags(ByteBuf buffer) {
        return (short) MessageUtil.getOpaque(buffer);
    }

    public static boolean isSeqnoAdvance(short flags) {
        // For example, flags 0x4005 give true and 0x0005 give false.
        return (flags & CBAS_OPAQUE_FLAG_SEQNO_ADVANCE) != 0;
    }

    public static boolean isOsoSnapshot(short flags) {
        // flags is sign-extended to int and ~Short.MAX_VALUE is 0xffff8000, so any short with its
        // top bit set (any negative value) yields true; for example, (short) 0x8001 is true and
        // 0x4001 is false.
        return (flags & ~Short.MAX_VALUE) != 0;
    }

    /**
     * These six methods only delegate to CollectionsUtil, so encoding, decoding and display
     * formats are whatever that class defines.
     */
    public static String encodeCid(int cid) {
        return CollectionsUtil.encodeCid(cid);
    }

    public static int decodeCid(String cid) {
        return CollectionsUtil.decodeCid(cid);
    }

    public static String displayCid(int cid) {
        return CollectionsUtil.displayCid(cid);
    }

    public static String encodeManifestUid(long uid) {
        return CollectionsUtil.encodeManifestUid(uid);
    }

    public static long decodeManifestUid(String uid) {
        return CollectionsUtil.decodeManifestUid(uid);
    }

    public static String displayManifestUid(long uid) {
        return CollectionsUtil.displayManifestUid(uid);
    }

    static JobSpecification compileUpsert(ShadowDataset shadow, IStatementExecutor statementExecutor,
            IHyracksClientConnection hcc, MetadataProvider metadataProvider, String bucketName, String linkName,
            DataverseName linkDataverseName, CBParserFactory parserFactory, long manifestUid)
            throws AlgebricksException, RemoteException {
        // switch the default to shadow dataverse and reset once done
        Dataverse savedDefaultDataverse = metadataProvider.getDefaultDataverse();
        DataverseName shadowDataverseName = shadow.getDataverseName();
        // The shadow dataverse becomes the default so that unqualified names in the parsed where
        // clause and the generated query resolve against it.
        Dataverse shadowDataverse = metadataProvider.findDataverse(shadowDataverseName);
        metadataProvider.setDefaultDataverse(shadowDataverse);

        String scopeName = shadow.getScopeName();
        String collectionName = shadow.getCollectionName();
        // A shadow dataset without a collection id cannot be compiled; the empty Optional throws
        // IllegalStateException.
        int cid = shadow.getCollectionId().orElseThrow(IllegalStateException::new);
        String whereClause = shadow.getWhereClause();
        // The stored where text is parsed as a standalone expression; null leaves the query
        // unfiltered.
        Expression whereClauseExpr = whereClause != null ? parserFactory.createParser(whereClause).parseExpression()
                : null;

        Expression queryExpr = createIngestionQuery(linkDataverseName, bucketName, linkName, scopeName, collectionName,
                cid, manifestUid, whereClauseExpr);
        Query query = new Query(false, true, queryExpr, 0);
        UpsertStatement stmtUpsert = new UpsertStatement(shadowDataverseName, shadow.getDatasetName(), query, -1, null,
                null);

        // The compiled form carries the same dataverse, dataset, query and variable counter as the
        // upsert statement built just above.
        CompiledStatements.CompiledUpsertStatement clfrqs =
                new CompiledStatements.CompiledUpsertStatement(stmtUpsert.getDataverseName(),
                        stmtUpsert.getDatasetName(), query, stmtUpsert.getVarCounter(), null, null);

        JobSpecification jobSpec =
                statementExecutor.rewriteCompileQuery(hcc, metadataProvider, query, clfrqs, null, null);
        // This restores the caller's default dataverse so that later work on this provider is not
        // resolved against the shadow dataverse.
        metadataProvider.setDefaultDataverse(savedDefaultDataverse);
        return jobSpec;
    }

    /**
     * Returns the created ingestion query
     *
     * @return ingestion query
     */
    public static Expression createIngestionQuery(DataverseName linkDataverseName, String bucketName, String linkName,
            String scopeName, String collectionName, int cid, long manifestUid, Expression whereExpr) {
        // The DCP function reads its arguments by position, so the order is fixed. It is link
        // dataverse canonical form, then link name, then bucket, scope and collection, then cid as
        // int and manifest uid as long. Note that the link name comes before the bucket, unlike
        // the parameter order.
        List<Expression> argList = new ArrayList<>(7);
        argList.add(new LiteralExpr(new StringLiteral(linkDataverseName.getCanonicalForm())));
        argList.add(new LiteralExpr(new StringLiteral(linkName)));
        argList.add(new LiteralExpr(new StringLiteral(bucketName)));
        argList.add(new LiteralExpr(new StringLiteral(scopeName)));
        argList.add(new LiteralExpr(new StringLiteral(collectionName)));
        argList.add(new LiteralExpr(new IntegerLiteral(cid)));
        argList.add(new LiteralExpr(new LongIntegerLiteral(manifestUid)));
        CallExpr dcpCall = new CallExpr(new FunctionSignature(CBExtension.DCP_FUNCTION_ID), argList);

        // One internal variable derived from the bucket name is both the FROM binding and the
        // selected element, so each result is the whole item produced by the function call.
        VarIdentifier bucketNameVar = SqlppVariableUtil.toInternalVariableIdentifier(bucketName);
        FromTerm fromTerm = new FromTerm(dcpCall, new VariableExpr(bucketNameVar), null, null);
        FromClause fromClause = new FromClause(Collections.singletonList(fromTerm));

        // A null list leaves the select block with no WHERE clause at all.
        List<AbstractClause> whereClauses = whereExpr != null ? Collections.singletonList(new WhereClause(whereExpr))
                : null;
        SelectElement selectElement = new SelectElement(new VariableExpr(bucketNameVar));
        SelectClause selectClause = new SelectClause(selectElement, null, false);
        SelectBlock selectBlock = new SelectBlock(selectClause, fromClause, whereClauses, null, null);
        SelectSetOperation selectSetOperation = new SelectSetOperation(new SetOperationInput(selectBlock, null), null);
        return new SelectExpression(null, selectSetOperation, null, null, true);
    }

    /**
     * Walks indices 0 to count-1, mapping each index to a vbid and a state, and groups consecutive
     * indices whose states are equal under Objects.equals, so two nulls match. Each group is
     * written as a quoted entry of compacted vbids, a colon and the displayed state. For example,
     * vbids 0,1,2,5 with states A,A,B,B give one entry for {0,1} with A and one for {2,5} with B.
     * A count of 0 appends nothing.
     */
    public static <T> void consolidateAppendVbucketStates(int count, Short2ShortFunction vbucketFunction,
            Short2ObjectFunction<T> stateFunction, Function<T, ?> displayFunction, StringBuilder builder) {
        // The sorted bit set lists each group's vbids in ascending order regardless of index
        // order, and duplicate vbids collapse.
        ShortSortedSet matchingVbids = new ShortSortedBitSet();
        // the outer loop executes once per state range
        for (short i = 0; i < count;) {
            // each state range should be separated by ","
            if (i != 0) {
                builder.append(",");
            }
            matchingVbids.clear();
            matchingVbids.add(vbucketFunction.get(i));
            // advance to the next vbid
            T startingState = stateFunction.get(i++);

            for (; i < count; ++i) {
                short vbid = vbucketFunction.get(i);
                T nextState = stateFunction.get(i);
                // The first differing index is not consumed; the outer loop resumes at it as the
                // start of the next group.
                if (!Objects.equals(startingState, nextState)) {
                    break;
                } else {
                    // A match found..
                    matchingVbids.add(vbid);
                }
            }

            builder.append('"');
            ShortUtil.appendCompact(matchingVbids.iterator(), builder);
            builder.append(":").append(displayFunction.apply(startingState)).append('"');
        }
    }

    /**
     * Looks up state by vbid. Because the iterator cannot step back, the vbid that breaks a run is
     * held as pending and begins the next group. For example, vbuckets 3,4,7 with states X,X,Y:
     * reading 7 ends group {3,4}:X and stores 7 as pending. The outer loop then runs once more for
     * group {7}:Y.
     */
    public static <T> void consolidateAppendVbucketStates(ShortIterator vbuckets, Short2ObjectFunction<T> stateFunction,
            Function<T, ?> displayFunction, StringBuilder builder) {
        ShortSortedSet matchingVbids = new ShortSortedBitSet();
        boolean first = true;
        boolean hasPending = false;
        short pendingVbid = 0;
        T pendingState = null;
        // Testing hasPending keeps a final one-vbucket group from being dropped when the iterator
        // is already exhausted.
        while (hasPending || vbuckets.hasNext()) {
            // Each state range should be separated by ","
            if (!first) {
                builder.append(",");
            } else {
                first = false;
            }

            matchingVbids.clear();
            short startingVbid = hasPending ? pendingVbid : vbuckets.nextShort();
            matchingVbids.add(startingVbid);
            T startingState = hasPending ? pendingState : stateFunction.get(startingVbid);
            // Clearing this flag before the scan lets a group that reaches the iterator's end
            // terminate the outer loop.
            hasPending = false;
            while (vbuckets.hasNext()) {
                // look for a break
                short i = vbuckets.nextShort();
                T nextState = stateFunction.get(i);
                if (!Objects.equals(startingState, nextState)) {
                    // the breaking vbucket starts the next range
                    hasPending = true;
                    pendingVbid = i;
                    pendingState = nextState;
                    break;
                } else {
                    // A match found..
                    matchingVbids.add(i);
                }
            }

            builder.append('"');
            ShortUtil.appendCompact(matchingVbids.iterator(), builder);
            builder.append(":").append(displayFunction.apply(startingState)).append('"');
        }
    }

    /**
     * Same grouping, but states come from a parallel iterator advanced once per vbid. states must
     * hold at least as many elements as vbuckets, or Iterator.next throws NoSuchElementException.
     */
    public static <T> void consolidateAppendVbucketStates(ShortIterator vbuckets, Iterator<T> states,
            Function<T, ?> displayFunction, StringBuilder builder) {
        ShortSortedSet matchingVbids = new ShortSortedBitSet();
        boolean first = true;
        boolean hasPending = false;
        short pendingVbid = 0;
        T pendingState = null;
        while (hasPending || vbuckets.hasNext()) {
            // Each state range should be separated by ","
            if (!first) {
                builder.append(",");
            } else {
                first = false;
            }

            matchingVbids.clear();
            short startingVbid = hasPending ? pendingVbid : vbuckets.nextShort();
            matchingVbids.add(startingVbid);
            // A pending state was already taken from the iterator, so next() is called only when a
            // fresh vbid was read.
            T startingState = hasPending ? pendingState : states.next();
            hasPending = false;
            while (vbuckets.hasNext()) {
                // look for a break
                short i = vbuckets.nextShort();
                T nextState = states.next();
                if (!Objects.equals(startingState, nextState)) {
                    // the breaking vbucket starts the next range
                    hasPending = true;
                    pendingVbid = i;
                    pendingState = nextState;
                    break;
                } else {
                    // A match found..
                    matchingVbids.add(i);
                }
            }

            builder.append('"');
            ShortUtil.appendCompact(matchingVbids.iterator(), builder);
            builder.append(":").append(displayFunction.apply(startingState)).append('"');
        }
    }

    /**
     * The array index is the vbid and -1 marks no entry; for example, {0,-1,2} gives {0,2}.
     */
    public static ShortSet extractVbucketsFromIndex(int[] partitionToIndex) {
        ShortSet vbuckets = new ShortSortedBitSet();
        for (short i = 0; i < partitionToIndex.length; i++) {
            if (partitionToIndex[i] != -1) {
                vbuckets.add(i);
            }
        }
        return vbuckets;
    }

    /**
     * Joins the dataverse name's string form and the dataset name with a dot.
     */
    public static String toDisplayName(Dataset ds) {
        return ds.getDataverseName() + "." + ds.getDatasetName();
    }

    /**
     * Highest valid seqno is {@code -1}, which is also the largest unsigned long, so it is considered greater than
     * other seqnos.
     *
     * @param a seqno
     * @param b seqno
     * @return the higher valid seqno
     */
    public static long maxSeqNo(long a, long b) {
        // Adding 1 maps -1 to 0 and every other value v to v+1 before taking the unsigned maximum.
        // For example, maxSeqNo(-1, 5) computes maxUnsigned(0, 6) - 1 = 5, and maxSeqNo(3, 7)
        // gives 7.
        return MathUtil.maxUnsigned(a + 1, b + 1) - 1;
    }

    /**
     * Returns the short stored at closed field META_RECORD_INDEX of the meta record and overwrites
     * it with 0 in the frame's own bytes. Any later reader of that tuple therefore sees 0 there.
     */
    public static short detachCbasOpaque(FrameTupleAccessor accessor, int tupleIdx, ARecordPointable recordPointable) {
        // This call must come first, because it points the pointable at this tuple's meta record
        // before the field offset is looked up.
        byte[] buffer = extractMetaRecordBytes(accessor, tupleIdx, recordPointable);
        int vbOffset = recordPointable.getClosedFieldOffset(CBMetadataRecordTypes.CB_META_RECORD_TYPE, META_RECORD_INDEX);
        short cbasOpqaue = ShortPointable.getShort(buffer, vbOffset);
        ShortPointable.setShort(buffer, vbOffset, (short) 0);
        return cbasOpqaue;
    }

    public static byte[] extractMetaRecordBytes(FrameTupleAccessor tupleAccessor, int tupleIdx, ARecordPointable recordPointable) {
        // Uses the frame's backing array directly, so the pointable and any writes share the
        // frame's bytes; ByteBuffer.array throws if the buffer has no accessible array.
        byte[] buffer = tupleAccessor.getBuffer().array();
        // Field 1 of the tuple is taken as the meta record, and its absolute offset is used
        // because the pointable indexes the whole array.
        int start = tupleAccessor.getAbsoluteFieldStartOffset(tupleIdx, 1);
        int length = tupleAccessor.getFieldLength(tupleIdx, 1);
        recordPointable.set(buffer, start, length);
        return buffer;
    }

    public static void injectCbasFlags(short flags, ByteBuf buffer) {
        // Writes flags into the low part of the opaque through MessageUtil.setOpaqueLo, the
        // reverse of extractCbasFlags.
        MessageUtil.setOpaqueLo(flags, buffer );
    }
}
