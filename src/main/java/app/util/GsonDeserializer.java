/*
 * Parses JSON into an instance of the given class with a new Gson. fromJson delegates to
 * fromJson2, which returns null for null input or any parse error.
 */
package app.util;

import util.AppLogger;

import com.google.gson.Gson;

public abstract class GsonDeserializer
{
	private static final String logTag = AppLogger.getTagPrefix() + "GsonDeserializeWrapper";

	public static <T> T fromJson2(String gsonStr, Class<T> inCls)
	{
		if (gsonStr == null)
		{
			return null;
		}

		try
		{
			Gson gson = new Gson();
			return gson.fromJson(gsonStr, inCls);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	public static <T> T fromJson(String gsonStr, Class<T> inCls)
	{
		return fromJson2(gsonStr, inCls);
	}
}
