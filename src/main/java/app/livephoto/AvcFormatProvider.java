/*
 * Builds an H.264 encoder format for the given size. Each flavor sets its own bitrate and
 * frame-rate limits, and all flavors use Surface input and a one-second key-frame interval.
 */
package app.livephoto;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * 视频编码格式工厂。
 *
 * 每次调用创建一个独立的 [MediaFormat] 对象。
 * flavor：0=原始 bitrate，1=bitrate 减半，其他=bitrate 减半且 fps 上限 15。
 */
public final class AvcFormatProvider extends Lambda<MediaFormat> implements Function0<MediaFormat> {

    public final int flavor;
    public final int width;
    public final int height;
    public final int bitrate;
    public final int frameRate;

    public AvcFormatProvider(int width, int height, int bitrate, int frameRate, int flavor) {
        // Arity 0 matches the no-argument Function0 this class implements.
        super(0);
        this.flavor    = flavor;
        this.width     = width;
        this.height    = height;
        this.bitrate   = bitrate;
        this.frameRate = frameRate;
    }

    /** 返回新构建的 [MediaFormat]。 */
    @Override
    public final MediaFormat invoke() {
        // The default branch covers every flavor other than 0 and 1, including negative values.
        switch (flavor) {
            case 1: {
                // bitrate 减半
                MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // Integer division rounds down: 4,000,001 becomes 2,000,000.
                f.setInteger(MediaFormat.KEY_BIT_RATE,       bitrate / 2);
                f.setInteger(MediaFormat.KEY_FRAME_RATE,     frameRate);
                // COLOR_FormatSurface means frames reach the encoder through an input Surface, not
                // through byte buffers.
                f.setInteger(MediaFormat.KEY_COLOR_FORMAT,   MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // Asks for one key frame every second.
                f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                return f;
            }
            default: {
                // bitrate 减半 + fps 上限 15
                MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                f.setInteger(MediaFormat.KEY_BIT_RATE,       bitrate / 2);
                // Caps the frame rate, for example 30 becomes 15, while 10 stays 10.
                f.setInteger(MediaFormat.KEY_FRAME_RATE,     Math.min(frameRate, 15));
                f.setInteger(MediaFormat.KEY_COLOR_FORMAT,   MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                return f;
            }
            case 0: {
                // 原始 bitrate
                MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                f.setInteger(MediaFormat.KEY_BIT_RATE,       bitrate);
                f.setInteger(MediaFormat.KEY_FRAME_RATE,     frameRate);
                f.setInteger(MediaFormat.KEY_COLOR_FORMAT,   MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                return f;
            }
        }
    }
}
