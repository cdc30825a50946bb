/*
 * Removes the first matching int from a list; a null list is ignored.
 */
package app.util;

import java.util.List;

public class IntListUtil {
    public static void removeInt(List<Integer> list, int item){
        if(list == null){
            return;
        }
        // Boxing selects remove(Object) rather than removal at an index.
        list.remove(Integer.valueOf(item));
    }
}
