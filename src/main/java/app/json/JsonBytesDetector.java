/*
 * Answers whether a value, or anything nested inside it, is a byte array, walking org.json arrays
 * and objects depth-first. The public entry point only delegates to the recursive search, which
 * stops at the first byte array it finds.
 */
package app.json;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Determines if a JSON data contains bytes.
 */
public abstract class JsonBytesDetector
{
    private final static Logger logger = Logger.getLogger(JsonBytesDetector.class.getName());

    /**
     * Recursively iterates the given data object to determine if it contains bytes.
     */
    private static boolean containsBytes(Object data)
    {
        // Null holds no bytes, and this includes JSON null elements, which the array branch turns
        // into null.
        if (data == null)
        {
            return false;
        }

        if (data instanceof byte[])
        {
            return true;
        }

        if (data instanceof JSONArray)
        {
            final JSONArray jsonArray = (JSONArray) data;
            int arrayLength = jsonArray.length();

            for (int i = 0; i < arrayLength; ++i)
            {
                Object value;
                try
                {
                    // isNull is checked first so that JSON null placeholders reach the recursion
                    // as plain null.
                    value = jsonArray.isNull(i) ? null : jsonArray.get(i);
                }
                catch (JSONException e)
                {
                    // A failed read ends the whole search with false, even if later elements would
                    // hold bytes.
                    logger.log(Level.WARNING, "An error occured while retrieving data from JSONArray", e);
                    return false;
                }

                if (containsBytes(value))
                {
                    return true;
                }
            }
        }
        else if (data instanceof JSONObject)
        {
            final JSONObject jsonObject = (JSONObject) data;
            // Values are read by key, and the search returns on the first nested byte array, so
            // key order only changes how soon a match is found.
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext())
            {
                String key = iterator.next();
                Object value;
                try
                {
                    value = jsonObject.get(key);
                }
                catch (JSONException e)
                {
                    logger.log(Level.WARNING, "An error occured while retrieving data from JSONObject", e);
                    return false;
                }

                if (containsBytes(value))
                {
                    return true;
                }
            }
        }

        // Any other type, such as a string, number or boolean, counts as holding no bytes.
        return false;
    }

    /**
     * Determines if data contains bytes
     *
     * @param data data to be checked
     * @return true if data contains bytes, otherwise false
     */
    public static boolean hasBytes(Object data)
    {
        return containsBytes(data);
    }
}
