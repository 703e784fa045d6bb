package reflect;

import common.Annotatable;

/**
 * A callable that is a function, adding function modifier flags to what CallableMember and
 * Annotatable already provide.
 */
public interface FunctionMember extends CallableMember, Annotatable {

    /**
     * Whether this function is an infix function.
     */
    public boolean isInfix();

    /**
     * Whether this function is an inline function.
     */
    public boolean isInline();

    /**
     * Whether this function is an external function.
     */
    public boolean isExternal();

    /**
     * Whether this function is an operator function.
     */
    public boolean isOperator();

    /**
     * Whether this function is a suspend function.
     */
    public boolean isSuspend();
}
