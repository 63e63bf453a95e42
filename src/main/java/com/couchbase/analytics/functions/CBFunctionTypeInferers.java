package com.couchbase.analytics.functions;

import java.util.List;

import org.apache.asterix.common.config.CompilerProperties;
import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionTypeInferer;
import org.apache.asterix.om.typecomputer.impl.TypeComputeUtils;
import org.apache.asterix.om.types.IAType;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.AbstractFunctionCallExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.IVariableTypeEnvironment;

/**
 * Holds the type inferer for DecodeDescriptor.
 */
final class CBFunctionTypeInferers {

    private CBFunctionTypeInferers() {
        // this class is just a container of constants, nothing more.
    }

    /** Used for {@link DecodeDescriptor}. Extracts the types of the scalar and compare arguments and stores them **/
    static final IFunctionTypeInferer DECODE_TYPE_INFERER = new IFunctionTypeInferer() {
        // Stores the actual type of the first argument, then the type of each search argument,
        // which sit at odd positions. Result and default arguments get no type here. An empty
        // argument list fails at index 0.
        @Override
        public void infer(ILogicalExpression expr, IFunctionDescriptor fd, IVariableTypeEnvironment ctx,
                CompilerProperties compilerProps) throws AlgebricksException {
            AbstractFunctionCallExpression fce = (AbstractFunctionCallExpression) expr;
            List<Mutable<ILogicalExpression>> arguments = fce.getArguments();
            // +1 for the first argument, -1 for subtracting a potential default.
            int numCompareArgs = (int) Math.ceil(arguments.size() / 2.0);
            // Rounding up gives the same count with or without a trailing default. For example, 5
            // arguments (x, s1, r1, s2, r2) and 6 arguments (the same plus a default) both give 3:
            // the first argument plus two search arguments.
            IAType[] argsTypes = new IAType[numCompareArgs];
            argsTypes[0] = TypeComputeUtils.getActualType((IAType) ctx.getType(arguments.get(0).getValue()));

            // we can skip the constant default at the end if it exists
            for (int i = 1, k = 1, numSearchArgs = numCompareArgs - 1; i <= numSearchArgs; i++, k += 2) {
                // k walks positions 1, 3, 5, ...; slot i holds the type that DecodeEvaluator pairs
                // with comparator i - 1.
                argsTypes[i] = TypeComputeUtils.getActualType((IAType) ctx.getType(arguments.get(k).getValue()));
            }
            // At runtime the array stays an IAType[]. DecodeDescriptor.setImmutableStates relies
            // on that when it casts the states back.
            fd.setImmutableStates((Object[]) argsTypes);
        }
    };
}
