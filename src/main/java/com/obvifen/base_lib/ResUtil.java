/*
 * Each getter passes a fixed type ("string", "id", "layout", "drawable" or "style") and the name
 * to getIdentifier in the context's own package. A name with no match yields 0, which is never a
 * valid resource id.
 */
package com.obvifen.base_lib;

import android.content.Context;

/**
 * Resource ids by name in the context's package; 0 when there is no such resource.
 */
public class ResUtil {
    public static int getString(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Looked up by name at runtime, so a misspelt name returns 0 rather than failing the
        // build.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
