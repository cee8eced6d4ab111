package com.minezo.joelibutil.util.orign;

import java.math.BigDecimal;

/**
 * 数字工具类
 */
public class NumberUtil {
    /**
     * 私有构造器
     */
    private NumberUtil() {
    }

    /**
     * 字符串转为 BigDecimal, 非数字时返回 null
     *
     * @param v1 v1
     * @return {@link BigDecimal}
     */
    public static BigDecimal toDecimal(String v1) {
        // Returns null for non-numeric input, and add/sub then reject that null through their
        // assertions.
        return RegexUtil.matchDouble(v1) || RegexUtil.matchInt(v1) ? new BigDecimal(v1) : null;
    }

    /**
     * to decimal
     *
     * @param v1 v1
     * @return {@link BigDecimal}
     */
    public static BigDecimal toDecimal(long v1) {
        return BigDecimal.valueOf(v1);
    }

    /**
     * to decimal
     *
     * @param v1 v1
     * @return {@link BigDecimal}
     */
    public static BigDecimal toDecimal(double v1) {
        // valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than its full binary
        // expansion.
        return BigDecimal.valueOf(v1);
    }

    /**
     * 加法
     *
     * @param v1 v1
     * @param v2 v2
     * @return {@link BigDecimal}
     */
    public static BigDecimal add(BigDecimal v1, BigDecimal v2) {
        AssertUtil.assertNotNull(v1);
        AssertUtil.assertNotNull(v2);
        return v1.add(v2);
    }

    /**
     * 加法
     *
     * @param v1 v1
     * @param v2 v2
     * @return {@link BigDecimal}
     */
    public static BigDecimal add(long v1, long v2) {
        // Exact BigDecimal sum, no long overflow, e.g. Long.MAX_VALUE + 1 gives
        // 9223372036854775808.
        return toDecimal(v1).add(toDecimal(v2));
    }


    /**
     * 加法
     *
     * @param values 数值
     * @return {@link BigDecimal}
     */
    public static BigDecimal add(long... values) {
        // No values gives 0.
        BigDecimal init = BigDecimal.ZERO;
        for (long v : values) {
            init = init.add(BigDecimal.valueOf(v));
        }
        return init;
    }

    /**
     * 减法
     *
     * @param v1 v1
     * @param v2 v2
     * @return {@link BigDecimal}
     */
    public static BigDecimal sub(BigDecimal v1, BigDecimal v2) {
        AssertUtil.assertNotNull(v1);
        AssertUtil.assertNotNull(v2);
        return v1.subtract(v2);
    }

    /**
     * 减法
     *
     * @param v1 v1
     * @param v2 v2
     * @return {@link BigDecimal}
     */
    public static BigDecimal sub(long v1, long v2) {
        return toDecimal(v1).subtract(toDecimal(v2));
    }

    /**
     * 减法: 第一个数依次减去其余的数
     *
     * @param values 数值
     * @return {@link BigDecimal}
     */
    public static BigDecimal sub(long... values) {
        // No values gives 0; one value returns that value; e.g. sub(10, 3, 2) gives 5.
        if (values.length == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal init = BigDecimal.valueOf(values[0]);
        for (int i = 1; i < values.length; i++) {
            init = init.subtract(BigDecimal.valueOf(values[i]));
        }
        return init;
    }
}
