/*
 * Checks how OptionClassificationUtil groups configuration options. A camel-case name shared by a
 * CC and an NC option resolves to both options. JVM_ARGS is among both the three node options and
 * the service options.
 */
package com.couchbase.analytics.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.hyracks.control.common.controllers.CCConfig;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.junit.Test;

public class OptionClassificationUtilTest {

    @Test
    public void sharedNameResolvesToBothServices() {
        String name = CCConfig.Option.RESULT_TTL.camelCase();
        assertTrue(OptionClassificationUtil.isDuplicateOption(name));
        assertEquals(2, OptionClassificationUtil.getDuplicates(name).size());
        assertTrue(OptionClassificationUtil.getDuplicates(name).contains(NCConfig.Option.RESULT_TTL));
        // Lookup is case-sensitive: the upper-cased name is not found, and an unknown name gives
        // null rather than an empty set.
        assertFalse(OptionClassificationUtil.isDuplicateOption(name.toUpperCase()));
        assertNull(OptionClassificationUtil.getDuplicates("noSuchOption"));
    }

    @Test
    public void nodeOptionsAreStorageAndJvmOptions() {
        assertEquals(3, OptionClassificationUtil.getNodeOptions().size());
        assertTrue(OptionClassificationUtil.getNodeOptions().contains(NCConfig.Option.JVM_ARGS));
        assertTrue(OptionClassificationUtil.getServiceOptions().contains(NCConfig.Option.JVM_ARGS));
    }
}
