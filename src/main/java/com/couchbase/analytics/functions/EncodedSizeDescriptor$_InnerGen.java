/*
 * Builds ENCODED_SIZE descriptors and supplies the inferer that passes each descriptor its
 * argument type.
 */
package com.couchbase.analytics.functions;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.functions.IFunctionTypeInferer;
import org.apache.asterix.runtime.functions.FunctionTypeInferers;

class EncodedSizeDescriptor$_InnerGen implements IFunctionDescriptorFactory {
    @Override
    public IFunctionDescriptor createFunctionDescriptor() {
        return new EncodedSizeDescriptor$_Gen();
    }

    @Override
    public IFunctionTypeInferer createFunctionTypeInferer() {
        // Passes the argument's inferred type to setImmutableStates as states[0].
        return FunctionTypeInferers.SET_ARGUMENT_TYPE;
    }
}
