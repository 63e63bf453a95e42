/*
 * Exposes a map from long keys to pairs of a mutable int and an object.
 */
package com.couchbase.analytics.runtime;

import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.MutablePair;

public interface IAnalyticsCCApplication {
    Map<Long, MutablePair<MutableInt, Object>> getHandles();
}
