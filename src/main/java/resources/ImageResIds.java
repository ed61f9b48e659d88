/*
 * Holds three fixed image resource identifiers as compile-time integer constants.
 */
package resources;

public abstract class ImageResIds {
	
	public static final int imageRes1 = 2131231230;
	
	public static final int imageRes2 = 2131231748;
	
	public static final int imageRes3 = 2131231979;
	
	public ImageResIds()
	{
	}
}
