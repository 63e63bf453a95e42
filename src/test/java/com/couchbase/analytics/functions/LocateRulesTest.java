package com.couchbase.analytics.functions;

import static com.couchbase.analytics.functions.FunctionEval.int64;
import static com.couchbase.analytics.functions.FunctionEval.str;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * locate(search, string[, start]): 1-based positions counted in code points, 0 when not found,
 * null for an argument of the wrong type.
 */
public class LocateRulesTest {
    private final FunctionEval f = new FunctionEval();

    @Test
    public void positionsCountCodePointsFromOne() throws Exception {
        assertEquals("4", f.eval(LocateDescriptor.FACTORY, null, str("lo"), str("héllo lo")));
        assertEquals("0", f.eval(LocateDescriptor.FACTORY, null, str("zz"), str("héllo")));
        // the search starts at the given position, and the result still counts from the beginning
        assertEquals("7", f.eval(LocateWithOffsetDescriptor.FACTORY, null, str("lo"), str("héllo lo"), int64(5)));
        assertEquals("4", f.eval(LocateWithOffsetDescriptor.FACTORY, null, str("lo"), str("héllo lo"), int64(0)));
        assertEquals("0", f.eval(LocateWithOffsetDescriptor.FACTORY, null, str("lo"), str("héllo lo"), int64(20)));
    }

    @Test
    public void wrongTypesGiveNull() throws Exception {
        assertEquals("null", f.eval(LocateDescriptor.FACTORY, null, int64(1), str("hello")));
        assertEquals("null",
                f.eval(LocateWithOffsetDescriptor.FACTORY, null, str("lo"), str("hello"), str("one")));
    }
}
