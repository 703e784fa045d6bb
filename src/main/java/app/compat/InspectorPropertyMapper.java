/*
 * Static wrappers that register named view properties with a PropertyMapper and return the id the
 * mapper assigns, plus two unrelated exception and window helpers. Each map method passes a fixed
 * attribute name and the caller's property id straight through. Integer sizes go through mapInt,
 * and the auto-size type goes through mapIntEnum with a caller-supplied IntFunction that labels
 * each int value. Tint colors and tint modes go through mapObject. No state is kept, so the
 * methods can be called in any order, and callers keep the returned ids to read the values later.
 */
package app.compat;

import android.view.Window;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import java.util.function.IntFunction;

public abstract class InspectorPropertyMapper {

    public static int mapAutoSizeMaxTextSize(PropertyMapper mapper, int propertyId) {
        return mapper.mapInt("autoSizeMaxTextSize", propertyId);
    }

    public static int mapAutoSizeMinTextSize(PropertyMapper mapper, int propertyId) {
        return mapper.mapInt("autoSizeMinTextSize", propertyId);
    }

    public static int mapAutoSizeStepGranularity(PropertyMapper mapper, int propertyId) {
        return mapper.mapInt("autoSizeStepGranularity", propertyId);
    }

    /**
     * The raw IntFunction is passed on unchanged; the mapper uses it to turn each stored int of
     * the property into its enum name.
     */
    public static int mapAutoSizeTextType(PropertyMapper mapper, int propertyId,
            IntFunction enumMapping) {
        return mapper.mapIntEnum("autoSizeTextType", propertyId, enumMapping);
    }

    public static int mapBackgroundTint(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("backgroundTint", propertyId);
    }

    public static int mapBackgroundTintMode(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("backgroundTintMode", propertyId);
    }

    public static int mapButtonTint(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("buttonTint", propertyId);
    }

    public static int mapButtonTintMode(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("buttonTintMode", propertyId);
    }

    public static int mapCheckMarkTint(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("checkMarkTint", propertyId);
    }

    public static int mapCheckMarkTintMode(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("checkMarkTintMode", propertyId);
    }

    public static int mapDrawableTint(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("drawableTint", propertyId);
    }

    public static int mapDrawableTintMode(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("drawableTintMode", propertyId);
    }

    public static int mapTint(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("tint", propertyId);
    }

    public static int mapTintMode(PropertyMapper mapper, int propertyId) {
        return mapper.mapObject("tintMode", propertyId);
    }

    /**
     * Returns the exception without throwing it, so the caller writes throw around the call.
     */
    public static InspectionCompanion.UninitializedPropertyMapException newUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    /**
     * Passing false stops the system from adding its own contrast protection behind the status
     * bar, leaving its look to the window's own colors.
     */
    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }
}
