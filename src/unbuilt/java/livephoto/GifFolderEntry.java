/*
 * Holds one folder's directory, mode, title, creation time and file list in final fields. equals,
 * hashCode and toString all cover the same five fields.
 */
package livephoto;

import java.io.File;
import java.util.ArrayList;

public final class GifFolderEntry {
   public final long createdAt;
   public final File dir;
   public final ArrayList files;
   public final String mode;
   public final String title;

   public GifFolderEntry(File dir, String mode, String title, long createdAt, ArrayList files) {
      this.dir = dir;
      this.mode = mode;
      this.title = title;
      this.createdAt = createdAt;
      this.files = files;
   }

   @Override
   public final boolean equals(Object other) {
      // Fields are compared in the order dir, mode, title, createdAt, files. A null field on this
      // side throws a NullPointerException.
      if(this == other) {
         return true;
      } else if(!(other instanceof GifFolderEntry)) {
         return false;
      } else {
         GifFolderEntry entry = (GifFolderEntry) other;
         if(!this.dir.equals(entry.dir)) {
            return false;
         } else if(!this.mode.equals(entry.mode)) {
            return false;
         } else if(!this.title.equals(entry.title)) {
            return false;
         } else if(this.createdAt != entry.createdAt) {
            return false;
         } else {
            // ArrayList equality needs the same elements in the same order.
            return this.files.equals(entry.files);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Folds the fields in the order equals uses, with multiplier 31: ((((dir*31 + mode)*31 +
      // title)*31 + hash of createdAt)*31 + files). Equal entries therefore hash equally.
      return this.files.hashCode() + ((Long.hashCode(this.createdAt) + (this.title.hashCode() + (this.mode.hashCode() + this.dir.hashCode() * 31) * 31) * 31) * 31);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("Entry(dir=");
      builder.append(this.dir);
      builder.append(", mode=");
      builder.append(this.mode);
      builder.append(", title=");
      builder.append(this.title);
      builder.append(", createdAt=");
      builder.append(this.createdAt);
      builder.append(", files=");
      builder.append(this.files);
      builder.append(')');
      return builder.toString();
   }
}
