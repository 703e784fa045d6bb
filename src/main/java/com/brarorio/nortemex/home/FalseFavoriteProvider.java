/*
 * Kotlin one-argument function that reports every style index as not favorited. StyleGridAdapter
 * uses it when defaultsMask has bit 4 set.
 */
package com.brarorio.nortemex.home;

import kotlin.jvm.functions.Function1;

final class FalseFavoriteProvider extends kotlin.jvm.internal.Lambda implements Function1 {
    public static final FalseFavoriteProvider INSTANCE = new FalseFavoriteProvider();

    public FalseFavoriteProvider() {
        super(1);
    }

    public final Boolean invoke(int globalIndex) {
        return false;
    }
    /**
     * A non-Number argument throws ClassCastException during unboxing.
     */
    @Override public Object invoke(Object value) {
        return invoke(((Number) value).intValue());
    }
}
