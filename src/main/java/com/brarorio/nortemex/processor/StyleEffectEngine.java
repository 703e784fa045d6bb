/*
 * Holds the style catalogue and runs one native style effect at a time. getStyleName maps an index
 * to a string resource through an array that initStyleNames fills on first use, and
 * isStyleAvailable checks the same 0 to 348 range. applyStyle claims the busy flag, prepares the
 * effects cache folder, and fetches an alpha mask when the native side says the style needs one.
 * It then hands a TimedStyleCallback to nativeEffectImage. The reported and maskFailed flags are
 * shared with that wrapper, so the caller gets a path or an empty string and analytics gets at
 * most one outcome per run.
 */
package com.brarorio.nortemex.processor;

import android.graphics.Bitmap;

import analytics.Analytics;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.AppGlobals;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Applies style effects to images.
 */
public abstract class StyleEffectEngine {
    /**
     * Guard that lets only one applyStyle run past its compareAndSet at a time; a second caller
     * arriving while it is true is refused, not queued. It is cleared in the finally block as soon
     * as nativeEffectImage returns or throws, without waiting for the callback.
     */
    public static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * One worker thread named EffectImage from NamedThreadFactory kind 0, so tasks submitted here
     * run one by one in submit order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    /**
     * String resource ids indexed by style number; null until initStyleNames runs, which
     * getStyleName triggers on its first lookup.
     */
    public static int[] styleNameIds;
    /**
     * Static style index shared by every user of this class, starting at 0.
     */
    public static int currentStyle = 0;
    /**
     * Wraps an empty HashSet in an unmodifiable view, so the set stays empty and any add throws
     * UnsupportedOperationException; isStyleAvailable therefore reduces to its range check.
     */
    public static final Set excludedStyles = Collections.unmodifiableSet(new HashSet());

    /**
     * Reports whether an index is a selectable style. The upper bound 349 equals the length of
     * styleNameIds, so every accepted index also has a name.
     */
    public static boolean isStyleAvailable(int index) {
        // Example: -1 and 349 are rejected, while 0 and 348 go on to the exclusion check.
        if (index < 0 || index >= 349) {
            return false;
        }
        // The int is boxed to Integer for the set lookup, so entries must be Integer values to
        // match.
        return !excludedStyles.contains(index);
    }

    /**
     * Returns the localized display name for a style index, or an empty string for any index
     * outside the array.
     */
    public static String getStyleName(int index) {
        // Fills the array on the first lookup; later calls reuse the same array.
        if (styleNameIds == null) {
            initStyleNames();
        }
        // Example: index 0 reads effect_style_name_1 and index 348 reads effect_style_name_349, so
        // resource names count from one while indexes count from zero.
        if (index >= 0 && index < styleNameIds.length) {
            // Resolves the id through the application context held in AppGlobals.app, which must
            // be set before the first call.
            return AppGlobals.app.getString(styleNameIds[index]);
        }
        // Returns an empty string rather than null for out-of-range indexes.
        return "";
    }

    /**
     * Builds a fresh array of 349 resource ids in style order and replaces any previous array;
     * position i holds the resource numbered i + 1.
     */
    public static void initStyleNames() {
        // Order and length here must stay in step with the 349 bound in isStyleAvailable, so
        // adding a style means adding an id here and raising that bound.
        styleNameIds = new int[]{
                R.string.effect_style_name_1, R.string.effect_style_name_2, R.string.effect_style_name_3, R.string.effect_style_name_4, R.string.effect_style_name_5,
                R.string.effect_style_name_6, R.string.effect_style_name_7, R.string.effect_style_name_8, R.string.effect_style_name_9, R.string.effect_style_name_10,
                R.string.effect_style_name_11, R.string.effect_style_name_12, R.string.effect_style_name_13, R.string.effect_style_name_14, R.string.effect_style_name_15,
                R.string.effect_style_name_16, R.string.effect_style_name_17, R.string.effect_style_name_18, R.string.effect_style_name_19, R.string.effect_style_name_20,
                R.string.effect_style_name_21, R.string.effect_style_name_22, R.string.effect_style_name_23, R.string.effect_style_name_24, R.string.effect_style_name_25,
                R.string.effect_style_name_26, R.string.effect_style_name_27, R.string.effect_style_name_28, R.string.effect_style_name_29, R.string.effect_style_name_30,
                R.string.effect_style_name_31, R.string.effect_style_name_32, R.string.effect_style_name_33, R.string.effect_style_name_34, R.string.effect_style_name_35,
                R.string.effect_style_name_36, R.string.effect_style_name_37, R.string.effect_style_name_38, R.string.effect_style_name_39, R.string.effect_style_name_40,
                R.string.effect_style_name_41, R.string.effect_style_name_42, R.string.effect_style_name_43, R.string.effect_style_name_44, R.string.effect_style_name_45,
                R.string.effect_style_name_46, R.string.effect_style_name_47, R.string.effect_style_name_48, R.string.effect_style_name_49, R.string.effect_style_name_50,
                R.string.effect_style_name_51, R.string.effect_style_name_52, R.string.effect_style_name_53, R.string.effect_style_name_54, R.string.effect_style_name_55,
                R.string.effect_style_name_56, R.string.effect_style_name_57, R.string.effect_style_name_58, R.string.effect_style_name_59, R.string.effect_style_name_60,
                R.string.effect_style_name_61, R.string.effect_style_name_62, R.string.effect_style_name_63, R.string.effect_style_name_64, R.string.effect_style_name_65,
                R.string.effect_style_name_66, R.string.effect_style_name_67, R.string.effect_style_name_68, R.string.effect_style_name_69, R.string.effect_style_name_70,
                R.string.effect_style_name_71, R.string.effect_style_name_72, R.string.effect_style_name_73, R.string.effect_style_name_74, R.string.effect_style_name_75,
                R.string.effect_style_name_76, R.string.effect_style_name_77, R.string.effect_style_name_78, R.string.effect_style_name_79, R.string.effect_style_name_80,
                R.string.effect_style_name_81, R.string.effect_style_name_82, R.string.effect_style_name_83, R.string.effect_style_name_84, R.string.effect_style_name_85,
                R.string.effect_style_name_86, R.string.effect_style_name_87, R.string.effect_style_name_88, R.string.effect_style_name_89, R.string.effect_style_name_90,
                R.string.effect_style_name_91, R.string.effect_style_name_92, R.string.effect_style_name_93, R.string.effect_style_name_94, R.string.effect_style_name_95,
                R.string.effect_style_name_96, R.string.effect_style_name_97, R.string.effect_style_name_98, R.string.effect_style_name_99, R.string.effect_style_name_100,
                R.string.effect_style_name_101, R.string.effect_style_name_102, R.string.effect_style_name_103, R.string.effect_style_name_104, R.string.effect_style_name_105,
                R.string.effect_style_name_106, R.string.effect_style_name_107, R.string.effect_style_name_108, R.string.effect_style_name_109, R.string.effect_style_name_110,
                R.string.effect_style_name_111, R.string.effect_style_name_112, R.string.effect_style_name_113, R.string.effect_style_name_114, R.string.effect_style_name_115,
                R.string.effect_style_name_116, R.string.effect_style_name_117, R.string.effect_style_name_118, R.string.effect_style_name_119, R.string.effect_style_name_120,
                R.string.effect_style_name_121, R.string.effect_style_name_122, R.string.effect_style_name_123, R.string.effect_style_name_124, R.string.effect_style_name_125,
                R.string.effect_style_name_126, R.string.effect_style_name_127, R.string.effect_style_name_128, R.string.effect_style_name_129, R.string.effect_style_name_130,
                R.string.effect_style_name_131, R.string.effect_style_name_132, R.string.effect_style_name_133, R.string.effect_style_name_134, R.string.effect_style_name_135,
                R.string.effect_style_name_136, R.string.effect_style_name_137, R.string.effect_style_name_138, R.string.effect_style_name_139, R.string.effect_style_name_140,
                R.string.effect_style_name_141, R.string.effect_style_name_142, R.string.effect_style_name_143, R.string.effect_style_name_144, R.string.effect_style_name_145,
                R.string.effect_style_name_146, R.string.effect_style_name_147, R.string.effect_style_name_148, R.string.effect_style_name_149, R.string.effect_style_name_150,
                R.string.effect_style_name_151, R.string.effect_style_name_152, R.string.effect_style_name_153, R.string.effect_style_name_154, R.string.effect_style_name_155,
                R.string.effect_style_name_156, R.string.effect_style_name_157, R.string.effect_style_name_158, R.string.effect_style_name_159, R.string.effect_style_name_160,
                R.string.effect_style_name_161, R.string.effect_style_name_162, R.string.effect_style_name_163, R.string.effect_style_name_164, R.string.effect_style_name_165,
                R.string.effect_style_name_166, R.string.effect_style_name_167, R.string.effect_style_name_168, R.string.effect_style_name_169, R.string.effect_style_name_170,
                R.string.effect_style_name_171, R.string.effect_style_name_172, R.string.effect_style_name_173, R.string.effect_style_name_174, R.string.effect_style_name_175,
                R.string.effect_style_name_176, R.string.effect_style_name_177, R.string.effect_style_name_178, R.string.effect_style_name_179, R.string.effect_style_name_180,
                R.string.effect_style_name_181, R.string.effect_style_name_182, R.string.effect_style_name_183, R.string.effect_style_name_184, R.string.effect_style_name_185,
                R.string.effect_style_name_186, R.string.effect_style_name_187, R.string.effect_style_name_188, R.string.effect_style_name_189, R.string.effect_style_name_190,
                R.string.effect_style_name_191, R.string.effect_style_name_192, R.string.effect_style_name_193, R.string.effect_style_name_194, R.string.effect_style_name_195,
                R.string.effect_style_name_196, R.string.effect_style_name_197, R.string.effect_style_name_198, R.string.effect_style_name_199, R.string.effect_style_name_200,
                R.string.effect_style_name_201, R.string.effect_style_name_202, R.string.effect_style_name_203, R.string.effect_style_name_204, R.string.effect_style_name_205,
                R.string.effect_style_name_206, R.string.effect_style_name_207, R.string.effect_style_name_208, R.string.effect_style_name_209, R.string.effect_style_name_210,
                R.string.effect_style_name_211, R.string.effect_style_name_212, R.string.effect_style_name_213, R.string.effect_style_name_214, R.string.effect_style_name_215,
                R.string.effect_style_name_216, R.string.effect_style_name_217, R.string.effect_style_name_218, R.string.effect_style_name_219, R.string.effect_style_name_220,
                R.string.effect_style_name_221, R.string.effect_style_name_222, R.string.effect_style_name_223, R.string.effect_style_name_224, R.string.effect_style_name_225,
                R.string.effect_style_name_226, R.string.effect_style_name_227, R.string.effect_style_name_228, R.string.effect_style_name_229, R.string.effect_style_name_230,
                R.string.effect_style_name_231, R.string.effect_style_name_232, R.string.effect_style_name_233, R.string.effect_style_name_234, R.string.effect_style_name_235,
                R.string.effect_style_name_236, R.string.effect_style_name_237, R.string.effect_style_name_238, R.string.effect_style_name_239, R.string.effect_style_name_240,
                R.string.effect_style_name_241, R.string.effect_style_name_242, R.string.effect_style_name_243, R.string.effect_style_name_244, R.string.effect_style_name_245,
                R.string.effect_style_name_246, R.string.effect_style_name_247, R.string.effect_style_name_248, R.string.effect_style_name_249, R.string.effect_style_name_250,
                R.string.effect_style_name_251, R.string.effect_style_name_252, R.string.effect_style_name_253, R.string.effect_style_name_254, R.string.effect_style_name_255,
                R.string.effect_style_name_256, R.string.effect_style_name_257, R.string.effect_style_name_258, R.string.effect_style_name_259, R.string.effect_style_name_260,
                R.string.effect_style_name_261, R.string.effect_style_name_262, R.string.effect_style_name_263, R.string.effect_style_name_264, R.string.effect_style_name_265,
                R.string.effect_style_name_266, R.string.effect_style_name_267, R.string.effect_style_name_268, R.string.effect_style_name_269, R.string.effect_style_name_270,
                R.string.effect_style_name_271, R.string.effect_style_name_272, R.string.effect_style_name_273, R.string.effect_style_name_274, R.string.effect_style_name_275,
                R.string.effect_style_name_276, R.string.effect_style_name_277, R.string.effect_style_name_278, R.string.effect_style_name_279, R.string.effect_style_name_280,
                R.string.effect_style_name_281, R.string.effect_style_name_282, R.string.effect_style_name_283, R.string.effect_style_name_284, R.string.effect_style_name_285,
                R.string.effect_style_name_286, R.string.effect_style_name_287, R.string.effect_style_name_288, R.string.effect_style_name_289, R.string.effect_style_name_290,
                R.string.effect_style_name_291, R.string.effect_style_name_292, R.string.effect_style_name_293, R.string.effect_style_name_294, R.string.effect_style_name_295,
                R.string.effect_style_name_296, R.string.effect_style_name_297, R.string.effect_style_name_298, R.string.effect_style_name_299, R.string.effect_style_name_300,
                R.string.effect_style_name_301, R.string.effect_style_name_302, R.string.effect_style_name_303, R.string.effect_style_name_304, R.string.effect_style_name_305,
                R.string.effect_style_name_306, R.string.effect_style_name_307, R.string.effect_style_name_308, R.string.effect_style_name_309, R.string.effect_style_name_310,
                R.string.effect_style_name_311, R.string.effect_style_name_312, R.string.effect_style_name_313, R.string.effect_style_name_314, R.string.effect_style_name_315,
                R.string.effect_style_name_316, R.string.effect_style_name_317, R.string.effect_style_name_318, R.string.effect_style_name_319, R.string.effect_style_name_320,
                R.string.effect_style_name_321, R.string.effect_style_name_322, R.string.effect_style_name_323, R.string.effect_style_name_324, R.string.effect_style_name_325,
                R.string.effect_style_name_326, R.string.effect_style_name_327, R.string.effect_style_name_328, R.string.effect_style_name_329, R.string.effect_style_name_330,
                R.string.effect_style_name_331, R.string.effect_style_name_332, R.string.effect_style_name_333, R.string.effect_style_name_334, R.string.effect_style_name_335,
                R.string.effect_style_name_336, R.string.effect_style_name_337, R.string.effect_style_name_338, R.string.effect_style_name_339, R.string.effect_style_name_340,
                R.string.effect_style_name_341, R.string.effect_style_name_342, R.string.effect_style_name_343, R.string.effect_style_name_344, R.string.effect_style_name_345,
                R.string.effect_style_name_346, R.string.effect_style_name_347, R.string.effect_style_name_348, R.string.effect_style_name_349};
    }

    /**
     * Runs style styleIndex on bitmap and reports the output path through callback, or an empty
     * string on rejection or error; only one call may be inside at a time.
     */
    public static void applyStyle(final Bitmap bitmap, final int styleIndex, final ImageStyleEffector.IStyleImageCallback callback) {
        // A null bitmap or callback returns with no callback, no analytics record and no change to
        // busy.
        if (bitmap == null || callback == null) {
            return;
        }

        // Atomically switches busy from false to true; if another run already holds it, this call
        // fails at once.
        if (!busy.compareAndSet(false, true)) {
            // The refused call is logged as a failure, with -1 in place of a duration.
            Analytics.record(-1, "style_generate", "fail");
            // The refused caller still gets one answer: an empty path.
            callback.onImageStyle("");
            // Returns before the try block, so the finally that clears busy does not run and the
            // other run keeps the flag.
            return;
        }

        // Milliseconds since boot, which keeps counting across wall-clock changes, so the elapsed
        // time taken in TimedStyleCallback is not skewed.
        final long startTime = android.os.SystemClock.elapsedRealtime();
        // Set by whichever of TimedStyleCallback or the catch block records analytics first; the
        // other then skips its record, giving at most one record per run.
        final AtomicBoolean reported = new AtomicBoolean(false);
        // Set when a required mask could not be fetched. The run continues without a mask, and
        // TimedStyleCallback then reports a successful result as degraded.
        final AtomicBoolean maskFailed = new AtomicBoolean(false);

        // Everything from folder creation to the native call is covered, so any throw turns into
        // an empty result and a fail record.
        try {
            // Output folder named effects under the app cache directory, passed to native code as
            // a plain string path.
            String cacheDir = AppGlobals.app.getCacheDir().getAbsolutePath() + "/effects";
            File outDir = new File(cacheDir);
            // Creates the folder and any missing parents on first use and leaves an existing
            // folder as it is.
            if (!outDir.exists()) outDir.mkdirs();

            // Fetch a mask only if the style uses one.
            String maskPath = "";
            if (NorteMexNative.nativeStyleUsesMask(styleIndex)) {
                // A null result means the fetch failed, and the run goes on without a mask rather
                // than stopping.
                String result = FxAlphaProcessor.fetchAlphaMask(bitmap);
                if (result == null) {
                    // Falls back to the same empty path that is used when the style needs no mask.
                    maskPath = "";
                    maskFailed.set(true);
                } else {
                    // The returned string is passed unchanged to nativeEffectImage as the mask
                    // path.
                    maskPath = result;
                }
            }

            ImageStyleEffector.IStyleImageCallback effectsCallback;
            // The wrapper forwards the path to the caller and logs timing and status once, using
            // the flags and start time captured above.
            effectsCallback = new TimedStyleCallback(callback, reported, maskFailed, startTime);

            // Output folder and mask location are passed as plain strings, and the result comes
            // back through effectsCallback.
            NorteMexNative.nativeEffectImage(bitmap, styleIndex, cacheDir, maskPath, effectsCallback);
        } catch (Throwable e) {
            // Any Throwable from the folder, mask or native steps lands here, including errors as
            // well as exceptions.
            e.printStackTrace();
            // The caller's callback gets its own try so that an exception from it can neither skip
            // the analytics record below nor escape applyStyle.
            try { callback.onImageStyle(""); } catch (Throwable ignored) {}
            // Skipped when TimedStyleCallback has already logged an outcome for this run, for
            // example if native code called back before throwing.
            if (reported.compareAndSet(false, true)) {
                Analytics.record(-1, "style_generate", "fail");
            }
        } finally {
            // Runs on both the normal and the error path of the try, so a later applyStyle can
            // claim the flag.
            busy.set(false);
        }
    }
}
