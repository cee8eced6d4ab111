/*
 * Reflection helper contract. It gets a class's fields split into static and instance ones, reads
 * an instance's fields into name-keyed maps, fills a new object of a class from such maps, and
 * lists a method's parameter names.
 */
package com.minezo.joelibutil.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public interface ClazzTool {

    Field[] getAllStaticFields(Class<?> clazz);

    Field[] getAllNoStaticFields(Class<?> clazz);

    Field[] getAllFields(Class<?> clazz);

    Map<String,Object> getAllFields2KV(Class<?> clazz, Object instance);

    List<String> getAllParamsName(Method method);

    Map<String,String> getAllFields2KVString(Class<?> clazz, Object instance);

    <T> T setFieldsFromKV(Class<T> clazz,Map<String,Object> kv);

    <T> T setFieldsFromKVString(Class<T> clazz, Map<String, String> kv);

    /**
     * The invoke methods call a method by name; each overload with argsList also takes an explicit
     * list of Class objects beside the argument values.
     */
    Object invokeStatic(Class<?> clazz, String methodName,  Object... args);

    Object invokeStatic(Class<?> clazz, String methodName, List<Class<?>> argsList, Object... args);

    Object invokeNonStatic(Class<?> clazz, Object instance, String methodName, Object... args);

    Object invokeNonStatic(Class<?> clazz, Object instance, String methodName, List<Class<?>> argsList, Object... args);

}
