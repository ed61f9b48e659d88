/*
 * Wraps JSONObject reads and writes so that failures are logged through AppLogger instead of
 * thrown. The opt readers return JSONObject's own fallbacks, and the put writers skip empty field
 * names and return the object given, for chaining. The get readers and fromJson pass other
 * behaviour through.
 */
package app.util;

import util.AppLogger;

import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonHelper
{
	/**
	 * A null jsonObject throws inside the try and leaves false; the same catch pattern yields 0 or
	 * "" in the other opt readers.
	 */
	public static boolean optBoolean(JSONObject jsonObject, String field)
	{
		boolean ret = false;

		try
		{
			ret = jsonObject.optBoolean(field);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return ret;
	}

	/**
	 * JSONObject.optDouble yields NaN, not 0.0, for a missing or non-numeric field; 0.0 is
	 * returned only when the call throws, as with a null jsonObject.
	 */
	public static double optDouble(JSONObject jsonObject, String field)
	{
		double ret = 0.0;

		try
		{
			ret = jsonObject.optDouble(field);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return ret;
	}

	public static int optInt(JSONObject jsonObject, String field)
	{
		int ret = 0;

		try
		{
			ret = jsonObject.optInt(field);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return ret;
	}

	public static long optLong(JSONObject jsonObject, String field)
	{
		long ret = 0;

		try
		{
			ret = jsonObject.optLong(field);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return ret;
	}

	public static String optString(JSONObject jsonObject, String field)
	{
		String ret = "";

		try
		{
			ret = jsonObject.optString(field);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return ret;
	}

	public static JSONObject putDouble(JSONObject jsonObject, String field, double value)
	{
		// A null or empty field leaves the object untouched. A null jsonObject reaches put,
		// throws, and is returned as null.
		if (TextUtils.isEmpty(field))
		{
			AppLogger.logError("JsonHelper", "put: jsonObject or field is invalid");
			return jsonObject;
		}

		try
		{
			// JSONObject.put rejects NaN and infinite doubles with a JSONException, which is
			// logged and leaves the object unchanged.
			jsonObject.put(field, value);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return jsonObject;
	}

	public static JSONObject putInt(JSONObject jsonObject, String field, int value)
	{
		if (TextUtils.isEmpty(field))
		{
			AppLogger.logError("JsonHelper", "put: jsonObject or field is invalid");
			return jsonObject;
		}

		try
		{
			jsonObject.put(field, value);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return jsonObject;
	}

	public static JSONObject putLong(JSONObject jsonObject, String field, long value)
	{
		if (TextUtils.isEmpty(field))
		{
			AppLogger.logError("JsonHelper", "put: jsonObject or field is invalid");
			return jsonObject;
		}

		try
		{
			jsonObject.put(field, value);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return jsonObject;
	}

	public static JSONObject putObject(JSONObject jsonObject, String field, Object value)
	{
		if (TextUtils.isEmpty(field))
		{
			AppLogger.logError("JsonHelper", "put: jsonObject, field or value is invalid");
			return jsonObject;
		}

		try
		{
			// A null value makes JSONObject.put remove any existing mapping for the field rather
			// than store null.
			jsonObject.put(field, value);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return jsonObject;
	}

	public static JSONObject putBoolean(JSONObject jsonObject, String field, boolean value)
	{
		if (TextUtils.isEmpty(field))
		{
			AppLogger.logError("JsonHelper", "put: jsonObject or field is invalid");
			return jsonObject;
		}

		try
		{
			jsonObject.put(field, value);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
		}

		return jsonObject;
	}

	public static JSONObject putString(JSONObject jsonObject, String field, String value)
	{
		// Follows putObject's rules, so a null value removes the field.
		return putObject(jsonObject, field, value);
	}

	/**
	 * Unlike the opt methods these throw JSONException for a missing field or a value of another
	 * type, as JSONObject's get methods do.
	 */
	public static String getString(JSONObject jsonObject, String field) throws JSONException
	{
		return jsonObject.getString(field);
	}

	public static long getLong(JSONObject jsonObject, String field) throws JSONException
	{
		return jsonObject.getLong(field);
	}

	public static boolean getBoolean(JSONObject jsonObject, String field) throws JSONException
	{
		return jsonObject.getBoolean(field);
	}

	/**
	 * Gson's reading of json as an instance of type; null when json is not valid.
	 */
	public static <T> T fromJson(String json, Class<T> type)
	{
		try
		{
			// A null json reaches Gson, which returns null for it; parse errors are logged through
			// AppLogger rather than printed as a stack trace as in GsonDeserializer.
			return new Gson().fromJson(json, type);
		}
		catch (Exception ex)
		{
			AppLogger.logError("JsonHelper", ex.toString());
			return null;
		}
	}
}
