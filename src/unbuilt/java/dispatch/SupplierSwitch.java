/*
 * Supplier whose get calls one Providers factory chosen by the kind fixed at construction. Kinds 0
 * to 14 map to provideKind0 through provideKind14, and any other value, negative or above 14,
 * falls to provideDefault. The factory is called again on every get, and the supplier itself
 * stores nothing.
 */
package dispatch;

import com.provider.registry.Providers;

public final class SupplierSwitch implements java.util.function.Supplier {
   public final int kind;

   public SupplierSwitch(int kind) {
    this.kind = kind;
   }

   @Override
   public final Object get() {
    switch (kind) {
        case 0: return Providers.provideKind0();
        case 1: return Providers.provideKind1();
        case 2: return Providers.provideKind2();
        case 3: return Providers.provideKind3();
        case 4: return Providers.provideKind4();
        case 5: return Providers.provideKind5();
        case 6: return Providers.provideKind6();
        case 7: return Providers.provideKind7();
        case 8: return Providers.provideKind8();
        case 9: return Providers.provideKind9();
        case 10: return Providers.provideKind10();
        case 11: return Providers.provideKind11();
        case 12: return Providers.provideKind12();
        case 13: return Providers.provideKind13();
        case 14: return Providers.provideKind14();
        default: return Providers.provideDefault();
    }
   }
}
