/*
 * Supplies the metadata layer with CBDatasetTupleTranslator for datasets in place of the default
 * one, inheriting every other translator unchanged.
 */
package com.couchbase.analytics.metadata;

import org.apache.asterix.metadata.entitytupletranslators.DatasetTupleTranslator;
import org.apache.asterix.metadata.entitytupletranslators.MetadataTupleTranslatorProvider;

public class CBMetadataTupleTranslatorProvider extends MetadataTupleTranslatorProvider {

    private static final long serialVersionUID = 1L;

    @Override
    public DatasetTupleTranslator getDatasetTupleTranslator(boolean getTuple) {
        // Passes the getTuple flag through unchanged.
        return new CBDatasetTupleTranslator(getTuple);
    }
}
