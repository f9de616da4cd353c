package com.ixdenor.analytics.mobile.mpub.a.a;

import c.b.i0;

/**
 * Its single method accepts any object and has no effect.
 */
public final class a {
    /**
     * Intentionally does nothing with the argument.
     */
    public static void a(@i0 Object obj) {
    }
}
