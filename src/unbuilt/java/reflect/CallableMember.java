package reflect;

import java.util.List;
import java.util.Map;

/**
 * A reflective view of a callable member. call takes arguments by position, while callBy takes
 * them keyed by parameter in a map. Both return the callable's result as an Object.
 */
public interface CallableMember extends Annotated {

    /**
     * The type of the return value of this callable.
     */
    public TypeDescriptor getReturnType();

    /**
     * The parameters of this callable.
     */
    public List getParameters();

    /**
     * The type parameters of this callable.
     */
    public List getTypeParameters();

    /**
     * The visibility of the callable.
     */
    public Visibility getVisibility();

    /**
     * Whether a callable is final.
     */
    public boolean isFinal();

    /**
     * Whether a callable is open.
     */
    public boolean isOpen();

    /**
     * Whether a callable is abstract.
     */
    public boolean isAbstract();

    /**
     * Calls this callable with the specified named arguments and returns the result.
     */
    public Object callBy(Map arguments);

    /**
     * Calls this callable with the specified positional arguments and returns the result.
     */
    public Object call(Object... args);
}
