package com.minezo.joelibutil.util.orign;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * JSON util
 * 适合于快速手撸, 不建议于表格类内容频繁操作
 */
public class JSONUtil {

    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * private constructor
     */
    private JSONUtil() {
    }

    /**
     * 添加字段
     *
     * @param originJson json字符串
     * @param newField   新字段名:字段值
     * @return {@link String} 原始json添加新字段后的json字符串
     */
    public static String addProperties(String originJson, Map<String, String> newField) {
        JSONObject jsonObject = JSON.parseObject(originJson);
        // Existing keys are overwritten, and new values are always stored as JSON strings, never
        // numbers.
        jsonObject.putAll(newField);
        return jsonObject.toJSONString();
    }

    /**
     * 简单构建一个JSON字符串对象
     *
     * @param key   字段名
     * @param value 字段值
     * @return {@link String}
     */
    public static String fstBuildJSON(String key, String value) {
        // Initial capacity 1, because exactly one entry is put.
        JSONObject jo = new JSONObject(1);
        jo.put(key, value);
        return jo.toJSONString();
    }


    /**
     * 移除几个字段
     *
     * @param originJson 原始json
     * @param keys       字段名
     * @return {@link String}
     */
    public static String removeProperties(String originJson, String... keys) {
        JSONObject jsonObject = JSON.parseObject(originJson);
        for (String key : keys) {
            jsonObject.remove(key);
        }
        return jsonObject.toJSONString();
    }

    /**
     * 更新属性
     *
     * @param originJson 原始json
     * @param key        要更新的键
     * @param value      要更新的值
     * @return {@link String}
     */
    public static String updateProperties(String originJson, String key, String value) {
        JSONObject jsonObject = JSON.parseObject(originJson);
        // Removing first moves the key to the end of the insertion-ordered object, so the updated
        // field is written last.
        jsonObject.remove(key);
        jsonObject.put(key, value);
        return jsonObject.toJSONString();
    }

    /**
     * 读取json到map
     *
     * @param original 原始json
     * @return {@link Map}<{@link Object}, {@link Object}>
     * @throws JsonProcessingException json处理异常
     */
    @SuppressWarnings(value = {"unchecked"})
    public static Map<Object, Object> readJson2Map(String original) throws JsonProcessingException {
        // The map is untyped: nested objects and numbers come back as whatever Jackson picks.
        return OBJECT_MAPPER.readValue(original, Map.class);
    }

    /**
     * 将json转化为指定类型的pojo, 该类型必须可通过无参构造器初始化
     *
     * @param original 原始json
     * @param clazz    要转化的实体类
     * @return {@link T}
     * @throws JsonProcessingException json处理异常
     */
    public static <T> T readJson2Clazz(String original, Class<T> clazz) throws JsonProcessingException {
        // With the default ObjectMapper, a JSON property the class lacks makes this throw.
        return OBJECT_MAPPER.readValue(original, clazz);
    }


}
