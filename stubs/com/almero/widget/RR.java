/*
 * Stand-in for com.almero.widget.RR, the OEM widget library's resource table, which the host app
 * fills with RR.Init(context) before it uses the library's widgets. The stand-in widgets in this
 * package are built on stock widgets that take their resources from the framework.
 */
package com.almero.widget;

import android.content.Context;

public final class RR {

    private RR() {
    }

    /**
     * The library's widgets here look no resource up in the host app, so there is nothing to
     * resolve from context.
     */
    public static void Init(Context context) {
    }
}
