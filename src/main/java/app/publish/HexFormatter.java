/*
 * Implements a Kotlin one-argument function object that turns a Number into a two-digit lowercase
 * hex string, exposed as three shared constant instances. ImageUploader passes HEX_FORMAT_B along
 * with a SHA-256 digest.
 */
package app.publish;

import java.util.Arrays;

// Formats a byte as two lowercase hex digits
public final class HexFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {

    public static final HexFormatter HEX_FORMAT_A = new HexFormatter(1, 0);
    public static final HexFormatter HEX_FORMAT_B = new HexFormatter(1, 1);
    public static final HexFormatter HEX_FORMAT_C = new HexFormatter(1, 2);

    public final int variant;

    public HexFormatter(int arity, int variant) {
        super(arity);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object obj) {
        // Every branch runs the same code, so the variant number has no effect on the output.
        switch (this.variant) {
            case 0: {
                byte value = ((Number) obj).byteValue();
                Object[] copyOf = Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1);
                // For a Byte argument, %02x prints the unsigned value, so byte -1 becomes "ff" and
                // byte 5 becomes "05".
                return String.format("%02x", copyOf);
            }
            case 1: {
                byte value = ((Number) obj).byteValue();
                Object[] copyOf = Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1);
                return String.format("%02x", copyOf);
            }
            default: {
                byte value = ((Number) obj).byteValue();
                Object[] copyOf = Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1);
                return String.format("%02x", copyOf);
            }
        }
    }
}
