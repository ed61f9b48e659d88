/*
 * Abstract holder for one compile-time int constant, dimenSingle.
 */
package app.resid.misc;

public abstract class ResIdSingle {
    public static final int dimenSingle = 2131820771;
}
