/*
 * Defines the timestampdiff scalar function for the query runtime, in the same way as
 * timestampadd. FACTORY creates descriptors, and each descriptor's serializable evaluator factory
 * builds a DateDiffEval for each evaluator context. That evaluator gets a date-time input handler
 * and the identifier from getIdentifier, but no output handler.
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

/** Descriptor for the timestampdiff function */
@MissingNullInOutFunction
public class TimeStampDiffDescriptor extends AbstractScalarFunctionDynamicDescriptor {
	private static final long serialVersionUID = 1L;
	/**
	 * The constructor reference means each call of the factory yields a new descriptor.
	 */
	public static final IFunctionDescriptorFactory FACTORY = TimeStampDiffDescriptor::new;

	@Override
	public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
		return new IScalarEvaluatorFactory() {
			private static final long serialVersionUID = 1L;

			@Override
			public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
				// The arguments are passed reversed, args[2] first and args[0] last, so args needs
				// at least three entries. A new input handler is created for each evaluator.
				return new DateDiffEval(ctx, args[2], args[1], args[0],
						new DateTimeInputDateTime(), getIdentifier(), 2);
			}
		};
	}

	@Override
	public FunctionIdentifier getIdentifier() {
		return CBExtension.TIMESTAMPDIFF;
	}
}
