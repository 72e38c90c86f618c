package collection;

import java.util.LinkedHashMap;
import java.util.Map;

import tuple.NamedValue;

public final class MapUtils {

    private MapUtils() {
    }

    /** A map of the given values under their names, in the order given. */
    public static Map<String, Object> mapOf(NamedValue... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (NamedValue v : values) {
            map.put(v.name, v.value);
        }
        return map;
    }
}
