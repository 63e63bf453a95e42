/*
 * Works out the result type of the NVL and NVL2 functions by resolving the types of the two
 * arguments whose value can become the result. The planner calls computeType with the function
 * call and a type environment. One of the two shared instances is chosen by which function is
 * being typed. The argument types are looked up in the environment and then combined into one
 * type.
 */
package com.couchbase.analytics.functions.typecomputers;

import java.util.List;

import org.apache.asterix.dataflow.data.common.TypeResolverUtil;
import org.apache.asterix.om.typecomputer.base.IResultTypeComputer;
import org.apache.asterix.om.types.IAType;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.AbstractFunctionCallExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.IVariableTypeEnvironment;
import org.apache.hyracks.algebricks.core.algebra.metadata.IMetadataProvider;

public class NvlTypeComputer implements IResultTypeComputer {
    /**
     * The constructor is private, so these two instances are the only ones. NVL_INSTANCE takes its
     * candidate types from arguments 0 and 1, and INSTANCE_NVL2 from arguments 1 and 2.
     */
    public static final NvlTypeComputer INSTANCE_NVL = new NvlTypeComputer(false);
    public static final NvlTypeComputer INSTANCE_NVL2 = new NvlTypeComputer(true);

    private final boolean isNvl2;

    private NvlTypeComputer(boolean isNvl2) {
        this.isNvl2 = isNvl2;
    }

    @Override
    public IAType computeType(ILogicalExpression expression, IVariableTypeEnvironment env, IMetadataProvider<?, ?> mp)
            throws AlgebricksException {
        AbstractFunctionCallExpression function = (AbstractFunctionCallExpression) expression;
        List<Mutable<ILogicalExpression>> arguments = function.getArguments();

        // For NVL2(a, b, c) the index shift picks b and c, so the type of a has no part in the
        // result type. For NVL(a, b) the shift picks a and b.
        IAType returnedType1 = (IAType) env.getType(arguments.get(isNvl2 ? 1 : 0).getValue());
        IAType returnedType2 = (IAType) env.getType(arguments.get(isNvl2 ? 2 : 1).getValue());
        // Both types go to one resolve call, so the result type covers either argument being the
        // value returned.
        return TypeResolverUtil.resolve(new IAType[] { returnedType1, returnedType2 });
    }
}
