/*
 * Declares boolean checks of a String or Integer against either a class or a varargs list of
 * values.
 */
package com.minezo.joelibutil.util;

// 由于不知道方法接收的类型，
// 所以采取这种方式对输出进行类型判断
public interface EnumTool {

    boolean duringOnString(String str, Class<?> enumClazz);

    boolean duringOnInteger(Integer data, Class<?> enumClazz) throws IllegalAccessException;

    boolean duringOnString(String str, Object... datas);

    boolean duringOnInteger(Integer data, Object... datas);

}
