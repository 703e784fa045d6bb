/*
 * Fixed byte sequences held in public static arrays; each is one shared mutable instance, so a
 * write through any reference changes it for every user.
 */
package app.core;

public abstract class CameraAlbumKeys {

    public static final byte[] KEY_VIVO = "vivo".getBytes();

    public static final byte[] KEY_CAMERA_ALBUM = "cameralbum!".getBytes();

    public static final byte[] FIRST_BYTES = new byte[]{ 0, 0, 0, 0x4E };

    public static final byte[] SECOND_BYTES = new byte[]{ 0, 0, 0, 0x2F };

    public static final byte[] ALL_FF_BYTES = new byte[]{ -1, -1, -1, -1 };
}
