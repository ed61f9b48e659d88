/*
 * Holds one layout resource id as a compile-time int constant.
 */
package app.resources2;

public abstract class LayoutIds {
    public static final int layoutResId = 2130903312;
}
