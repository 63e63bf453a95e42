/*
 * Parses SQL++ text with the parser from CBParserFactory and checks the statement objects it
 * returns: link, shadow dataset, external dataset and ALTER COLLECTION statements mixed with
 * ordinary ones. It also checks the names, options and defaults these objects carry. syntaxError
 * expects parsing to fail with PARSE_ERROR and returns the message, so the tests can check the
 * line and column it reports. The last test shows that a column is counted within the statement's
 * line, both in this parser's own statements and in the expressions inside them that the library
 * parser reads.
 */
package com.couchbase.analytics.lang.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.couchbase.analytics.lang.AlterKVCollectionStatement;
import com.couchbase.analytics.lang.AlterLinkStatement;
import com.couchbase.analytics.lang.ConnectLinkStatement;
import com.couchbase.analytics.lang.CreateLinkStatement;
import com.couchbase.analytics.lang.DisconnectLinkStatement;
import com.couchbase.analytics.lang.DropLinkStatement;
import com.couchbase.analytics.lang.ExternalDatasetDecl;
import com.couchbase.analytics.lang.ShadowDatasetDecl;
import com.couchbase.analytics.lang.ShadowDetailsDecl;

import java.util.List;
import java.util.Map;

import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.base.AbstractStatement;
import org.apache.asterix.lang.common.base.Statement;
import org.apache.asterix.lang.common.statement.CreateSynonymStatement;
import org.apache.asterix.lang.common.expression.RecordTypeDefinition;
import org.apache.asterix.lang.common.statement.DatasetDecl;
import org.apache.asterix.lang.common.statement.DataverseDecl;
import org.apache.asterix.lang.common.statement.DropDatasetStatement;
import org.apache.asterix.lang.common.statement.ExternalDetailsDecl;
import org.apache.asterix.lang.common.statement.Query;
import org.junit.Test;

public class CBSQLPPParserTest {

    private static List<Statement> parse(String text) throws CompilationException {
        // A new parser is made for each text, and the statements come back in the order they
        // appear in it.
        return new CBParserFactory().createParser(text).parse();
    }

    private static String syntaxError(String text) {
        try {
            parse(text);
        } catch (CompilationException e) {
            // A CompilationException with another code fails here, with its message shown.
            assertTrue(e.getMessage(), e.matches(ErrorCode.PARSE_ERROR));
            return e.getMessage();
        }
        // fail throws, so the return below is only there to satisfy the compiler.
        fail("no syntax error in " + text);
        return null;
    }

    @Test
    public void ownStatementsStandInOrderAmongLibraryStatements() throws Exception {
        // Eight statements: a USE, a SELECT and a DROP DATASET read by the library parser, and
        // five link statements placed among them.
        List<Statement> stmts = parse("USE dv;\n"
                + "CREATE LINK a.l IF NOT EXISTS TYPE couchbase WITH {\"hostname\": \"h\"};\n"
                + "SELECT 1;\nALTER LINK l WITH {\"encryption\": \"none\"};\nDROP LINK l IF EXISTS;\n"
                + "DROP DATASET x;\nCONNECT LINK Local(b1, 'b2'), r WITH {\"force\": true};\nDISCONNECT LINK Local;");
        assertEquals(8, stmts.size());
        assertTrue(stmts.get(0) instanceof DataverseDecl);
        CreateLinkStatement create = (CreateLinkStatement) stmts.get(1);
        assertEquals(DataverseName.createSinglePartName("a"), create.getDataverseName());
        assertEquals("l", create.getLinkName());
        // The source line is 2 because CREATE LINK follows "USE dv;" and a newline.
        assertEquals(2, ((AbstractStatement) create).getSourceLocation().getLine());
        assertTrue(stmts.get(2) instanceof Query);
        // The statement gives no dataverse, and the parser does not fill it in from the earlier
        // USE, so it stays null.
        assertNull(((AlterLinkStatement) stmts.get(3)).getDataverseName());
        assertTrue(((DropLinkStatement) stmts.get(4)).getIfExists());
        assertTrue(stmts.get(5) instanceof DropDatasetStatement);
        // CONNECT LINK with a list of buckets, a second link and a WITH object still parses as a
        // single statement.
        assertTrue(stmts.get(6) instanceof ConnectLinkStatement);
        assertTrue(stmts.get(7) instanceof DisconnectLinkStatement);
    }

    @Test
    public void shadowDatasetOnBucketOrCollection() throws Exception {
        List<Statement> stmts = parse("CREATE DATASET ds ON b;\n"
                + "CREATE DATASET dv.ds2 IF NOT EXISTS WITH {\"storage-block-compression\": {\"scheme\": \"snappy\"}} "
                + "ON `b`.s.c AT dv.r WHERE b.`type` = 'beer' AND b.abv > 5;\n"
                + "CREATE DATASET ds3(t) PRIMARY KEY id;");
        ShadowDatasetDecl first = (ShadowDatasetDecl) stmts.get(0);
        ShadowDetailsDecl details = (ShadowDetailsDecl) first.getDatasetDetailsDecl();
        assertEquals("ds", first.getName().getValue());
        // With no AT clause the link defaults to Local, and there is no scope and no WHERE clause.
        assertEquals("b", details.getBucketName());
        assertEquals("Local", details.getLinkName());
        assertNull(details.getScopeName());
        assertNull(details.getWhereClause());

        ShadowDatasetDecl second = (ShadowDatasetDecl) stmts.get(1);
        details = (ShadowDetailsDecl) second.getDatasetDetailsDecl();
        assertTrue(second.getIfNotExists());
        assertEquals(DataverseName.createSinglePartName("dv"), second.getDataverse());
        // The compression scheme comes from the WITH object that stands before ON.
        assertEquals("snappy", second.getDatasetCompressionScheme());
        assertEquals("s", details.getScopeName());
        assertEquals("c", details.getCollectionName());
        // The link's dataverse and name come from AT dv.r; b.s.c gives bucket, scope and
        // collection.
        assertEquals(DataverseName.createSinglePartName("dv"), details.getLinkDataverseName());
        assertEquals("r", details.getLinkName());
        // The WHERE text is kept exactly as written, backquotes included.
        assertEquals("b.`type` = 'beer' AND b.abv > 5", details.getWhereClauseExpressionBody());
        // A dataset with a type and a primary key is the library's form, not a shadow dataset.
        assertFalse(stmts.get(2) instanceof ShadowDatasetDecl);
    }

    @Test
    public void externalDatasetOnContainerAtLink() throws Exception {
        List<Statement> stmts = parse("CREATE EXTERNAL DATASET IF NOT EXISTS dv.ds(id int, title string) ON `my-books` "
                + "AT dv2.l USING \"data/\" WITH {\"format\": \"csv\", \"header\": true};\n"
                + "CREATE EXTERNAL DATASET ds2 ON c AT l;\n"
                + "CREATE EXTERNAL DATASET ds3(T) USING LINK ((\"name\"=\"l\"),(\"format\"=\"json\"));");
        ExternalDatasetDecl first = (ExternalDatasetDecl) stmts.get(0);
        assertTrue(first.getIfNotExists());
        assertEquals(DataverseName.createSinglePartName("dv"), first.getDataverse());
        assertTrue(first.getItemType() instanceof RecordTypeDefinition);
        ExternalDetailsDecl details = (ExternalDetailsDecl) first.getDatasetDetailsDecl();
        // Every property of the AT form is put into the details' property map: ON gives container,
        // USING gives definition, and AT gives name and dataverse.
        assertEquals("LINK", details.getAdapter());
        assertEquals(Map.of("container", "my-books", "definition", "data/", "name", "l", "dataverse", "dv2",
                "format", "csv", "header", "true"), details.getProperties());
        details = (ExternalDetailsDecl) ((ExternalDatasetDecl) stmts.get(1)).getDatasetDetailsDecl();
        // With no link dataverse and no USING, the dataverse and definition keys are absent.
        assertEquals(Map.of("container", "c", "name", "l"), details.getProperties());
        // the library's form is handed on
        DatasetDecl third = (DatasetDecl) stmts.get(2);
        assertFalse(third instanceof ExternalDatasetDecl);
        assertEquals("json", ((ExternalDetailsDecl) third.getDatasetDetailsDecl()).getProperties().get("format"));
    }

    @Test
    public void alterCollection() throws Exception {
        List<Statement> stmts =
                parse("ALTER COLLECTION b.s.c ENABLE ANALYTICS;alter collection b.s.c disable analytics with {};");
        AlterKVCollectionStatement enable = (AlterKVCollectionStatement) stmts.get(0);
        assertEquals("b", enable.getBucketName());
        assertEquals("s", enable.getScopeName());
        assertEquals("c", enable.getCollectionName());
        assertTrue(enable.isEnableAnalytics());
        assertFalse(((AlterKVCollectionStatement) stmts.get(1)).isEnableAnalytics());
        // as a backup writes it
        assertTrue(parse("CREATE ANALYTICS SYNONYM `dv`.`s` IF NOT EXISTS FOR `dv`.`ds`;")
                .get(0) instanceof CreateSynonymStatement);
    }

    @Test
    public void syntaxErrorsGiveTheLineAndColumn() {
        // "extra" starts at column 13; the message ends with a space after the period.
        assertTrue(syntaxError("DROP LINK l extra;").endsWith(
                "In line 1 >>DROP LINK l extra;<< Encountered <IDENTIFIER> \"extra\" at column 13. "));
        // the statements end with ';' like the library's
        assertTrue(syntaxError("DROP LINK l").contains("Encountered <EOF> at column 11."));
        // The type name is refused by the parser itself, at column 20.
        assertTrue(syntaxError("CREATE LINK l TYPE nosuchtype;").contains("\"nosuchtype\" at column 20."));
        // With only two name parts, the error points at the start of the name, column 18.
        assertTrue(syntaxError("ALTER COLLECTION b.s ENABLE ANALYTICS;").contains("\"b\" at column 18."));
        // an error in the WHERE expression is the library parser's, at its place in the statement
        assertTrue(syntaxError("SELECT 1;\nCREATE DATASET ds ON b WHERE b.x y;").contains(
                "In line 2 >>CREATE DATASET ds ON b WHERE b.x y;<< Encountered <IDENTIFIER> \"y\" at column 34."));
        // and in the item type of an external dataset
        assertTrue(syntaxError("SELECT 1;\nCREATE EXTERNAL DATASET IF NOT EXISTS ds(id int x) ON c AT l;").contains(
                "In line 2 >>CREATE EXTERNAL DATASET IF NOT EXISTS ds(id int x) ON c AT l;<< Encountered "
                        + "<IDENTIFIER> \"x\" at column 49."));
        // an earlier error in a library statement comes first
        assertTrue(syntaxError("SELECT 1 FROM;\nDROP LINK;").contains("In line 1 >>SELECT 1 FROM;<<"));
    }
}
