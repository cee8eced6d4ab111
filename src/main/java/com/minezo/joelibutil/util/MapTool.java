/*
 * Declares conversions between objects and String-keyed String maps, and zipping a key list with a
 * value list.
 */
package com.minezo.joelibutil.util;

import java.util.List;
import java.util.Map;

public interface MapTool {

    Map<String, String> object2Map(Object obj);
    <R> R map2Object(Map<String, String> map, Class<R> clazz);

    Map<String, String> listToMap(List<String> keys, List<Object> values);


}
