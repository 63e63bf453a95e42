/*
 * Returns a new DecodeJsonDescriptor$_Gen on each createFunctionDescriptor call.
 */
package com.couchbase.analytics.functions;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;

class DecodeJsonDescriptor$_InnerGen implements IFunctionDescriptorFactory {
    @Override
    public IFunctionDescriptor createFunctionDescriptor() {
        return new DecodeJsonDescriptor$_Gen();
    }
}
