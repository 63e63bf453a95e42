/*
 * Checks the infer_schema aggregate descriptors directly through FunctionEval rather than through
 * a query. The documents are one JSON array decoded by decode_json. Each descriptor gets its
 * argument types as immutable state: an ordered list of fully open records, plus a fully open
 * record for the variant that takes a parameter object. Results are parsed back with Jackson and
 * inspected by JSON pointer, and the FunctionEval's warnings list checks the parameter rules.
 */
package com.couchbase.analytics.functions.inferschema;

import static com.couchbase.analytics.functions.FunctionEval.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import com.couchbase.analytics.functions.FunctionEval;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.asterix.om.types.AOrderedListType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.junit.Test;

/**
 * How infer_schema groups documents: one schema ("flavor") per shape, counts and samples per
 * field, shapes merged when they are similar enough, and the checks on its parameters.
 */
public class InferSchemaRulesTest {
    /**
     * Two documents with a number a (only one with c) and one with a string a, giving two shapes
     * by default.
     */
    private static final String DOCS = "[{\"a\":1,\"b\":\"x\"},{\"a\":2,\"b\":\"y\",\"c\":true},{\"a\":\"s\"}]";
    /**
     * ONE_ARG types the documents argument alone; TWO_ARGS adds the parameter object's type.
     */
    private static final Object[] ONE_ARG = { new AOrderedListType(RecordUtil.FULLY_OPEN_RECORD_TYPE, null) };
    private static final Object[] TWO_ARGS = { ONE_ARG[0], RecordUtil.FULLY_OPEN_RECORD_TYPE };
    /**
     * JUnit creates one instance per test method, so warnings start empty in each test.
     */
    private final FunctionEval f = new FunctionEval();
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void documentsOfOneShapeShareASchema() throws Exception {
        JsonNode schemas = mapper.readTree(f.eval(ScalarInferAggregateDescriptor.FACTORY, ONE_ARG, json(DOCS)));
        assertEquals(2, schemas.size());
        JsonNode numbers = schemas.get(0);
        assertEquals(2, numbers.get("#docs").asInt());
        assertEquals("number", numbers.at("/properties/a/type").asText());
        assertEquals("[1,2]", numbers.at("/properties/a/samples").toString());
        // c is in one of this schema's two documents: 1 of 2 is 50.0.
        assertEquals(50.0, numbers.at("/properties/c/%docs").asDouble(), 0.0);
        assertEquals("string", schemas.get(1).at("/properties/a/type").asText());
        // the sql- variant infers alike
        assertEquals(schemas, mapper.readTree(f.eval(ScalarSqlInferAggregateDescriptor.FACTORY, ONE_ARG, json(DOCS))));
    }

    @Test
    public void similarityMetricMergesShapes() throws Exception {
        JsonNode merged = mapper.readTree(f.eval(ScalarInferSimArgAggregateDescriptor.FACTORY, TWO_ARGS, json(DOCS),
                json("{\"similarity_metric\": 0.0}")));
        // Metric 0.0 merges all three documents into one schema.
        assertEquals(1, merged.size());
        assertEquals(3, merged.get(0).get("#docs").asInt());
        assertEquals("[\"number\",\"string\"]", merged.get(0).at("/properties/a/type").toString());
        // Per-type counts follow the type list: 2 number documents, then 1 string document.
        assertEquals("[2,1]", merged.get(0).at("/properties/a/#docs").toString());
    }

    @Test
    public void equalSamplesAreKeptOnce() throws Exception {
        // past five samples of v, the stream of a v value is taken again for the next w value
        StringBuilder items = new StringBuilder("{\"w\":\"y\",\"v\":\"z\"}");
        // Ten items with w x and distinct long v values are inserted before the last item, giving
        // 11 items whose w is x ten times and then y once.
        for (int i = 0; i < 10; i++) {
            items.insert(0, "{\"w\":\"x\",\"v\":\"a long value that outgrows a new stream " + i + "\"},");
        }
        JsonNode schemas = mapper.readTree(f.eval(ScalarInferAggregateDescriptor.FACTORY, ONE_ARG,
                json("[{\"items\":[" + items + "]}]")));
        // Pointer: schema 0, property items, its element schema at index 0, property w; x must
        // appear once.
        assertEquals("[\"x\",\"y\"]", schemas.at("/0/properties/items/items/0/properties/w/samples").toString());
    }

    @Test
    public void parametersAreChecked() throws Exception {
        JsonNode oneSample = mapper.readTree(f.eval(ScalarInferSimArgAggregateDescriptor.FACTORY, TWO_ARGS,
                json(DOCS), json("{\"num_sample_values\": 1}")));
        // num_sample_values 1 keeps only the first sample of a.
        assertEquals("[1]", oneSample.get(0).at("/properties/a/samples").toString());
        // an unknown parameter only warns
        f.eval(ScalarInferSimArgAggregateDescriptor.FACTORY, TWO_ARGS, json(DOCS), json("{\"colour\": 1}"));
        // The unknown key colour adds exactly one warning, and the earlier call added none.
        assertEquals(Collections.singletonList("CBAS49"), f.warnings);
        try {
            f.eval(ScalarInferSimArgAggregateDescriptor.FACTORY, TWO_ARGS, json(DOCS),
                    json("{\"num_sample_values\": \"many\"}"));
            fail();
        } catch (HyracksDataException e) {
            // A non-numeric num_sample_values throws instead of warning; FunctionQueriesTest sees
            // the same case as error code 50.
            assertTrue(e.getMessage(), e.getMessage().startsWith("CBAS0050"));
        }
    }

    @Test
    public void onlyObjectsCanBeInferred() throws Exception {
        try {
            // The array's elements are numbers, not objects, so evaluation must throw rather than
            // return a schema.
            f.eval(ScalarInferAggregateDescriptor.FACTORY, ONE_ARG, json("[1, 2]"));
            fail();
        } catch (HyracksDataException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("ASX0005"));
        }
    }
}
