/*
 * Spring bean named numberTool that delegates BigDecimal creation, addition and subtraction to
 * NumberUtil. Overloads accept long, double, String or BigDecimal values, or varargs long lists,
 * and every method returns a BigDecimal.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.NumberTool;
import com.minezo.joelibutil.util.orign.NumberUtil;

import java.math.BigDecimal;

import org.springframework.stereotype.Component;

@Component("numberTool")
public class NumberToolImpl implements NumberTool {
    @Logging
    public BigDecimal toDecimal(long value) {
        return NumberUtil.toDecimal(value);
    }

    /**
     * An int argument such as 5 picks toDecimal(long), not this method, because long is the more
     * specific widening target. A literal like 0.1 lands here.
     */
    @Logging
    public BigDecimal toDecimal(double value) {
        return NumberUtil.toDecimal(value);
    }

    @Logging
    public BigDecimal add(BigDecimal v1, BigDecimal v2) {
        return NumberUtil.add(v1, v2);
    }

    /**
     * Two long arguments choose this overload over add(long...), because fixed-arity methods are
     * tried before varargs.
     */
    @Logging
    public BigDecimal add(long v1, long v2) {
        return NumberUtil.add(v1, v2);
    }

    @Logging
    public BigDecimal sub(BigDecimal v1, BigDecimal v2) {
        return NumberUtil.sub(v1, v2);
    }

    @Logging
    public BigDecimal sub(long v1, long v2) {
        return NumberUtil.sub(v1, v2);
    }

    @Logging
    public BigDecimal toDecimal(String value) {
        return NumberUtil.toDecimal(value);
    }

    /**
     * A call with no arguments passes a zero-length array, and NumberUtil decides the result for
     * that case.
     */
    @Logging
    public BigDecimal add(long... values) {
        return NumberUtil.add(values);
    }

    @Logging
    public BigDecimal sub(long... values) {
        return NumberUtil.sub(values);
    }
}
