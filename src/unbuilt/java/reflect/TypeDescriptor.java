/*
 * An annotated type descriptor that CallableMember.getReturnType returns. It declares nothing of
 * its own.
 */
package reflect;

public interface TypeDescriptor extends Annotated {
}
