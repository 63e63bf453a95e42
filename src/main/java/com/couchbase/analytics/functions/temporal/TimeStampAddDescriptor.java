/*
 * Defines the timestampadd scalar function for the query runtime. FACTORY creates descriptors, and
 * each descriptor wraps its argument evaluator factories in a serializable factory. That factory
 * builds a DateAddEval for each evaluator context it is given, with date-time input and output
 * handlers and the identifier from getIdentifier.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.common.CBExtension;

import org.apache.asterix.common.annotations.MissingNullInOutFunction;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/** Descriptor for the timestampadd function */
@MissingNullInOutFunction
public class TimeStampAddDescriptor extends AbstractScalarFunctionDynamicDescriptor {
	private static final long serialVersionUID = 1L;
	/**
	 * The constructor reference means each call of the factory yields a new descriptor.
	 */
	public static final IFunctionDescriptorFactory FACTORY = TimeStampAddDescriptor::new;


	@Override
	public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
		return new IScalarEvaluatorFactory() {
			private static final long serialVersionUID = 1L;

			@Override
			public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
				// The arguments reach DateAddEval in reverse order, args[2] first and args[0]
				// last, so args needs at least three entries. Fresh handler objects are made for
				// each evaluator.
				return new DateAddEval(ctx, args[2], args[1], args[0], new DateTimeInputDateTime(),
						new DateTimeOutputDateTime(), getIdentifier(), 2);
			}
		};
	}

	@Override
	public FunctionIdentifier getIdentifier() {
		return CBExtension.TIMESTAMPADD;
	}
}
