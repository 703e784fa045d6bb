/*
 * Shared static byte arrays used as markers, two built from text in the platform charset and three
 * fixed four-byte sequences. The arrays are mutable, so readers must not write into them.
 */
package app.gallery;

public abstract class FileMarkers {

    public static final byte[] vendorTag = "vivo".getBytes();
    public static final byte[] albumTag = "cameralbum!".getBytes();
    public static final byte[] headerTag = new byte[] {0x0, 0x0, 0x0, 0x4E};
    public static final byte[] headerSizeTag = new byte[] {0x0, 0x0, 0x0, 0x2F};
    public static final byte[] headerEndTag = new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
}
