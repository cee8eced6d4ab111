package com.minezo.joelibutil.util.orign;

import com.alibaba.fastjson2.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * the map util
 */
public class MapUtil {
    /**
     * private constructor
     */
    private MapUtil() {
    }

    /**
     * obj to map
     *
     * @param object obj
     * @return {@link Map}
     */
    public static Map<String, String> object2Map(Object object) {
        // A null object fails here with a NullPointerException.
        Class<?> clazz = object.getClass();
        return ClazzUtil.getAllFields2KVString(clazz, object);
    }

    /**
     * map-k-v-to-obj
     * 注: 注意的是, 只有带无参构造器的pojo才能用, 而且应该是可实例化的
     *
     * @param map   键值对
     * @param clazz 要转化的类类型
     * @return {@link R}
     */
    public static <R> R map2Object(Map<String, String> map, Class<R> clazz) {
        return ClazzUtil.setFieldsFromKVString(clazz, map);
    }

    /**
     * 列表转 map, 要求长度一样, 值转为json字符串
     *
     * @param keys   键列表
     * @param values 值列表
     * @return {@link Map}
     */
    public static Map<String, String> listToMap(List<String> keys, List<Object> values) {
        // The sizes must match before any entry is written; with duplicate keys the later value
        // wins.
        AssertUtil.assertEquals(keys.size(), values.size());
        Map<String, String> map = new HashMap<>();
        int len = keys.size();
        for (int i = 0; i < len; i++) {
            // Values are JSON-encoded, so the string a is stored as "a" with quotes, and 5 as 5.
            map.put(keys.get(i), JSON.toJSONString(values.get(i)));
        }
        return map;
    }

    /**
     * 列表转 map, 值保持原类型
     *
     * @param keys   键列表
     * @param values 值列表
     * @return {@link Map}
     */
    public static Map<String, Object> listToMapObj(List<String> keys, List<Object> values) {
        AssertUtil.assertEquals(keys.size(), values.size());
        Map<String, Object> map = new HashMap<>();
        int len = keys.size();
        for (int i = 0; i < len; i++) {
            // Values keep their original type, unlike listToMap.
            map.put(keys.get(i), values.get(i));
        }
        return map;
    }
}
