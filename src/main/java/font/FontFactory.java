/*
 * Builds a Typeface from the default family with the given weight and italic flag.
 */
package font;

import android.graphics.Typeface;

/*
 * Create Typeface instance in memory.
 */
public abstract class FontFactory {
    public static Typeface createTypeface(int familyWeight, boolean italic) {
        return Typeface.create(Typeface.DEFAULT, familyWeight, italic);
    }
}
