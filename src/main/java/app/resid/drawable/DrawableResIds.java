/*
 * Abstract holder for a single compile-time int constant, drawableId.
 */
package app.resid.drawable;

public abstract class DrawableResIds {
    public static final int drawableId = 2131231969;
}
