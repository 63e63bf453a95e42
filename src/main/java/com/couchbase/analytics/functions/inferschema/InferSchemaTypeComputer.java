package com.couchbase.analytics.functions.inferschema;

import org.apache.asterix.om.typecomputer.base.IResultTypeComputer;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.IVariableTypeEnvironment;
import org.apache.hyracks.algebricks.core.algebra.metadata.IMetadataProvider;

/**
 * Result type of every infer_schema function. The local step yields the schema map in binary form
 * and the global and scalar steps yield the schemas as an array of objects, so the declared type is
 * ANY, whatever the argument types.
 */
public class InferSchemaTypeComputer implements IResultTypeComputer {
    public static final InferSchemaTypeComputer INSTANCE = new InferSchemaTypeComputer();

    private InferSchemaTypeComputer() {
    }

    @Override
    public IAType computeType(ILogicalExpression expression, IVariableTypeEnvironment env,
            IMetadataProvider<?, ?> mp) {
        return BuiltinType.ANY;
    }
}
