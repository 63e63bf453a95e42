/*
 * Factory that returns a new TypeNameDescriptor$_Gen on every call;
 * TypeNameDescriptor$_Gen.FACTORY is an instance of this class.
 */
package com.couchbase.analytics.functions;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;

class TypeNameDescriptor$_InnerGen implements IFunctionDescriptorFactory {
   @Override
   public IFunctionDescriptor createFunctionDescriptor() {
      return new TypeNameDescriptor$_Gen();
   }
}
