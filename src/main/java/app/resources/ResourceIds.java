/*
 * Exposes one drawable resource id as a public static constant.
 */
package app.resources;

import com.fiziico.r2.R;

public abstract class ResourceIds {
    public static final int resourceId = R.drawable.ic_settings_black_24dp;
}
