package com.ixdenor.analytics.mobile.mpub.a.a;

import androidx.annotation.Nullable;

/**
 * Its single method accepts any object and has no effect.
 */
public final class a {
    /**
     * Intentionally does nothing with the argument.
     */
    public static void a(@Nullable Object obj) {
    }
}
