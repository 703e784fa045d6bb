/*
 * Orders either GifFolderEntry objects by createdAt (kind 0) or File objects by a value taken from
 * their names (any other kind). In both cases the second argument's value is passed to m3.a_2.l
 * before the first's.
 */
package livephoto;

import java.io.File;
import java.util.Comparator;

public final class GifFileSortComparator implements Comparator {
   /**
    * Chooses the branch in compare. A kind that does not match the element type ends in a
    * ClassCastException from the cast.
    */
   public final int kind;

   public GifFileSortComparator(int kind) {
      this.kind = kind;
   }

   @Override
   public final int compare(Object first, Object second) {
      switch (kind){
         case 0:
            // Newest entries first.
            return m3.a_2.l(((GifFolderEntry) second).createdAt, ((GifFolderEntry) first).createdAt);

         default: {
            // Files are named by timestamp; newest first, unparsable names count as 0.
            String secondName = ((File) second).getName();
            k5.g.d("getName(...)", secondName);
            Long secondStamp = r5.k_2.V(secondName);
            long secondValue;
            // When r5.k_2.V gives null, the value is 0, so every such file shares one sort value.
            if (secondStamp != null) {
               secondValue = secondStamp.longValue();
            } else {
               secondValue = 0L;
            }

            String firstName = ((File) first).getName();
            k5.g.d("getName(...)", firstName);
            Long firstStamp = r5.k_2.V(firstName);
            long firstValue;
            if (firstStamp != null) {
               firstValue = firstStamp.longValue();
            } else {
               firstValue = 0L;
            }

            return m3.a_2.l(secondValue, firstValue);
         }
      }

   }
}
