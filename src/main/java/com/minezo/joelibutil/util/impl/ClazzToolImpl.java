/*
 * Wraps the static reflection helpers of ClazzUtil in a Spring bean named clazzTool so callers can
 * inject them instead of calling statics. Every method passes its arguments unchanged, returns
 * ClazzUtil's result and carries the @Logging annotation. The helpers fall into three groups:
 * listing fields (static, non-static or all), moving field values to and from String-keyed maps,
 * and reading parameter names or invoking methods by name. The bean holds no fields of its own.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.ClazzTool;
import com.minezo.joelibutil.util.orign.ClazzUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("clazzTool")
public class ClazzToolImpl implements ClazzTool {
    @Logging
    public Field[] getAllStaticFields(Class<?> clazz) {
        return ClazzUtil.getAllStaticFields(clazz);
    }

    @Logging
    public Field[] getAllNoStaticFields(Class<?> clazz) {
        return ClazzUtil.getAllNoStaticFields(clazz);
    }

    @Logging
    public Field[] getAllFields(Class<?> clazz) {
        return ClazzUtil.getAllFields(clazz);
    }

    /**
     * clazz and target are passed separately, so the class whose fields are listed need not be the
     * target's runtime class. The Object-valued map here pairs with the String-valued variant
     * below.
     */
    @Logging
    public Map<String, Object> getAllFields2KV(Class<?> clazz, Object target) {
        return ClazzUtil.getAllFields2KV(clazz, target);
    }

    @Logging
    public List<String> getAllParamsName(Method method) {
        return ClazzUtil.getAllParamsName(method);
    }

    @Logging
    public Map<String, String> getAllFields2KVString(Class<?> clazz, Object target) {
        return ClazzUtil.getAllFields2KVString(clazz, target);
    }

    /**
     * The map holds Object values, while setFieldsFromKVString takes String values. Both return a
     * T built for clazz, so the caller needs no cast.
     */
    @Logging
    public <T> T setFieldsFromKV(Class<T> clazz, Map<String, Object> map) {
        return ClazzUtil.setFieldsFromKV(clazz, map);
    }

    @Logging
    public <T> T setFieldsFromKVString(Class<T> clazz, Map<String, String> map) {
        return ClazzUtil.setFieldsFromKVString(clazz, map);
    }

    /**
     * With only varargs, the parameter types for the lookup by methodName are left to ClazzUtil.
     */
    @Logging
    public Object invokeStatic(Class<?> clazz, String methodName, Object... args) {
        return ClazzUtil.invokeStatic(clazz, methodName, args);
    }

    /**
     * This overload passes argsClazz, an explicit list of parameter types, next to args. Use it
     * when the argument values alone cannot select the intended overload.
     */
    @Logging
    public Object invokeStatic(Class<?> clazz, String methodName, List<Class<?>> argsClazz, Object... args) {
        return ClazzUtil.invokeStatic(clazz, methodName, argsClazz, args);
    }

    /**
     * target is the receiver instance. The instance overloads mirror the static ones, one without
     * and one with argsClazz.
     */
    @Logging
    public Object invokeNonStatic(Class<?> clazz, Object target, String methodName, Object... args) {
        return ClazzUtil.invokeNonStatic(clazz, target, methodName, args);
    }

    @Logging
    public Object invokeNonStatic(Class<?> clazz, Object target, String methodName, List<Class<?>> argsClazz, Object... args) {
        return ClazzUtil.invokeNonStatic(clazz, target, methodName, argsClazz, args);
    }
}
