/*
 * Computes the static result type of a two-or-more argument concatenation from argument types
 * already stripped by the base class. getResultType first checks the argument count. It then walks
 * the arguments, setting flags for a NULL or an unknownable outcome, and may return MISSING early.
 * At the end, the unknownable flag takes precedence over the null flag.
 */
package com.couchbase.analytics.functions.typecomputers;

import java.io.Serializable;

import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.om.typecomputer.base.AbstractResultTypeComputer;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.AUnionType;
import org.apache.asterix.om.types.AbstractCollectionType;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.AbstractFunctionCallExpression;

public class Concat2TypeComputer extends AbstractResultTypeComputer {

    /**
     * The only instance; because the constructor is private, the minimum argument count is always
     * 2.
     */
    public static final Concat2TypeComputer INSTANCE = new Concat2TypeComputer(2);

    private final int minArgsNum;

    private Concat2TypeComputer(int minArgsNum) {
        this.minArgsNum = minArgsNum;
    }

    /*
     * The first argument must be a string; every further argument may be a string or a collection of strings.
     * Collections of unknown item type make the result unknownable, collections of missing items make it MISSING,
     * and any other non-string argument makes it NULL.
     */
    @Override
    protected IAType getResultType(ILogicalExpression expr, IAType... strippedInputTypes)
            throws AlgebricksException {
        // Too few arguments is a compile-time error that reports the called function's name.
        if (strippedInputTypes.length < minArgsNum) {
            String functionName = ((AbstractFunctionCallExpression) expr).getFunctionIdentifier().getName();
            throw new CompilationException(ErrorCode.COMPILATION_INVALID_NUM_OF_ARGS, expr.getSourceLocation(),
                    functionName);
        }
        boolean isNull = false;
        boolean isUnknowable = false;
        // A first argument of ANY type passes like a string. Any other non-string tag marks the
        // result NULL, but the later arguments are still checked, so a MISSING item type can still
        // decide the result.
        if (strippedInputTypes[0].getTypeTag() != ATypeTag.STRING
                && strippedInputTypes[0].getTypeTag() != ATypeTag.ANY) {
            isNull = true;
        }
        // Starts at 1 because the first argument was handled above; unlike it, later arguments may
        // also be arrays or multisets of strings.
        for (int i = 1; i < strippedInputTypes.length; i++) {
            switch (strippedInputTypes[i].getTypeTag()) {
                case ARRAY:
                case MULTISET: {
                    ATypeTag itemType = ((AbstractCollectionType) strippedInputTypes[i]).getItemType().getTypeTag();
                    switch (itemType) {
                        case STRING:
                            break;
                        case ANY:
                            isUnknowable = true;
                            break;
                        case MISSING:
                            // Returns at once, so MISSING overrides any null or unknown flag from
                            // the other arguments.
                            return BuiltinType.AMISSING;
                        default:
                            isNull = true;
                            break;
                    }
                    break;
                }
                case STRING:
                case ANY:
                    break;
                default:
                    isNull = true;
                    break;
            }
        }
        // Examples: (int, [ANY]) gives an unknownable string despite isNull; (int, string) gives
        // NULL; (string, [string]) gives string.
        return isUnknowable ? AUnionType.createUnknownableType(BuiltinType.ASTRING) : isNull ? BuiltinType.ANULL : BuiltinType.ASTRING;
    }
}
