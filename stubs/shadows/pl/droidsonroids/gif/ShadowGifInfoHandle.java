// Stand-in for the native GIF decoder of pl.droidsonroids.gif (libpl_droidsonroids_gif, which
// cannot load on the test host): a Robolectric shadow of GifInfoHandle's native methods that
// decodes the GIF with javax.imageio, keeps the composed ARGB frames per handle and hands them
// to GifDrawable's buffer one after another with each frame's delay. It opens what the library
// hands it: a path, bytes, a stream, or (openFileDescriptor, whose native steps pass only a bare
// descriptor number) a resource's descriptor with the GIF's offset.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes a GIF with javax.imageio by drawing each frame at its offset over the previous picture
 * on one ARGB canvas, ignoring each frame's disposal method, unlike the real decoder. Every
 * composed frame and its delay (GIF delay times ten in ms, 100 when zero or absent) is kept in a
 * static map under a handle counted from 1. Each open method reads its whole source into bytes and
 * registers it. renderFrame draws the frame at the current index into the bitmap, advances the
 * index with wrap-around and returns that frame's delay. The seek methods draw the chosen frame
 * and point the index past it; free drops the handle, after which the getters return 0 or -1.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    /** One opened GIF. */
    public static final class Gif {
        public final int width;
        public final int height;
        public final List<int[]> frames;
        public final List<Integer> delays;
        public final long sourceLength;
        int index;
        int position;

        Gif(int width, int height, List<int[]> frames, List<Integer> delays, long sourceLength) {
            this.width = width;
            this.height = height;
            this.frames = frames;
            this.delays = delays;
            this.sourceLength = sourceLength;
        }
    }

    private static final Map<Long, Gif> GIFS = new HashMap<>();
    private static long nextHandle = 1;

    public static synchronized Gif get(long ptr) {
        return GIFS.get(ptr);
    }

    @Implementation
    protected static void __staticInitializer__() {
        // No native library to load.
    }

    @Implementation
    protected static long openFile(String path) {
        try (InputStream in = new FileInputStream(new File(path))) {
            return open(readAll(in));
        } catch (IOException e) {
            throw new IllegalStateException("GIF open failed: " + path, e);
        }
    }

    /**
     * GifDrawable(Resources, id) hands the resource's descriptor and the GIF's start offset in it
     * (openRawResourceFd: the entry stored uncompressed in the resource APK); the GIF is read from
     * there to the end of the file, as the native decoder reads it up to the GIF's trailer.
     */
    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginalDescriptor) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer buf = ByteBuffer.allocate((int) Math.max(0, channel.size() - offset));
            while (buf.hasRemaining() && channel.read(buf, offset + buf.position()) > 0) {
                // positional reads leave the descriptor's own position alone
            }
            return open(buf.array());
        } catch (IOException e) {
            throw new IllegalStateException("GIF open failed at offset " + offset, e);
        }
    }

    @Implementation
    protected static long openByteArray(byte[] bytes) {
        return open(bytes);
    }

    @Implementation
    protected static long openStream(InputStream stream) {
        try {
            return open(readAll(stream));
        } catch (IOException e) {
            throw new IllegalStateException("GIF open failed", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static synchronized long open(byte[] bytes) {
        Gif gif = decode(bytes);
        long h = nextHandle++;
        GIFS.put(h, gif);
        return h;
    }

    /** Composes every frame onto the logical screen (frames drawn over the previous picture). */
    static Gif decode(byte[] bytes) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) throw new IllegalStateException("no GIF reader");
            ImageReader reader = readers.next();
            reader.setInput(iis, false);
            int count = reader.getNumImages(true);
            if (count <= 0) throw new IllegalStateException("GIF has no frames");
            int width = bytes.length >= 10 ? (bytes[6] & 0xFF) | ((bytes[7] & 0xFF) << 8) : 0;
            int height = bytes.length >= 10 ? (bytes[8] & 0xFF) | ((bytes[9] & 0xFF) << 8) : 0;
            if (width <= 0 || height <= 0) {
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            }
            BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            List<int[]> frames = new ArrayList<>();
            List<Integer> delays = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                BufferedImage img = reader.read(i);
                IIOMetadata meta = reader.getImageMetadata(i);
                int x = 0;
                int y = 0;
                int delay = 100;
                Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
                for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if ("ImageDescriptor".equals(c.getNodeName())) {
                        x = Integer.parseInt(c.getAttributes().getNamedItem("imageLeftPosition").getNodeValue());
                        y = Integer.parseInt(c.getAttributes().getNamedItem("imageTopPosition").getNodeValue());
                    } else if ("GraphicControlExtension".equals(c.getNodeName())) {
                        delay = Integer.parseInt(c.getAttributes().getNamedItem("delayTime").getNodeValue()) * 10;
                    }
                }
                screen.getGraphics().drawImage(img, x, y, null);
                frames.add(screen.getRGB(0, 0, width, height, null, 0, width));
                delays.add(delay > 0 ? delay : 100);
            }
            reader.dispose();
            return new Gif(width, height, frames, delays, bytes.length);
        } catch (IOException e) {
            throw new IllegalStateException("GIF decode failed", e);
        }
    }

    private static void draw(Gif gif, int index, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.setPixels(gif.frames.get(index), 0, gif.width, 0, 0,
                    Math.min(gif.width, bitmap.getWidth()), Math.min(gif.height, bitmap.getHeight()));
        }
    }

    /** Shows the current frame, steps to the next (looping) and returns the current frame's delay. */
    @Implementation
    protected static synchronized long renderFrame(long ptr, Bitmap bitmap) {
        Gif gif = GIFS.get(ptr);
        if (gif == null) return -1;
        int shown = gif.index;
        draw(gif, shown, bitmap);
        gif.index = (shown + 1) % gif.frames.size();
        gif.position = 0;
        for (int i = 0; i < shown; i++) gif.position += gif.delays.get(i);
        return gif.delays.get(shown);
    }

    @Implementation
    protected static synchronized void free(long ptr) {
        GIFS.remove(ptr);
    }

    @Implementation
    protected static synchronized boolean reset(long ptr) {
        Gif gif = GIFS.get(ptr);
        if (gif == null) return false;
        gif.index = 0;
        gif.position = 0;
        return true;
    }

    @Implementation
    protected static int getWidth(long ptr) {
        Gif gif = get(ptr);
        return gif == null ? 0 : gif.width;
    }

    @Implementation
    protected static int getHeight(long ptr) {
        Gif gif = get(ptr);
        return gif == null ? 0 : gif.height;
    }

    @Implementation
    protected static int getNumberOfFrames(long ptr) {
        Gif gif = get(ptr);
        return gif == null ? 0 : gif.frames.size();
    }

    @Implementation
    protected static int getDuration(long ptr) {
        Gif gif = get(ptr);
        int sum = 0;
        if (gif != null) for (int d : gif.delays) sum += d;
        return sum;
    }

    @Implementation
    protected static int getCurrentPosition(long ptr) {
        Gif gif = get(ptr);
        return gif == null ? 0 : gif.position;
    }

    @Implementation
    protected static int getCurrentFrameIndex(long ptr) {
        Gif gif = get(ptr);
        return gif == null ? -1 : (gif.index + gif.frames.size() - 1) % gif.frames.size();
    }

    @Implementation
    protected static int getFrameDuration(long ptr, int index) {
        Gif gif = get(ptr);
        return gif == null || index < 0 || index >= gif.frames.size() ? -1 : gif.delays.get(index);
    }

    @Implementation
    protected static synchronized void seekToFrame(long ptr, int index, Bitmap bitmap) {
        Gif gif = GIFS.get(ptr);
        if (gif == null) return;
        int i = Math.max(0, Math.min(index, gif.frames.size() - 1));
        draw(gif, i, bitmap);
        gif.index = (i + 1) % gif.frames.size();
    }

    @Implementation
    protected static synchronized void seekToTime(long ptr, int ms, Bitmap bitmap) {
        Gif gif = GIFS.get(ptr);
        if (gif == null) return;
        int i = 0;
        int t = 0;
        while (i < gif.frames.size() - 1 && t + gif.delays.get(i) <= ms) t += gif.delays.get(i++);
        seekToFrame(ptr, i, bitmap);
    }

    /**
     * The library reports whether the GIF has no transparency; this stub gives false for every
     * GIF.
     */
    @Implementation
    protected static boolean isOpaque(long ptr) {
        return false;
    }

    /**
     * The library returns the loop count stored in the GIF, where 0 means endless; this stub gives
     * 0 for every GIF, and renderFrame wraps around without end.
     */
    @Implementation
    protected static int getLoopCount(long ptr) {
        return 0;
    }

    @Implementation
    protected static int getCurrentLoop(long ptr) {
        return 0;
    }

    /**
     * The library reports true once the last loop has played; this stub never does.
     */
    @Implementation
    protected static boolean isAnimationCompleted(long ptr) {
        return false;
    }

    @Implementation
    protected static long getSourceLength(long ptr) {
        Gif gif = get(ptr);
        return gif == null ? 0 : gif.sourceLength;
    }

    @Implementation
    protected static long getAllocationByteCount(long ptr) {
        Gif gif = get(ptr);
        return gif == null ? 0 : 4L * gif.width * gif.height * gif.frames.size();
    }

    @Implementation
    protected static int getNativeErrorCode(long ptr) {
        return 0;
    }

    @Implementation
    protected static long restoreRemainder(long ptr) {
        Gif gif = get(ptr);
        return gif == null ? -1 : gif.delays.get(gif.index);
    }
}
