/*
 * Spring bean named mapTool that forwards conversions between objects and String-to-String maps to
 * MapUtil.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.MapTool;
import com.minezo.joelibutil.util.orign.MapUtil;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("mapTool")
public class MapToolImpl implements MapTool {
    @Logging
    public Map<String, String> object2Map(Object object) {
        return MapUtil.object2Map(object);
    }

    /**
     * clazz fixes the return type R, so the caller receives a typed instance without a cast.
     */
    @Logging
    public <R> R map2Object(Map<String, String> map, Class<R> clazz) {
        return MapUtil.map2Object(map, clazz);
    }

    /**
     * keys and values come as separate lists, and the values are Objects while the result holds
     * Strings. Pairing and conversion happen inside MapUtil.
     */
    @Logging
    public Map<String, String> listToMap(List<String> keys, List<Object> values) {
        return MapUtil.listToMap(keys, values);
    }
}
