/*
 * Function descriptor for the operation identified by CBConstants.DECODE_JSON. It turns the
 * argument factories into a DecodeJsonDescriptor$_EvaluatorFactoryGen that keeps this descriptor,
 * and FACTORY creates new instances through DecodeJsonDescriptor$_InnerGen.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;

public class DecodeJsonDescriptor$_Gen extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 4308885696243559880L;

    public static final IFunctionDescriptorFactory FACTORY = new DecodeJsonDescriptor$_InnerGen();

    public DecodeJsonDescriptor$_Gen() {}

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args)
            throws AlgebricksException {

        // The args array is passed on unchanged, and the evaluator later reads only its first
        // element.
        return new DecodeJsonDescriptor$_EvaluatorFactoryGen(this, args);
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DECODE_JSON;
    }
}
