/*
 * Marks callable members that are properties. It adds nothing to CallableMember.
 */
package reflect;

public interface PropertyMember extends CallableMember {
}
