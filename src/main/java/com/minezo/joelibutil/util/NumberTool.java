/*
 * Declares BigDecimal conversion from String, long and double, and addition and subtraction of two
 * values or of a long varargs array, each returning BigDecimal.
 */
package com.minezo.joelibutil.util;

import java.math.BigDecimal;

/**
 * 此工具类方法是为了安全的处理财务运算
 * 采用BigDecimal 来代替 Float或者Double的计算
 *
 * !!!
 * !!! 本工具类全基于BigDecimal 来处理
 * !!! 从而可以安全的数值运算
 * !!!
 */
public interface NumberTool {

    BigDecimal toDecimal(String val);

    BigDecimal toDecimal(long val);

    BigDecimal toDecimal(double val);

    BigDecimal add(BigDecimal v1, BigDecimal v2);

    BigDecimal add(long v1,long v2);

    BigDecimal add(long... array);

    BigDecimal sub(BigDecimal v1, BigDecimal v2);

    BigDecimal sub(long v1,long v2);

    BigDecimal sub(long... array);

}
