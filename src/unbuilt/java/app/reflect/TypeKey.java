/*
 * Key wrapper for reflection Types that canonicalizes the Type once in the constructor and caches
 * its raw class and hash. Equality is decided by TypeUtils.typesEqual on the canonical forms
 * rather than Type.equals, so equivalent Type objects from different sources can match as map
 * keys.
 */
package app.reflect;

import java.lang.reflect.Type;
import java.util.Objects;

import app.internal.TypeUtils;

public final class TypeKey {
    public final Type type;
    public final Class rawClass;
    public final int hash;
    
    public TypeKey(Type type) {
        // Throws NullPointerException for a null type before any canonicalization.
        Objects.requireNonNull(type);
        this.type = TypeUtils.canonicalize(type);
        rawClass = TypeUtils.getRawType(this.type);
        // Hash is computed once from the canonical type; the hash contract needs typesEqual to
        // return true only for canonical types whose hashCode values match.
        hash = this.type.hashCode();
    }
    
    @Override
    public final boolean equals(Object obj) {
        // Any object that is not a TypeKey, including null, is unequal.
        return obj instanceof TypeKey
            && TypeUtils.typesEqual(type, ((TypeKey) obj).type);
    }
    
    @Override
    public final int hashCode() {
        return hash;
    }
    
    @Override
    public final String toString() {
        return TypeUtils.typeToString(type);
    }
}
