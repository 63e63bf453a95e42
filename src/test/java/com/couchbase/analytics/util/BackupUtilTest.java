/*
 * Checks the DDL text that BackupUtil builds to restore bucket-level and global analytics entities
 * from backup JSON. Also checks the query it builds to back up one bucket's entities, and the
 * malformed backups or option mixes it refuses with BACKUP_ERROR. Restore options arrive as remap,
 * include and exclude query parameters on the request URI. Fixtures are written with single quotes
 * and converted by json(). Most assertions look for substrings in the produced text.
 */
package com.couchbase.analytics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpScheme;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.Optional;

import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.server.BaseRequest;
import org.junit.Test;

public class BackupUtilTest {

    private static final ObjectMapper OM = new ObjectMapper();

    /**
     * Only the URI matters here: its query string is decoded into the parameters that BackupUtil
     * reads the options from.
     */
    private static IServletRequest request(String uri) {
        return new BaseRequest(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri), null, null,
                new QueryStringDecoder(uri).parameters(), HttpScheme.HTTP) {
        };
    }

    private static JsonNode json(String text) throws Exception {
        // Every single quote becomes a double quote, so fixtures can be written in Java strings
        // without escaping. A fixture value must never hold an apostrophe.
        return OM.readTree(text.replace('\'', '"'));
    }

    private static String dataset(String dv, String name, String bucket, String scope, String collection,
            String indexes) {
        // With a null scope, ScopeName and CollectionName are left out altogether and collection
        // is ignored. Restore then places the dataset directly on the bucket, or treats it as
        // scope _default when a remap names that scope.
        String scoped = scope == null ? "" : ",'ScopeName':'" + scope + "','CollectionName':'" + collection + "'";
        // The indexes text goes into the indices array unchanged; "" gives 'indices':[].
        return "{'dataset':{'DataverseName':'" + dv + "','DatasetName':'" + name + "','BucketName':'" + bucket
                + "','LinkName':'Local','DatasetType':'INTERNAL'" + scoped + "},'indices':[" + indexes + "]}";
    }

    /**
     * Passes only when an AlgebricksException carries BACKUP_ERROR. fail throws an AssertionError,
     * an Error, so neither catch block swallows it. Any other exception is rethrown as a failure.
     */
    private static void assertBackupError(ThrowingRunnable r) {
        try {
            r.run();
            fail("expected a backup error");
        } catch (AlgebricksException e) {
            Optional<IError> error = e.getError();
            assertEquals(ErrorCode.BACKUP_ERROR, error.orElse(null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the lambdas under test throw checked exceptions.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void bucketRestoreRecreatesDatasetsAndIndexesWithScopeRemap() throws Exception {
        JsonNode results = json("[{'dataverse':{'DataverseName':'dv1'},'datasets':["
                + dataset("dv1", "ds1", "b1", "s1", "c1",
                        "{'IndexName':'ix1','SearchKey':[['a','b']],'SearchKeyType':['string']}")
                + "," + dataset("dv1", "ds2", "b1", null, null, "") + "]}]");
        // remap=s1:s2 renames scope s1 to s2, so ds1 restores onto b1.s2.c1. The unscoped ds2
        // stays on the bare bucket.
        String ddl = BackupUtil.buildBucketEntitiesRestoreStatements(request("/x?remap=s1:s2"), results, 2, "b1");
        assertTrue(ddl, ddl.contains("CREATE DATAVERSE `dv1`"));
        // With limit -1, split keeps trailing empty pieces, so pieces minus one counts the
        // matches. The Local link must be disconnected exactly once, although the dataverse has
        // two datasets.
        assertEquals(ddl, 1, ddl.split("DISCONNECT LINK `dv1`.`Local`;", -1).length - 1);
        assertTrue(ddl, ddl.contains("CREATE DATASET `dv1`.`ds1` ON `b1`.`s2`.`c1`;"));
        assertTrue(ddl, ddl.contains("CREATE DATASET `dv1`.`ds2` ON `b1`;"));
        assertTrue(ddl, ddl.contains("CREATE INDEX `ix1` ON `dv1`.`ds1`(`a`.`b`:string)"));
        // Each restored dataset is dropped before it is created again.
        assertTrue(ddl, ddl.indexOf("DROP DATASET `dv1`.`ds1`") < ddl.indexOf("CREATE DATASET `dv1`.`ds1`"));
    }

    @Test
    public void bucketRestoreRemapsDefaultScopeOfUnscopedDataset() throws Exception {
        JsonNode results =
                json("[{'dataverse':{'DataverseName':'dv1'},'datasets':[" + dataset("dv1", "ds", "b1", null, null, "")
                        + "]}]");
        // An unscoped dataset counts as scope _default, so remapping _default to s2 puts it on
        // collection _default of scope s2.
        String ddl = BackupUtil.buildBucketEntitiesRestoreStatements(request("/x?remap=_default:s2"), results, 2, "b1");
        assertTrue(ddl, ddl.contains("CREATE DATASET `dv1`.`ds` ON `b1`.`s2`.`_default`;"));
    }

    @Test
    public void bucketRestoreFiltersByScopeAndCollection() throws Exception {
        JsonNode results = json("[{'dataverse':{'DataverseName':'dv1'},'datasets':["
                + dataset("dv1", "in", "b1", "s1", "c1", "") + "," + dataset("dv1", "out", "b1", "s1", "c2", "")
                + "," + dataset("dv1", "def", "b1", null, null, "") + "]}]");
        // include=s1.c1 keeps only the dataset in that collection. The unscoped dataset counts as
        // scope _default, so it is left out too.
        String included =
                BackupUtil.buildBucketEntitiesRestoreStatements(request("/x?include=s1.c1"), results, 2, "b1");
        assertTrue(included, included.contains("`dv1`.`in`"));
        assertFalse(included, included.contains("`dv1`.`out`"));
        assertFalse(included, included.contains("`dv1`.`def`"));
        // exclude=s1 drops every dataset in scope s1 but keeps the unscoped one.
        String excluded = BackupUtil.buildBucketEntitiesRestoreStatements(request("/x?exclude=s1"), results, 2, "b1");
        assertFalse(excluded, excluded.contains("`dv1`.`in`"));
        assertTrue(excluded, excluded.contains("CREATE DATASET `dv1`.`def` ON `b1`;"));
    }

    @Test
    public void globalRestoreCreatesDataversesAndSynonyms() throws Exception {
        JsonNode results = json("[{'dataverse':{'DataverseName':'dv1'},'synonyms':[{'SynonymName':'syn',"
                + "'DataverseName':'dv1','ObjectName':'ds1','ObjectDataverseName':'dv1'}]},"
                + "{'dataverse':{'DataverseName':'Default'},'synonyms':[]}]");
        // The Default dataverse gets no CREATE DATAVERSE statement, while dv1 does.
        String ddl = BackupUtil.buildGlobalEntitiesRestoreStatements(results, 2);
        assertTrue(ddl, ddl.contains("CREATE DATAVERSE `dv1`"));
        assertFalse(ddl, ddl.contains("CREATE DATAVERSE `Default`"));
        // The expected text has two spaces between EXISTS and FOR, so this check depends on that
        // exact spacing.
        assertTrue(ddl, ddl.contains("CREATE ANALYTICS SYNONYM `dv1`.`syn` IF NOT EXISTS  FOR `dv1`.`ds1`;"));
    }

    @Test
    public void bucketBackupStatementCarriesBucketAndFilter() throws Exception {
        // A named scope matches only when ScopeName is present and equal. _default also matches a
        // dataset with no ScopeName at all.
        String stmt = BackupUtil.getBucketEntitiesBackupStatement(request("/x?include=s1.c1,_default"), "b1");
        assertTrue(stmt, stmt.contains("ds.BucketName = \"b1\""));
        assertTrue(stmt, stmt.contains("(ds.ScopeName IS KNOWN AND ds.ScopeName=\"s1\")"));
        assertTrue(stmt, stmt.contains("(ds.ScopeName IS UNKNOWN OR ds.ScopeName=\"_default\")"));
        assertTrue(stmt, stmt.contains("(ds.CollectionName IS KNOWN AND ds.CollectionName=\"c1\")"));
        // %22 decodes to a double quote, which must come out backslash-escaped in the string
        // literal. exclude wraps the match in NOT.
        String escaped = BackupUtil.getBucketEntitiesBackupStatement(request("/x?exclude=s%22x"), "b1");
        assertTrue(escaped, escaped.contains(" NOT ((ds.ScopeName IS KNOWN AND ds.ScopeName=\"s\\\"x\"))"));
    }

    @Test
    public void invalidBackupsAndOptionsAreRefused() throws Exception {
        // Each refused case in turn: datasets from two buckets when restoring b1, a dataset entry
        // with no indices, an index with one key but no key types, include mixed with exclude, a
        // scope remap mixed with a scope.collection remap, and include listing both a scope and a
        // collection inside it.
        JsonNode twoBuckets = json("[{'dataverse':{'DataverseName':'dv1'},'datasets':["
                + dataset("dv1", "a", "b1", null, null, "") + "," + dataset("dv1", "b", "b2", null, null, "") + "]}]");
        assertBackupError(() -> BackupUtil.buildBucketEntitiesRestoreStatements(request("/x"), twoBuckets, 2, "b1"));
        JsonNode noIndices = json("[{'dataverse':{'DataverseName':'dv1'},'datasets':[{'dataset':{}}]}]");
        assertBackupError(() -> BackupUtil.buildBucketEntitiesRestoreStatements(request("/x"), noIndices, 2, "b1"));
        JsonNode badIndex = json("[{'dataverse':{'DataverseName':'dv1'},'datasets':["
                + dataset("dv1", "a", "b1", null, null, "{'IndexName':'i','SearchKey':[['x']],'SearchKeyType':[]}")
                + "]}]");
        assertBackupError(() -> BackupUtil.buildBucketEntitiesRestoreStatements(request("/x"), badIndex, 2, "b1"));
        JsonNode ok = json("[{'dataverse':{'DataverseName':'dv1'},'datasets':[]}]");
        assertBackupError(
                () -> BackupUtil.buildBucketEntitiesRestoreStatements(request("/x?include=s&exclude=t"), ok, 2, "b"));
        assertBackupError(() -> BackupUtil.buildBucketEntitiesRestoreStatements(request("/x?remap=s:t,s.c:u.v"), ok,
                2, "b"));
        assertBackupError(() -> BackupUtil.getBucketEntitiesBackupStatement(request("/x?include=s,s.c"), "b"));
        // json("'2'") is the text node "2". The predicate is true for it because it is not an int,
        // and that result means refusal.
        assertBackupError(() -> BackupUtil.validateField(json("'2'"), "version", n -> !n.isInt()));
    }
}
