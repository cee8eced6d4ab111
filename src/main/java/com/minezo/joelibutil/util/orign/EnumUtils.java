/*
 * Tests whether a value belongs to a set. The enum overloads accept a value if it equals a
 * constant's name, for strings only, or the value of one of its non-static String or int/Integer
 * fields, read reflectively. The varargs overloads compare against the given values instead.
 * Calling with a single Class argument selects the enum overload over the varargs one. For
 * LOG_LEVEL, "WARN" matches by constant name, and an unknown string or a non-enum class returns
 * false.
 */
package com.minezo.joelibutil.util.orign;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * 判断值是否在枚举或给定的值之中
 */
public class EnumUtils {
    private EnumUtils() {
    }

    /**
     * @return str 是否为枚举常量的名称或其某个 String 字段的值
     */
    public static boolean duringOnString(String str, Class<?> enumClazz) {
        // A null value or a class that is not an enum never matches.
        if (str == null || !enumClazz.isEnum()) {
            return false;
        }
        // Fields are looked up and made accessible once, then reused for every constant.
        Field[] fields = instanceFields(enumClazz);
        for (Object constant : enumClazz.getEnumConstants()) {
            // The constant name is checked before any field values.
            if (str.equals(((Enum<?>) constant).name())) {
                return true;
            }
            for (Field field : fields) {
                // Only String-typed fields are compared; fields that cannot be read count as null
                // and never match.
                if (field.getType() == String.class && str.equals(readField(field, constant))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return data 是否为枚举常量某个 int/Integer 字段的值
     */
    public static boolean duringOnInteger(Integer data, Class<?> enumClazz) throws IllegalAccessException {
        // Same guard as the string version; unlike it, this version does not match constant names.
        if (data == null || !enumClazz.isEnum()) {
            return false;
        }
        Field[] fields = instanceFields(enumClazz);
        for (Object constant : enumClazz.getEnumConstants()) {
            for (Field field : fields) {
                // Both primitive int and Integer fields are compared, with reads boxed to Integer
                // by field.get.
                if ((field.getType() == int.class || field.getType() == Integer.class) && data.equals(field.get(constant))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares by text, so "1" matches the Integer 1, and a null str matches a null entry.
     */
    public static boolean duringOnString(String str, Object... datas) {
        for (Object data : datas) {
            if (Objects.equals(str, data == null ? null : String.valueOf(data))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares intValue, which truncates fractions, so data 1 matches 1.9; a null data never
     * matches.
     */
    public static boolean duringOnInteger(Integer data, Object... datas) {
        for (Object o : datas) {
            if (o instanceof Number && data != null && ((Number) o).intValue() == data) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the fields returned by ClazzUtil.getAllNoStaticFields so private enum fields can be
     * read.
     */
    private static Field[] instanceFields(Class<?> enumClazz) {
        Field[] fields = ClazzUtil.getAllNoStaticFields(enumClazz);
        for (Field field : fields) {
            field.setAccessible(true);
        }
        return fields;
    }

    /**
     * Turns an access failure into null, which the caller treats as no match.
     */
    private static Object readField(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
