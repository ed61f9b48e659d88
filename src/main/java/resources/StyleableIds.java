/*
 * Holds styleable attribute arrays, and the indexes into them, as compile-time constants.
 */
package resources;

public abstract class StyleableIds {
	
	/**
	 * Indexes 0 to 2 fit fragmentAttrs, which has three entries, and indexes 0 and 1 below fit the
	 * two-entry fragmentContainerAttrs.
	 */
	public static final int fragmentNameIndex = 0;
	
	public static final int fragmentIdIndex = 1;
	
	public static final int fragmentTagIndex = 2;
	
	public static final int containerNameIndex = 0;
	
	public static final int containerTagIndex = 1;
	
	/**
	 * final fixes only the array reference, so callers must not write to these shared elements.
	 */
	public static final int[] colorStateListItemAttrs = { 16843173, 16843551, 16844359, 2130903089, 2130903621 };
	
	public static final int[] fontFamilyAttrs = { 2130903520, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526 };
	
	public static final int[] fontFamilyFontAttrs = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903518, 2130903527, 2130903528, 2130903529, 2130904247 };
	
	public static final int[] fragmentAttrs = { 16842755, 16842960, 16842961 };
	
	public static final int[] fragmentContainerAttrs = { 16842755, 16842961 };
	
	public static final int[] gradientColorAttrs = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 
		16843275, 16844048, 16844049, 16844050, 16844051 };
	
	public static final int[] gradientColorItemAttrs = { 16843173, 16844052 };
	
	public StyleableIds()
	{
	}
}
