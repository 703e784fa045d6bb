/*
 * Runs the native style and local-matting engines on the caller's thread and maps style indices to
 * display names. applyStyle and generateLocalAlpha share one busy flag: each claims it with
 * compareAndSet before calling native code and clears it in finally. A call that arrives meanwhile
 * is therefore turned away at once, with an empty string or null, instead of waiting. Style names
 * come from a 349-entry resource table that getStyleName builds lazily. isStyleEnabled accepts the
 * same index range, 0 to 348, minus a disabled set that is empty here.
 */
package com.brarorio.nortemex.processor;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.AppContextHolder;

import analytics.Analytics;
import analytics.AnalyticsEvents;
import app.gallery.AppLogger;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 调用原生引擎对位图应用风格效果、生成局部抠图。<br>
 * 同一时刻只允许一个原生任务运行（由 {@link #busy} 把关）。
 */
public abstract class StyleEffects {

    public static int currentStyle;

    /**
     * Null until ensureStyleNames runs. After that, index i holds the string resource for
     * effect_style_name_(i+1).
     */
    public static int[] styleNameResIds;

    /**
     * Set only by a successful compareAndSet(false, true) in applyStyle or generateLocalAlpha, and
     * cleared only in those methods' finally blocks, so only the caller that claimed it releases
     * it.
     */
    public static final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * One worker thread, so tasks submitted here run one after another in submission order.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

    /** 被禁用的风格 ID；当前为空集，即全部启用。 */
    public static final Set disabledStyles = Collections.unmodifiableSet(new HashSet<>());

    /**
     * 对一张位图应用所选风格。
     *
     * @param raw      源位图
     * @param style    风格 id
     * @param callback 完成回调；忙碌或异常时回传空串
     */
    public static void applyStyle(Bitmap raw, int style, ImageStyleEffector.IStyleImageCallback callback) {
        // A null bitmap or callback returns silently: there is no callback, no analytics event,
        // and the busy flag is not touched.
        if (raw == null || callback == null) return;
        // Checked before the try block, so a rejected call returns without reaching the finally
        // that clears busy and cannot release a flag that another call holds.
        if (!busy.compareAndSet(false, true)) {
            // 原生引擎已被占用：记一次失败并立即回空
            List events = Analytics.events;
            // Uses the same event arguments as the exception path below, so busy rejections and
            // errors are counted together.
            AnalyticsEvents.logEvent("style_generate", -1, "fail");
            // The callback runs synchronously on the calling thread here, before applyStyle
            // returns.
            callback.onImageStyle("");
            return;
        }
        // elapsedRealtime is a monotonic clock, so the start time handed to the wrapper is
        // unaffected by changes to the wall clock.
        long start = SystemClock.elapsedRealtime();
        // The same instance goes to the wrapper and is tested by the catch block below, so both
        // sides see one shared flag.
        AtomicBoolean terminal = new AtomicBoolean(false);   // 一次性终局标记：失败统计只记一次
        // Starts false and is handed to the wrapper; nothing in this method sets it.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        try {
            // Output goes under the app cache directory, as <cache>/effects. This needs
            // AppContextHolder.context to be set, otherwise the resulting NullPointerException
            // lands in the catch block.
            String effectsDir = AppContextHolder.context.getCacheDir().getAbsolutePath() + "/effects";
            File dir = new File(effectsDir);
            if (!dir.exists()) dir.mkdirs();
            // The native side receives only the wrapper, never the caller's callback directly,
            // together with both flags and the start time.
            NorteMexNative.nativeEffectImage(raw, style, effectsDir, "",
                    new OnceStyleImageCallback(callback, terminal, cancelled, start));
        } catch (Throwable t) {
            // Catches Throwable rather than only Exception, so errors such as UnsatisfiedLinkError
            // from the native call are also turned into an empty result.
            t.printStackTrace();
            AppLogger.instance.error("Style", "convertImageToStyle style=" + style + " 抛异常（已回空路径）", t);
            // The empty-path callback is made before the fail event. An exception thrown by the
            // callback is swallowed, so the event logging and the busy release still happen.
            try {
                callback.onImageStyle("");
            } catch (Throwable cbErr) {
                // 回调自身的异常忽略
            }
            // Logs the fail event only if terminal is still false. Because terminal is shared with
            // the wrapper, nothing is logged once it has been flipped.
            if (terminal.compareAndSet(false, true)) {
                List events = Analytics.events;
                AnalyticsEvents.logEvent("style_generate", -1, "fail");
            }
        } finally {
            // Runs on every path that claimed the flag, including the normal return and the catch
            // block.
            busy.set(false);
        }
    }

    /** 取风格的显示名；越界返回空串。 */
    public static String getStyleName(int style) {
        // The first lookup builds the table, and later lookups reuse it.
        if (styleNameResIds == null) {
            ensureStyleNames();
        }
        // Valid indices run from 0 to length minus one. With 349 entries, style 0 gives
        // effect_style_name_1, style 348 gives effect_style_name_349, and 349 or -1 give an empty
        // string without touching resources.
        return (style >= 0 && style < styleNameResIds.length)
                ? AppContextHolder.context.getString(styleNameResIds[style]) : "";
    }

    /** 建立风格索引到名称字符串资源的映射表。 */
    public static void ensureStyleNames() {
        // Replaces the table on every call. Entries are in order, so index i maps to
        // effect_style_name_(i+1), and the array length of 349 is the bound that getStyleName
        // uses.
        styleNameResIds = new int[]{
                R.string.effect_style_name_1, R.string.effect_style_name_2, R.string.effect_style_name_3, R.string.effect_style_name_4, R.string.effect_style_name_5, R.string.effect_style_name_6, R.string.effect_style_name_7, R.string.effect_style_name_8, R.string.effect_style_name_9, R.string.effect_style_name_10,
                R.string.effect_style_name_11, R.string.effect_style_name_12, R.string.effect_style_name_13, R.string.effect_style_name_14, R.string.effect_style_name_15, R.string.effect_style_name_16, R.string.effect_style_name_17, R.string.effect_style_name_18, R.string.effect_style_name_19, R.string.effect_style_name_20,
                R.string.effect_style_name_21, R.string.effect_style_name_22, R.string.effect_style_name_23, R.string.effect_style_name_24, R.string.effect_style_name_25, R.string.effect_style_name_26, R.string.effect_style_name_27, R.string.effect_style_name_28, R.string.effect_style_name_29, R.string.effect_style_name_30,
                R.string.effect_style_name_31, R.string.effect_style_name_32, R.string.effect_style_name_33, R.string.effect_style_name_34, R.string.effect_style_name_35, R.string.effect_style_name_36, R.string.effect_style_name_37, R.string.effect_style_name_38, R.string.effect_style_name_39, R.string.effect_style_name_40,
                R.string.effect_style_name_41, R.string.effect_style_name_42, R.string.effect_style_name_43, R.string.effect_style_name_44, R.string.effect_style_name_45, R.string.effect_style_name_46, R.string.effect_style_name_47, R.string.effect_style_name_48, R.string.effect_style_name_49, R.string.effect_style_name_50,
                R.string.effect_style_name_51, R.string.effect_style_name_52, R.string.effect_style_name_53, R.string.effect_style_name_54, R.string.effect_style_name_55, R.string.effect_style_name_56, R.string.effect_style_name_57, R.string.effect_style_name_58, R.string.effect_style_name_59, R.string.effect_style_name_60,
                R.string.effect_style_name_61, R.string.effect_style_name_62, R.string.effect_style_name_63, R.string.effect_style_name_64, R.string.effect_style_name_65, R.string.effect_style_name_66, R.string.effect_style_name_67, R.string.effect_style_name_68, R.string.effect_style_name_69, R.string.effect_style_name_70,
                R.string.effect_style_name_71, R.string.effect_style_name_72, R.string.effect_style_name_73, R.string.effect_style_name_74, R.string.effect_style_name_75, R.string.effect_style_name_76, R.string.effect_style_name_77, R.string.effect_style_name_78, R.string.effect_style_name_79, R.string.effect_style_name_80,
                R.string.effect_style_name_81, R.string.effect_style_name_82, R.string.effect_style_name_83, R.string.effect_style_name_84, R.string.effect_style_name_85, R.string.effect_style_name_86, R.string.effect_style_name_87, R.string.effect_style_name_88, R.string.effect_style_name_89, R.string.effect_style_name_90,
                R.string.effect_style_name_91, R.string.effect_style_name_92, R.string.effect_style_name_93, R.string.effect_style_name_94, R.string.effect_style_name_95, R.string.effect_style_name_96, R.string.effect_style_name_97, R.string.effect_style_name_98, R.string.effect_style_name_99, R.string.effect_style_name_100,
                R.string.effect_style_name_101, R.string.effect_style_name_102, R.string.effect_style_name_103, R.string.effect_style_name_104, R.string.effect_style_name_105, R.string.effect_style_name_106, R.string.effect_style_name_107, R.string.effect_style_name_108, R.string.effect_style_name_109, R.string.effect_style_name_110,
                R.string.effect_style_name_111, R.string.effect_style_name_112, R.string.effect_style_name_113, R.string.effect_style_name_114, R.string.effect_style_name_115, R.string.effect_style_name_116, R.string.effect_style_name_117, R.string.effect_style_name_118, R.string.effect_style_name_119, R.string.effect_style_name_120,
                R.string.effect_style_name_121, R.string.effect_style_name_122, R.string.effect_style_name_123, R.string.effect_style_name_124, R.string.effect_style_name_125, R.string.effect_style_name_126, R.string.effect_style_name_127, R.string.effect_style_name_128, R.string.effect_style_name_129, R.string.effect_style_name_130,
                R.string.effect_style_name_131, R.string.effect_style_name_132, R.string.effect_style_name_133, R.string.effect_style_name_134, R.string.effect_style_name_135, R.string.effect_style_name_136, R.string.effect_style_name_137, R.string.effect_style_name_138, R.string.effect_style_name_139, R.string.effect_style_name_140,
                R.string.effect_style_name_141, R.string.effect_style_name_142, R.string.effect_style_name_143, R.string.effect_style_name_144, R.string.effect_style_name_145, R.string.effect_style_name_146, R.string.effect_style_name_147, R.string.effect_style_name_148, R.string.effect_style_name_149, R.string.effect_style_name_150,
                R.string.effect_style_name_151, R.string.effect_style_name_152, R.string.effect_style_name_153, R.string.effect_style_name_154, R.string.effect_style_name_155, R.string.effect_style_name_156, R.string.effect_style_name_157, R.string.effect_style_name_158, R.string.effect_style_name_159, R.string.effect_style_name_160,
                R.string.effect_style_name_161, R.string.effect_style_name_162, R.string.effect_style_name_163, R.string.effect_style_name_164, R.string.effect_style_name_165, R.string.effect_style_name_166, R.string.effect_style_name_167, R.string.effect_style_name_168, R.string.effect_style_name_169, R.string.effect_style_name_170,
                R.string.effect_style_name_171, R.string.effect_style_name_172, R.string.effect_style_name_173, R.string.effect_style_name_174, R.string.effect_style_name_175, R.string.effect_style_name_176, R.string.effect_style_name_177, R.string.effect_style_name_178, R.string.effect_style_name_179, R.string.effect_style_name_180,
                R.string.effect_style_name_181, R.string.effect_style_name_182, R.string.effect_style_name_183, R.string.effect_style_name_184, R.string.effect_style_name_185, R.string.effect_style_name_186, R.string.effect_style_name_187, R.string.effect_style_name_188, R.string.effect_style_name_189, R.string.effect_style_name_190,
                R.string.effect_style_name_191, R.string.effect_style_name_192, R.string.effect_style_name_193, R.string.effect_style_name_194, R.string.effect_style_name_195, R.string.effect_style_name_196, R.string.effect_style_name_197, R.string.effect_style_name_198, R.string.effect_style_name_199, R.string.effect_style_name_200,
                R.string.effect_style_name_201, R.string.effect_style_name_202, R.string.effect_style_name_203, R.string.effect_style_name_204, R.string.effect_style_name_205, R.string.effect_style_name_206, R.string.effect_style_name_207, R.string.effect_style_name_208, R.string.effect_style_name_209, R.string.effect_style_name_210,
                R.string.effect_style_name_211, R.string.effect_style_name_212, R.string.effect_style_name_213, R.string.effect_style_name_214, R.string.effect_style_name_215, R.string.effect_style_name_216, R.string.effect_style_name_217, R.string.effect_style_name_218, R.string.effect_style_name_219, R.string.effect_style_name_220,
                R.string.effect_style_name_221, R.string.effect_style_name_222, R.string.effect_style_name_223, R.string.effect_style_name_224, R.string.effect_style_name_225, R.string.effect_style_name_226, R.string.effect_style_name_227, R.string.effect_style_name_228, R.string.effect_style_name_229, R.string.effect_style_name_230,
                R.string.effect_style_name_231, R.string.effect_style_name_232, R.string.effect_style_name_233, R.string.effect_style_name_234, R.string.effect_style_name_235, R.string.effect_style_name_236, R.string.effect_style_name_237, R.string.effect_style_name_238, R.string.effect_style_name_239, R.string.effect_style_name_240,
                R.string.effect_style_name_241, R.string.effect_style_name_242, R.string.effect_style_name_243, R.string.effect_style_name_244, R.string.effect_style_name_245, R.string.effect_style_name_246, R.string.effect_style_name_247, R.string.effect_style_name_248, R.string.effect_style_name_249, R.string.effect_style_name_250,
                R.string.effect_style_name_251, R.string.effect_style_name_252, R.string.effect_style_name_253, R.string.effect_style_name_254, R.string.effect_style_name_255, R.string.effect_style_name_256, R.string.effect_style_name_257, R.string.effect_style_name_258, R.string.effect_style_name_259, R.string.effect_style_name_260,
                R.string.effect_style_name_261, R.string.effect_style_name_262, R.string.effect_style_name_263, R.string.effect_style_name_264, R.string.effect_style_name_265, R.string.effect_style_name_266, R.string.effect_style_name_267, R.string.effect_style_name_268, R.string.effect_style_name_269, R.string.effect_style_name_270,
                R.string.effect_style_name_271, R.string.effect_style_name_272, R.string.effect_style_name_273, R.string.effect_style_name_274, R.string.effect_style_name_275, R.string.effect_style_name_276, R.string.effect_style_name_277, R.string.effect_style_name_278, R.string.effect_style_name_279, R.string.effect_style_name_280,
                R.string.effect_style_name_281, R.string.effect_style_name_282, R.string.effect_style_name_283, R.string.effect_style_name_284, R.string.effect_style_name_285, R.string.effect_style_name_286, R.string.effect_style_name_287, R.string.effect_style_name_288, R.string.effect_style_name_289, R.string.effect_style_name_290,
                R.string.effect_style_name_291, R.string.effect_style_name_292, R.string.effect_style_name_293, R.string.effect_style_name_294, R.string.effect_style_name_295, R.string.effect_style_name_296, R.string.effect_style_name_297, R.string.effect_style_name_298, R.string.effect_style_name_299, R.string.effect_style_name_300,
                R.string.effect_style_name_301, R.string.effect_style_name_302, R.string.effect_style_name_303, R.string.effect_style_name_304, R.string.effect_style_name_305, R.string.effect_style_name_306, R.string.effect_style_name_307, R.string.effect_style_name_308, R.string.effect_style_name_309, R.string.effect_style_name_310,
                R.string.effect_style_name_311, R.string.effect_style_name_312, R.string.effect_style_name_313, R.string.effect_style_name_314, R.string.effect_style_name_315, R.string.effect_style_name_316, R.string.effect_style_name_317, R.string.effect_style_name_318, R.string.effect_style_name_319, R.string.effect_style_name_320,
                R.string.effect_style_name_321, R.string.effect_style_name_322, R.string.effect_style_name_323, R.string.effect_style_name_324, R.string.effect_style_name_325, R.string.effect_style_name_326, R.string.effect_style_name_327, R.string.effect_style_name_328, R.string.effect_style_name_329, R.string.effect_style_name_330,
                R.string.effect_style_name_331, R.string.effect_style_name_332, R.string.effect_style_name_333, R.string.effect_style_name_334, R.string.effect_style_name_335, R.string.effect_style_name_336, R.string.effect_style_name_337, R.string.effect_style_name_338, R.string.effect_style_name_339, R.string.effect_style_name_340,
                R.string.effect_style_name_341, R.string.effect_style_name_342, R.string.effect_style_name_343, R.string.effect_style_name_344, R.string.effect_style_name_345, R.string.effect_style_name_346, R.string.effect_style_name_347, R.string.effect_style_name_348, R.string.effect_style_name_349
        };
    }

    /** 风格是否可用：落在 349 种风格范围内且未被禁用。 */
    public static boolean isStyleEnabled(int styleId) {
        // The upper bound 349 matches the name table's length, so each enabled id also has a
        // display name. The int is boxed to Integer for the set lookup. With the disabled set
        // empty, 0 and 348 are enabled while -1 and 349 are not.
        if (styleId < 0 || styleId >= 349 || disabledStyles.contains(styleId)) return false;
        return true;
    }

    /**
     * 用原生引擎为位图生成局部抠图并写入 outFile。<br>
     * 成功返回 outFile 的绝对路径；引擎忙碌、失败或抛异常时返回 null。
     */
    public static String generateLocalAlpha(Bitmap raw, File outFile) {
        // Shares the busy flag with applyStyle, so matting and styling never run natively at once.
        // A rejected call returns null immediately and, unlike applyStyle, logs no analytics
        // event.
        if (!busy.compareAndSet(false, true)) {
            Log.i("LocalAlpha", "native busy, skip local matting this round");
            return null;
        }
        try {
            File parent = outFile.getParentFile();
            // getParentFile is null for a bare file name, in which case no folder is created.
            if (parent != null && !parent.exists()) parent.mkdirs();
            // Blocks the calling thread until the native side returns its boolean for the absolute
            // path.
            boolean ok = NorteMexNative.nativeProduceLocalAlpha(raw, outFile.getAbsolutePath());
            // 原生报成功且确实写出了非空文件才算成功
            if (ok && outFile.isFile() && outFile.length() > 0L) {
                return outFile.getAbsolutePath();
            }
            // Reached when the native call reports false or leaves an empty file or no file. For
            // example, ok true with a 0-byte file deletes that file here, and the method returns
            // null below.
            if (outFile.isFile()) outFile.delete(); // 失败时删除残留文件
        } catch (Throwable t) {
            t.printStackTrace();
            // The null returned here is the same value as in the busy and failure cases, so
            // callers cannot tell these cases apart.
            AppLogger.instance.error("LocalAlpha", "produceLocalAlpha 抛异常（GIF 工厂会按抠图失败处理）", t);
            return null;
        } finally {
            // Runs after the return value in the try or catch has been evaluated, so busy is
            // cleared before the caller receives the path or null.
            busy.set(false);
        }
        // Reached only after a failed or empty result has been cleaned up.
        return null;
    }
}
