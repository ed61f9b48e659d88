/*
 * Holds one style resource id as a compile-time int constant.
 */
package app.resources2;

public abstract class StyleIds {
    public static final int styleResId = 2131821359;
}
