/*
 * Converts a JSON array to a list of integers; a null array gives an empty list, and on the first
 * element that cannot be read as an int the numbers read so far are returned.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IntListParser {
    public static List<Integer> toIntList(JSONArray array) {
        List<Integer> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return list;
        }
        return list;
    }
}
