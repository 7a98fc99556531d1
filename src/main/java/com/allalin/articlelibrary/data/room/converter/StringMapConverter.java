/*
 * Converts a String-to-String map to JSON text and back, so Room can store the map in one column.
 */
package com.allalin.articlelibrary.data.room.converter;

import androidx.room.TypeConverter;

import com.allalin.articlelibrary.kits.core.TWXLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StringMapConverter {
    @TypeConverter
    public static Map<String, String> toMap(String json) {
        HashMap<String, String> result = new HashMap<>();
        try {
            // Malformed JSON is logged and gives an empty map.
            JSONObject object = new JSONObject(json);
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                // getString turns non-string values into text; for example, the number 5 becomes
                // "5".
                result.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            TWXLogger.error(e);
        }

        return result;
    }

    @TypeConverter
    public static String toString(Map<String, String> source) {
        // A null map is stored as "{}", which reads back as an empty map rather than null.
        if (source == null)
            return new JSONObject().toString();

        return new JSONObject(source).toString();
    }
}
