/*
 * Abstract holder for two compile-time int constants, dimenA and dimenB.
 */
package app.resid.misc;

public abstract class ResIdPair {
    public static final int dimenA = 2131034172;
    public static final int dimenB = 2131034173;
}
