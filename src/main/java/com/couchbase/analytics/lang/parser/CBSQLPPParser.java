/*
 * Splits the input into statements by tokenizing it once with the library's token manager and
 * cutting at each ';' and at the end. Statements that isOwnStatement accepts are read by
 * StatementReader into this package's statement objects, and their text is blanked in a copy of
 * the input. The copy goes to one library parser, and merge puts both lists back in text order by
 * source location. Inside these statements, WITH records, WHERE conditions and item types are
 * parsed by library parsers on texts that keep their positions. The other IParser methods pass the
 * whole input to a new library parser. The warning methods read the parser last made by stock().
 */
package com.couchbase.analytics.lang.parser;

import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.AT;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.COLLECTION;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.COMMA;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.CONNECT;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.CREATE;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.DATASET;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.DISCONNECT;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.DOT;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.DROP;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.EOF;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.EXISTS;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.EXTERNAL;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.IDENTIFIER;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.IF;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.LEFTBRACE;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.LEFTPAREN;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.NOT;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.ON;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.QUOTED_STRING;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.RIGHTBRACE;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.RIGHTPAREN;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.SEMICOLON;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.STRING_LITERAL;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.SYNONYM;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.TYPE;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.USING;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.WHERE;
import static org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants.WITH;

import com.couchbase.analytics.adapter.AnalyticsAdapterFactory;
import com.couchbase.analytics.lang.AlterKVCollectionStatement;
import com.couchbase.analytics.lang.AlterLinkStatement;
import com.couchbase.analytics.lang.ConnectLinkStatement;
import com.couchbase.analytics.lang.ConnectionArgument;
import com.couchbase.analytics.lang.CreateLinkStatement;
import com.couchbase.analytics.lang.DisconnectLinkStatement;
import com.couchbase.analytics.lang.DropLinkStatement;
import com.couchbase.analytics.lang.ExternalDatasetDecl;
import com.couchbase.analytics.lang.ShadowDatasetDecl;
import com.couchbase.analytics.lang.ShadowDetailsDecl;
import com.couchbase.analytics.metadata.Link;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.functions.FunctionSignature;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.base.AbstractStatement;
import org.apache.asterix.lang.common.base.Expression;
import org.apache.asterix.lang.common.base.IParser;
import org.apache.asterix.lang.common.base.Statement;
import org.apache.asterix.lang.common.clause.WhereClause;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.lang.common.expression.TypeExpression;
import org.apache.asterix.lang.common.statement.DatasetDecl;
import org.apache.asterix.lang.common.statement.ExternalDetailsDecl;
import org.apache.asterix.lang.common.statement.FunctionDecl;
import org.apache.asterix.lang.common.statement.ViewDecl;
import org.apache.asterix.lang.common.util.ConfigurationUtil;
import org.apache.asterix.lang.common.util.ExpressionUtils;
import org.apache.asterix.lang.sqlpp.parser.JavaCharStream;
import org.apache.asterix.lang.sqlpp.parser.SQLPPParserConstants;
import org.apache.asterix.lang.sqlpp.parser.SQLPPParserTokenManager;
import org.apache.asterix.lang.sqlpp.parser.SqlppParserFactory;
import org.apache.asterix.lang.sqlpp.parser.Token;
import org.apache.asterix.lang.sqlpp.parser.TokenMgrError;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.exceptions.Warning;

/**
 * The SQL++ parser of this dialect. It reads the statements that this package adds (links, shadow
 * datasets and collection enablement) itself and hands every other statement to the SQL++ parser
 * of the library: the text given to that parser keeps every other statement in place and blanks
 * the statements read here, so line and column numbers, and the state the library's parser keeps
 * from one statement to the next (the dataverse in use), stay as in the original text. The
 * library's parser also gets CREATE ANALYTICS SYNONYM, which backups write, as CREATE SYNONYM.
 * External datasets on a link are read here too; the library's CREATE EXTERNAL DATASET ... USING
 * form is handed on.
 */
public class CBSQLPPParser implements IParser {

    /**
     * One factory makes every library parser here; each text gets its own parser.
     */
    private static final SqlppParserFactory STOCK = new SqlppParserFactory();
    /**
     * Matches the start of a library error message: group 1 is the line number and group 2 the
     * line's text between ">>" and "<<". DOTALL lets that text span line breaks.
     */
    private static final Pattern LINE_IN_MESSAGE = Pattern.compile("In line (\\d+) >>(.*?)<<", Pattern.DOTALL);

    /**
     * The input; all token offsets and lineText refer to it, never to the blanked copies.
     */
    private final String text;
    /**
     * Entry k is the offset where line k+1 starts, so 1-based token lines index it as line - 1.
     */
    private final int[] lineStarts;
    /**
     * Null until a method calls stock(). It is then replaced on every call, so warnings come only
     * from the latest library parser. The parsers made in itemType and expression do not go
     * through it.
     */
    private IParser stockParser;

    public CBSQLPPParser(String text) {
        this.text = text;
        // Computed once, because offset, endOffset and lineText all need it.
        this.lineStarts = lineStarts(text);
    }

    public CBSQLPPParser(Reader reader) {
        // The whole reader is read into memory first. An IOException surfaces as an
        // IllegalStateException from this constructor.
        this(readAll(reader));
    }

    @Override
    public List<Statement> parse() throws CompilationException {
        List<Token> tokens;
        try {
            // The token list always ends with exactly one EOF token, so the loop below always ends
            // a last statement.
            tokens = tokenize(text);
        } catch (TokenMgrError e) {
            // the library's parser reports lexical errors in its own form
            return stock(text).parse();
        }
        // The copy handed to the library parser; only statements read here and the ANALYTICS word
        // are blanked in it.
        char[] stockText = text.toCharArray();
        List<Statement> own = new ArrayList<>();
        // Index of the first token of the statement being scanned.
        int start = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            // A statement ends at its ';' token or, for the last one without ';', at EOF.
            if (t.kind != SEMICOLON && t.kind != EOF) {
                continue;
            }
            // Needs at least three tokens before the terminator. Only the word ANALYTICS is
            // blanked, e.g. "CREATE ANALYTICS SYNONYM s FOR d;" reaches the library as "CREATE
            // SYNONYM s FOR d;".
            if (i > start + 2 && tokens.get(start).kind == CREATE
                    && isWord(tokens.get(start + 1), CBLangConstants.ANALYTICS)
                    && tokens.get(start + 2).kind == SYNONYM) {
                // CREATE ANALYTICS SYNONYM (as a backup writes it) is the library's CREATE SYNONYM
                blank(stockText, offset(tokens.get(start + 1)), endOffset(tokens.get(start + 1)));
            } else if (i > start && isOwnStatement(tokens, start)) {
                Statement stmt;
                try {
                    // The sublist includes the terminator. read() expects ';' there, so a
                    // statement of this dialect that ends at EOF fails with "<EOF>".
                    stmt = new StatementReader(tokens.subList(start, i + 1)).read();
                } catch (ParseException e) {
                    // an error in an earlier statement comes first
                    stock(new String(stockText, 0, offset(tokens.get(start)))).parse();
                    // The message is already in the library's form, built by error() or
                    // parseError().
                    throw new CompilationException(ErrorCode.PARSE_ERROR, e.getMessage());
                }
                ((AbstractStatement) stmt).setSourceLocation(location(tokens.get(start)));
                // The statement's first token gives the location that merge sorts by.
                own.add(stmt);
                // Blanking starts at the first token, so comments and whitespace before it stay in
                // the library's text. For EOF the rest of the input is blanked.
                blank(stockText, offset(tokens.get(start)), t.kind == EOF ? stockText.length : endOffset(t));
            }
            // Tokens after a CREATE ANALYTICS SYNONYM or a library statement are left untouched
            // and skipped here.
            start = i + 1;
        }
        // Sees every library statement at its input position, with the dataverse state it keeps
        // running across them as usual.
        List<Statement> statements = stock(new String(stockText)).parse();
        // When no statement was read here, the library's list is returned as is.
        return own.isEmpty() ? statements : merge(statements, own);
    }

    @Override
    public Expression parseExpression() throws CompilationException {
        // Expressions, identifiers and bodies use the unmodified input; no statement of this
        // dialect is recognized here.
        return stock(text).parseExpression();
    }

    @Override
    public List<String> parseMultipartIdentifier() throws CompilationException {
        return stock(text).parseMultipartIdentifier();
    }

    @Override
    public FunctionDecl parseFunctionBody(FunctionSignature signature, List<String> paramNames, boolean isStored)
            throws CompilationException {
        return stock(text).parseFunctionBody(signature, paramNames, isStored);
    }

    @Override
    public ViewDecl parseViewBody(DatasetFullyQualifiedName viewName) throws CompilationException {
        return stock(text).parseViewBody(viewName);
    }

    @Override
    public void getWarnings(IWarningCollector warningCollector) {
        // Nothing is reported when no library parser has been created yet.
        if (stockParser != null) {
            stockParser.getWarnings(warningCollector);
        }
    }

    @Override
    public void getWarnings(Collection<? super Warning> outWarnings, long maxWarnings) {
        if (stockParser != null) {
            stockParser.getWarnings(outWarnings, maxWarnings);
        }
    }

    @Override
    public long getTotalWarningsCount() {
        // Zero when no library parser has been created yet.
        return stockParser != null ? stockParser.getTotalWarningsCount() : 0;
    }

    private IParser stock(String stockText) {
        // Overwrites the previous parser, so warnings of an earlier call are no longer reachable.
        stockParser = STOCK.createParser(stockText);
        return stockParser;
    }

    /**
     * The statements read here start with CREATE|ALTER|DROP LINK, CONNECT|DISCONNECT LINK,
     * ALTER COLLECTION, CREATE DATASET|COLLECTION [name] [IF NOT EXISTS] followed by WITH or ON, or
     * CREATE EXTERNAL DATASET|COLLECTION with ON (the library's form has USING first).
     */
    private static boolean isOwnStatement(List<Token> tokens, int start) {
        // The caller ensures the second token exists; it may be the terminator itself.
        Token first = tokens.get(start);
        Token second = tokens.get(start + 1);
        // ALTER and LINK are not token kinds here, so they are matched as identifier words.
        boolean alter = isWord(first, "ALTER");
        if ((first.kind == CREATE || first.kind == DROP || alter || first.kind == CONNECT
                || first.kind == DISCONNECT) && isWord(second, "LINK")) {
            return true;
        }
        if (alter) {
            // Any other ALTER statement goes to the library.
            return second.kind == COLLECTION;
        }
        if (first.kind == CREATE && second.kind == EXTERNAL
                && (kind(tokens, start + 2) == DATASET || kind(tokens, start + 2) == COLLECTION)) {
            // Parentheses are counted so that a word inside the item type, e.g. "(t)", is not
            // taken as ON or USING. E.g. "CREATE EXTERNAL DATASET d(t) ON c AT l;" gives true,
            // while "... d(t) USING s3 (...)" gives false.
            int depth = 0;
            // kind() reads past the list's end as EOF, so the scan stops there too.
            for (int i = start + 3; kind(tokens, i) != SEMICOLON && kind(tokens, i) != EOF; i++) {
                int kind = tokens.get(i).kind;
                depth += kind == LEFTPAREN ? 1 : kind == RIGHTPAREN ? -1 : 0;
                if (depth == 0 && (kind == ON || kind == USING)) {
                    return kind == ON;
                }
            }
            // Neither ON nor USING before the end: the library's parser gets it and reports the
            // error.
            return false;
        }
        if (first.kind != CREATE || (second.kind != DATASET && second.kind != COLLECTION)) {
            return false;
        }
        // DATASET or COLLECTION is not the terminator, so start + 2 exists. After a DOT the list
        // still holds at least one token (EOF at the end).
        int i = start + 2;
        // Skips an optional qualified name, e.g. for "CREATE DATASET dv.ds IF NOT EXISTS ON b;"
        // the index passes dv, '.', ds and IF NOT EXISTS, then finds ON and returns true.
        while (isIdentifier(tokens.get(i)) && kind(tokens, i + 1) == DOT) {
            i += 2;
        }
        if (isIdentifier(tokens.get(i))) {
            i++;
        }
        if (kind(tokens, i) == IF && kind(tokens, i + 1) == NOT && kind(tokens, i + 2) == EXISTS) {
            i += 3;
        }
        // Any other token here, e.g. '(' in "CREATE DATASET ds(t) PRIMARY KEY id;", leaves the
        // statement to the library.
        return kind(tokens, i) == WITH || kind(tokens, i) == ON;
    }

    private static int kind(List<Token> tokens, int i) {
        // Indexes past the end read as EOF.
        return i < tokens.size() ? tokens.get(i).kind : EOF;
    }

    /**
     * Reads one statement of this dialect from its tokens; like the library's statements, it ends
     * with ';'.
     */
    private final class StatementReader {
        /**
         * One statement's tokens; the last is its ';' or EOF token.
         */
        private final List<Token> tokens;
        /**
         * Index of the next token to read; next() never moves it past the last token.
         */
        private int pos;

        StatementReader(List<Token> tokens) {
            this.tokens = tokens;
        }

        Statement read() throws ParseException, CompilationException {
            // isOwnStatement has already chosen the form, so each branch below can skip words it
            // knows are there: DROP, CONNECT and DISCONNECT are always followed by LINK, and the
            // final else is ALTER COLLECTION.
            Token first = next();
            Statement stmt;
            if (first.kind == CREATE && isWord(peek(), "LINK")) {
                next();
                List<String> name = qualifiedName();
                boolean ifNotExists = ifNotExists();
                expect(TYPE);
                Token typeToken = next();
                // Only an identifier is looked up by public id. Another token kind, or an unknown
                // id, reaches the error at the type token.
                Link.LinkType type = isIdentifier(typeToken) ? Link.LinkType.findByPublicId(identifier(typeToken))
                        : null;
                if (type == null) {
                    throw error(typeToken);
                }
                // A one-part name gives a null dataverse.
                stmt = new CreateLinkStatement(dataverse(name), last(name), type, optionalWith(), ifNotExists);
            } else if (first.kind == CREATE && peek().kind == EXTERNAL) {
                stmt = externalDataset();
            } else if (first.kind == CREATE) {
                stmt = shadowDataset();
            } else if (first.kind == DROP) {
                next();
                List<String> name = qualifiedName();
                boolean ifExists = peek().kind == IF;
                if (ifExists) {
                    next();
                    expect(EXISTS);
                }
                stmt = new DropLinkStatement(dataverse(name), last(name), ifExists);
            } else if (first.kind == CONNECT || first.kind == DISCONNECT) {
                next();
                List<ConnectionArgument> args = new ArrayList<>();
                // Example: "CONNECT LINK l1(b1, "b2"), dv.l2;" gives two arguments, l1 with [b1,
                // b2] and dv / l2 with no buckets.
                do {
                    List<String> name = qualifiedName();
                    args.add(new ConnectionArgument(dataverse(name), last(name), bucketList()));
                } while (accept(COMMA));
                // Only CONNECT reads a WITH. After DISCONNECT a WITH is left for
                // expect(SEMICOLON), which reports it.
                stmt = first.kind == CONNECT ? new ConnectLinkStatement(args, optionalWith())
                        : new DisconnectLinkStatement(args);
            } else if (isWord(peek(), "LINK")) {
                next();
                List<String> name = qualifiedName();
                expect(WITH);
                stmt = new AlterLinkStatement(dataverse(name), last(name), record());
            } else {
                // ALTER COLLECTION bucket.scope.collection ENABLE|DISABLE ANALYTICS [WITH {...}].
                expect(COLLECTION);
                Token at = peek();
                List<String> name = qualifiedName();
                // Any name other than three parts is reported at its first token.
                if (name.size() != 3) {
                    throw error(at);
                }
                // ENABLE, DISABLE and ANALYTICS are identifier words, compared ignoring case.
                boolean enable = isWord(peek(), CBLangConstants.ENABLE);
                if (!enable && !isWord(peek(), CBLangConstants.DISABLE)) {
                    throw error(peek());
                }
                next();
                if (!isWord(peek(), CBLangConstants.ANALYTICS)) {
                    throw error(peek());
                }
                next();
                stmt = new AlterKVCollectionStatement(name.get(0), name.get(1), name.get(2), enable, optionalWith());
            }
            // Every form must end here. Trailing tokens, or an EOF end, are reported at the token
            // found.
            expect(SEMICOLON);
            return stmt;
        }

        /**
         * CREATE DATASET|COLLECTION [[dv.]name] [IF NOT EXISTS] [WITH {...}] ON bucket[.scope.collection]
         * [AT [dv.]link] [WHERE expr]
         */
        private Statement shadowDataset() throws ParseException, CompilationException {
            // Skips DATASET or COLLECTION; CREATE was read by read().
            next();
            // Without a name, both the dataverse and the name passed on are null.
            List<String> name = isIdentifier(peek()) ? qualifiedName() : null;
            boolean ifNotExists = ifNotExists();
            RecordConstructor with = optionalWith();
            expect(ON);
            // Kept so that a wrong part count is reported at the source's first token.
            Token bucketToken = peek();
            List<String> source = qualifiedName();
            // Example: "b" names a bucket, "b.s.c" a bucket, scope and collection, and "b.s" is an
            // error.
            if (source.size() != 1 && source.size() != 3) {
                throw error(bucketToken);
            }
            List<String> link = null;
            if (accept(AT)) {
                link = qualifiedName();
            }
            WhereClause where = null;
            String whereBody = null;
            if (accept(WHERE)) {
                // The WHERE condition takes every token up to the terminator.
                int from = pos;
                int to = tokens.size() - 1;
                // Nothing after WHERE is reported at the terminator.
                if (from == to) {
                    throw error(peek());
                }
                where = new WhereClause(expression(from, to));
                // The raw source text from the condition's first token to its last, including
                // comments between them.
                whereBody = text.substring(offset(tokens.get(from)), endOffset(tokens.get(to - 1)));
                // Leaves the terminator for expect(SEMICOLON) in read().
                pos = to;
            }
            boolean collection = source.size() == 3;
            ShadowDetailsDecl details = new ShadowDetailsDecl(link == null ? null : dataverse(link),
                    link == null ? null : last(link), source.get(0), collection ? source.get(1) : null,
                    collection ? source.get(2) : null, where, whereBody);
            return new ShadowDatasetDecl(name == null ? null : dataverse(name), name == null ? null : last(name),
                    details, with, ifNotExists);
        }

        /**
         * CREATE EXTERNAL DATASET|COLLECTION [IF NOT EXISTS] [dv.]name [IF NOT EXISTS] [(type)]
         * ON container AT [dv.]link [USING "definition"] [WITH {...}]: the details of the LINK
         * adapter hold the WITH fields, the container, the definition and the link's name and
         * dataverse (the dataset's dataverse when the link's name has none, set on execution).
         */
        private Statement externalDataset() throws ParseException, CompilationException {
            // Skips EXTERNAL, then DATASET or COLLECTION.
            next();
            next();
            boolean ifNotExists = ifNotExists();
            List<String> name = qualifiedName();
            // IF NOT EXISTS is accepted before the name, after it, or both; either sets the flag.
            ifNotExists |= ifNotExists();
            TypeExpression itemType = peek().kind == LEFTPAREN ? itemType() : null;
            expect(ON);
            // The container may be an identifier or a string literal.
            String container = name();
            expect(AT);
            List<String> link = qualifiedName();
            String definition = null;
            if (accept(USING)) {
                // The definition must be a string literal; it is stored unquoted.
                Token t = next();
                if (t.kind != STRING_LITERAL) {
                    throw error(t);
                }
                definition = unquote(t.image);
            }
            RecordConstructor with = optionalWith();
            Map<String, String> properties = new HashMap<>();
            if (with != null) {
                // WITH fields go in first, so the container, definition and link entries put below
                // replace WITH fields with the same keys.
                properties.putAll(ConfigurationUtil.toProperties(ExpressionUtils.toNode(with)));
            }
            properties.put(CBLangConstants.EXTERNAL_PROPERTY_CONTAINER, container);
            if (definition != null) {
                properties.put(CBLangConstants.EXTERNAL_PROPERTY_DEFINITION, definition);
            }
            properties.put(AnalyticsAdapterFactory.EXTERNAL_PROPERTY_LINK_NAME, last(link));
            // The link's dataverse is stored only for a qualified link name, in canonical form.
            if (link.size() > 1) {
                properties.put(AnalyticsAdapterFactory.EXTERNAL_PROPERTY_LINK_DATAVERSE_NAME,
                        dataverse(link).getCanonicalForm());
            }
            ExternalDetailsDecl details = new ExternalDetailsDecl();
            details.setAdapter(AnalyticsAdapterFactory.EXTERNAL_ADAPTER_LINK);
            details.setProperties(properties);
            // A one-part dataset name gives a null dataverse here.
            return new ExternalDatasetDecl(dataverse(name), last(name), itemType, details, ifNotExists);
        }

        /**
         * The item type in parentheses, a type name or an inline record type, read by the
         * library's parser in an external dataset statement of its own form that keeps the place of
         * this one: this statement up to the type without IF NOT EXISTS, then an adapter.
         */
        private TypeExpression itemType() throws ParseException {
            // Index after the ')' that closes the type's '('.
            int end = closing(LEFTPAREN, RIGHTPAREN);
            char[] typeText =
                    (text.substring(0, endOffset(tokens.get(end - 1))) + " USING a ((\"p\"=\"v\"));").toCharArray();
            // Blanking the text before this statement keeps line and column numbers while the
            // library sees this statement alone.
            blank(typeText, 0, offset(tokens.get(0)));
            // Tokens before pos are those before '(', including any IF NOT EXISTS read before or
            // after the name.
            for (Token t : tokens.subList(0, pos)) {
                if (t.kind == IF || t.kind == NOT || t.kind == EXISTS) {
                    blank(typeText, offset(t), endOffset(t));
                }
            }
            TypeExpression type;
            try {
                // The blanked text holds one statement, so the first result is its DatasetDecl.
                type = ((DatasetDecl) STOCK.createParser(new String(typeText)).parse().get(0)).getItemType();
            } catch (CompilationException e) {
                throw parseError(e);
            }
            // Continues after the ')'.
            pos = end;
            return type;
        }

        /**
         * [( bucket [, bucket]* )]; the names are identifiers or string literals.
         */
        private List<String> bucketList() throws ParseException {
            if (!accept(LEFTPAREN)) {
                // Without '(' the list is empty, and ConnectionArgument prints it as "[]".
                return Collections.emptyList();
            }
            List<String> buckets = new ArrayList<>();
            do {
                buckets.add(name());
            } while (accept(COMMA));
            expect(RIGHTPAREN);
            return buckets;
        }

        /**
         * A name given as an identifier or a string literal.
         */
        private String name() throws ParseException {
            Token t = next();
            if (t.kind == STRING_LITERAL) {
                return unquote(t.image);
            } else if (isIdentifier(t)) {
                return identifier(t);
            }
            throw error(t);
        }

        private List<String> qualifiedName() throws ParseException {
            List<String> parts = new ArrayList<>();
            // Each part is an identifier, quoted ones unquoted, and the list always holds at least
            // one part.
            parts.add(identifier(expectIdentifier()));
            while (accept(DOT)) {
                parts.add(identifier(expectIdentifier()));
            }
            return parts;
        }

        private boolean ifNotExists() throws ParseException {
            // IF must be followed by NOT EXISTS, or expect reports the token found.
            if (!accept(IF)) {
                return false;
            }
            expect(NOT);
            expect(EXISTS);
            return true;
        }

        private RecordConstructor optionalWith() throws ParseException {
            return accept(WITH) ? record() : null;
        }

        /**
         * A record constructor, from '{' to its matching '}', read by the library's parser.
         */
        private RecordConstructor record() throws ParseException {
            Token open = peek();
            if (open.kind != LEFTBRACE) {
                throw error(open);
            }
            // The token at pos is '{', so closing returns the index after its matching '}'.
            int end = closing(LEFTBRACE, RIGHTBRACE);
            Expression expr = expression(pos, end);
            pos = end;
            // Any other expression, e.g. from a body that does not form a record constructor, is
            // reported at the '{'.
            if (!(expr instanceof RecordConstructor)) {
                throw error(open);
            }
            return (RecordConstructor) expr;
        }

        /**
         * The index after the token that closes the one at pos; the statement's end before it is
         * an error.
         */
        private int closing(int open, int close) throws ParseException {
            // The first token opens, so depth is 1 after it. Other bracket kinds are not counted.
            // E.g. for "( a ( b ) )" at pos the result is pos + 6.
            int depth = 0;
            int end = pos;
            do {
                int kind = tokens.get(end).kind;
                // A terminator before the match means the bracket is never closed.
                if (kind == SEMICOLON || kind == EOF) {
                    throw error(tokens.get(end));
                }
                depth += kind == open ? 1 : kind == close ? -1 : 0;
                end++;
            } while (depth > 0);
            return end;
        }

        /**
         * Parses tokens [from, to) in parentheses as one expression with the library's parser, on a
         * text that keeps their place, so that positions in the expression and in its errors are
         * those of the statement; the closing parenthesis stands where the next token starts.
         */
        private Expression expression(int from, int to) throws ParseException {
            // Offset of the first token of the expression.
            int begin = offset(tokens.get(from));
            // The ')' is placed where token to starts, after any whitespace or comments before it.
            char[] exprText = (text.substring(0, offset(tokens.get(to))) + ")").toCharArray();
            blank(exprText, 0, begin);
            int open = begin - 1;
            // Walks back over line breaks so that the '(' replaces a blanked character on the same
            // line. A preceding token (WITH or WHERE) always exists, so the walk stops. E.g.
            // "WHERE\nx > 1" puts '(' in place of the E of WHERE, and x keeps its line and column.
            while (exprText[open] == '\n' || exprText[open] == '\r') {
                open--;
            }
            exprText[open] = '(';
            try {
                return STOCK.createParser(new String(exprText)).parseExpression();
            } catch (CompilationException e) {
                throw parseError(e);
            }
        }

        /**
         * The error of the library's parser on a text made from this statement, with the line's
         * text of the statement.
         */
        private ParseException parseError(CompilationException e) {
            // Library parse errors carry their message as the first parameter when present.
            String message = e.getParams().length > 0 ? String.valueOf(e.getParams()[0]) : e.getMessage();
            Matcher m = LINE_IN_MESSAGE.matcher(message);
            // The line text in the message is that of the blanked text, so it is replaced by the
            // same line of the input. A message not starting with "In line" is kept as is.
            return new ParseException(m.lookingAt()
                    ? message.substring(0, m.start(2)) + lineText(Integer.parseInt(m.group(1)))
                            + message.substring(m.end(2))
                    : message);
        }

        private Token peek() {
            // Past the end, pos already rests on the terminator, so peek returns it.
            return tokens.get(pos);
        }

        private Token next() {
            Token t = tokens.get(pos);
            // Stays on the last token, so reading past the end keeps returning the terminator, and
            // errors name ';' or <EOF>.
            if (pos < tokens.size() - 1) {
                pos++;
            }
            return t;
        }

        private boolean accept(int kind) {
            // A token that does not match is not consumed.
            if (peek().kind == kind) {
                next();
                return true;
            }
            return false;
        }

        private void expect(int kind) throws ParseException {
            if (!accept(kind)) {
                // Reported at the unexpected token, which stays unread.
                throw error(peek());
            }
        }

        private Token expectIdentifier() throws ParseException {
            // The token is consumed even when it is not an identifier.
            Token t = next();
            if (!isIdentifier(t)) {
                throw error(t);
            }
            return t;
        }
    }

    private static boolean isWord(Token t, String word) {
        // Words such as LINK and ALTER come as IDENTIFIER tokens; a quoted identifier is a
        // QUOTED_STRING and never matches.
        return t.kind == IDENTIFIER && t.image.equalsIgnoreCase(word);
    }

    private static boolean isIdentifier(Token t) {
        // Names may be plain or quoted identifiers.
        return t.kind == IDENTIFIER || t.kind == QUOTED_STRING;
    }

    private static String identifier(Token t) {
        return t.kind == QUOTED_STRING ? unquote(t.image) : t.image;
    }

    private static String last(List<String> name) {
        // Names from qualifiedName always have at least one part.
        return name.get(name.size() - 1);
    }

    private static DataverseName dataverse(List<String> name) throws ParseException {
        // Example: ["a", "b", "l"] gives dataverse a.b, and last gives l; a one-part name gives
        // null.
        if (name.size() < 2) {
            return null;
        }
        try {
            return DataverseName.create(name, 0, name.size() - 1);
        } catch (AsterixException e) {
            throw new ParseException(e.getMessage());
        }
    }

    /**
     * Removes the quotes of a quoted identifier or string literal and resolves its escapes.
     */
    private static String unquote(String image) {
        StringBuilder sb = new StringBuilder(image.length());
        // Skips the first and last characters, the quotes.
        for (int i = 1; i < image.length() - 1; i++) {
            char c = image.charAt(i);
            // A backslash just before the closing quote is kept as is.
            if (c == '\\' && i + 1 < image.length() - 1) {
                char e = image.charAt(++i);
                switch (e) {
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'u':
                        c = (char) Integer.parseInt(image.substring(i + 1, i + 5), 16);
                        i += 4;
                        break;
                    default:
                        // Any other escaped character stands for itself, e.g. \" gives ".
                        c = e;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The error in the form of the library's parser: line, the line's text, the token and its column.
     */
    private ParseException error(Token t) {
        String found;
        if (t.kind == EOF) {
            found = "<EOF>";
        } else if (SQLPPParserConstants.tokenImage[t.kind].startsWith("<")) {
            found = SQLPPParserConstants.tokenImage[t.kind] + " \"" + t.image + "\"";
        } else {
            found = "\"" + t.image + "\"";
        }
        return new ParseException("In line " + t.beginLine + " >>" + lineText(t.beginLine) + "<< Encountered " + found
                + " at column " + t.beginColumn + ". ");
    }

    private String lineText(int line) {
        // Lines are 1-based: line k ends where line k+1 starts, and the last line ends at the end
        // of the text. Trailing line breaks are dropped.
        int lineEnd = line < lineStarts.length ? lineStarts[line] : text.length();
        return text.substring(lineStarts[line - 1], lineEnd).replaceAll("[\r\n]+$", "");
    }

    private static List<Token> tokenize(String text) {
        SQLPPParserTokenManager tokenManager = new SQLPPParserTokenManager(new JavaCharStream(new StringReader(text)));
        // The token manager is given an empty map for hints before any token is read.
        tokenManager.hintCollector = new HashMap<>();
        List<Token> tokens = new ArrayList<>();
        Token t;
        do {
            t = tokenManager.getNextToken();
            // A lexical error propagates as TokenMgrError to parse, which then lets the library
            // report it.
            tokens.add(t);
        } while (t.kind != EOF);
        return tokens;
    }

    /**
     * Orders both lists by their start in the text.
     */
    private static List<Statement> merge(List<Statement> stock, List<Statement> own) {
        List<Statement> all = new ArrayList<>(stock.size() + own.size());
        int s = 0;
        for (Statement o : own) {
            SourceLocation ol = ((AbstractStatement) o).getSourceLocation();
            // A library statement without a location counts as earlier.
            while (s < stock.size() && before(((AbstractStatement) stock.get(s)).getSourceLocation(), ol)) {
                all.add(stock.get(s++));
            }
            all.add(o);
        }
        all.addAll(stock.subList(s, stock.size()));
        return all;
    }

    private static boolean before(SourceLocation a, SourceLocation b) {
        // Strictly earlier by line, then column. Blanking means the two lists never share a start.
        return a == null || a.getLine() < b.getLine() || (a.getLine() == b.getLine() && a.getColumn() < b.getColumn());
    }

    private static SourceLocation location(Token t) {
        return new SourceLocation(t.beginLine, t.beginColumn);
    }

    private int offset(Token t) {
        return t.kind == EOF ? text.length() : lineStarts[t.beginLine - 1] + t.beginColumn - 1;
    }

    private int endOffset(Token t) {
        return lineStarts[t.endLine - 1] + t.endColumn;
    }

    /**
     * Replaces [from, to) by blanks, keeping line breaks.
     */
    private static void blank(char[] chars, int from, int to) {
        for (int i = from; i < to; i++) {
            // Keeping line breaks keeps the lines and columns of all later text unchanged.
            if (chars[i] != '\n' && chars[i] != '\r') {
                chars[i] = ' ';
            }
        }
    }

    /**
     * Offsets at which lines start; a line ends at "\n", "\r" or "\r\n", as in the token positions.
     */
    private static int[] lineStarts(String text) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // "\r\n" counts as one break: its '\r' adds nothing and the '\n' adds the start. E.g.
            // "a\r\nb\rc" gives [0, 3, 5].
            if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
                starts.add(i + 1);
            }
        }
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }

    private static String readAll(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        try {
            // The reader is read to its end and not closed here.
            for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                sb.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
