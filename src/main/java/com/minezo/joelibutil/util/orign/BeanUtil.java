/*
 * Copies each field value from one object onto another of exactly the same class, writing only
 * where the two values differ by Objects.equals, which also handles nulls.
 */
package com.minezo.joelibutil.util.orign;

import com.minezo.joelibutil.exception.TypeException;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * bean工具类
 */
public class BeanUtil {

    private BeanUtil() {
    }

    /**
     * 仅拷贝两个bean之间不同的属性
     *
     * @param from 属性源
     * @param to   属性目标
     * @throws IllegalAccessException 私有属性访问异常
     */
    public static void copyIfDiff(Object from, Object to) throws IllegalAccessException {
        // Needs an exact class match, so a subclass instance is rejected with TypeException.
        if (from.getClass() != to.getClass()) {
            throw new TypeException("两个类型不一样, 无法拷贝");
        }

        // 获取一个类中的全部属性
        Class<?> clazz = from.getClass();
        Field[] fields = ClazzUtil.getAllFields(clazz);

        for (Field field : fields) {
            boolean accessible = field.isAccessible();
            field.setAccessible(true);

            if (!Objects.equals(field.get(from), field.get(to))) {
                field.set(to, field.get(from));
            }

            // Restores each field's prior accessibility flag after its copy.
            field.setAccessible(accessible);
        }
    }

}
