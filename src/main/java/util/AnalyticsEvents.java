package util;

import app.util.FabricEvents;

/**
 * The analytics events of app.util.FabricEvents under the name the camera screen imports.
 */
public abstract class AnalyticsEvents extends FabricEvents {
}
