/*
 * Provides static checks built on Java assert statements. Each check does nothing unless
 * assertions are enabled with -ea; when enabled, a failing check throws AssertionError carrying
 * the given message. Every two-argument form delegates to its three-argument form with a fixed
 * default message. The comparison and equality forms first call assertNotNull on both operands, so
 * a null fails with that default text instead of the caller's message. The not-empty and not-blank
 * checks reject null, while the empty and blank checks accept it.
 */
package com.minezo.joelibutil.util.orign;

/**
 * 断言工具
 */
@Deprecated
public class AssertUtil {

    /**
     * Private so the class is only used through its static methods.
     */
    private AssertUtil() {
    }

    public static void assertNotNull(Object target, String message) {
        // With assertions disabled the condition is never evaluated, so a null here passes
        // silently.
        assert target != null : message;
    }

    public static void assertNotNull(Object target) {
        assertNotNull(target, "目标对象不能为空");
    }

    public static void assertNull(Object target, String message) {
        assert target == null : message;
    }

    public static void assertNull(Object target) {
        assertNull(target, "目标对象必须为空");
    }

    public static void assertEquals(Object t1, Object t2, String message) {
        // Both operands must be non-null, so assertEquals(null, null) fails even though the values
        // match; the null checks also keep t1.equals from throwing NullPointerException.
        assertNotNull(t1);
        assertNotNull(t2);
        // Relies on t1's equals, so Integer 1 and Long 1 count as unequal and fail.
        assert t1.equals(t2) : message;
    }

    public static void assertEquals(Object t1, Object t2) {
        assertEquals(t1, t2, "这两个对象必须相等");
    }

    public static void assertNotEquals(Object t1, Object t2, String message) {
        assertNotNull(t1);
        assertNotNull(t2);
        // Nulls are rejected here too, so assertNotEquals(null, "x") fails instead of passing as
        // two different values.
        assert !t1.equals(t2) : message;
    }

    public static void assertNotEquals(Object t1, Object t2) {
        assertNotEquals(t1, t2, "这两个对象必须不相等");
    }

    public static void assertGte(Integer i1, Integer i2, String message) {
        // The null checks come before the comparison because i1 >= i2 unboxes both wrappers and
        // would throw NullPointerException on null.
        assertNotNull(i1);
        assertNotNull(i2);
        // For example, assertGte(3, 3) passes while assertGt(3, 3) fails; equal values are what
        // separate the two families.
        assert i1 >= i2 : message;
    }

    public static void assertGte(Byte i1, Byte i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        // Byte and Short are unboxed and widened to int, so signed order applies: (byte) -1 is
        // less than (byte) 1.
        assert i1 >= i2 : message;
    }

    public static void assertGte(Short i1, Short i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 >= i2 : message;
    }

    public static void assertGte(Character i1, Character i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        // Characters compare by UTF-16 code value, so 'a' (97) is greater than 'B' (66).
        assert i1 >= i2 : message;
    }

    public static void assertGte(Long i1, Long i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 >= i2 : message;
    }

    public static void assertGte(Float i1, Float i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        // Any comparison with NaN is false, so a NaN operand fails this check and every other
        // float or double ordering check here.
        assert i1 >= i2 : message;
    }

    public static void assertGte(Double i1, Double i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        // Primitive double comparison treats -0.0 and 0.0 as equal, so assertGte(-0.0, 0.0)
        // passes.
        assert i1 >= i2 : message;
    }

    public static void assertGte(Integer i1, Integer i2) {
        assertGte(i1, i2, "第一个参数必须大于等于第二个参数");
    }

    public static void assertGte(Byte i1, Byte i2) {
        assertGte(i1, i2, "第一个参数必须大于等于第二个参数");
    }

    public static void assertGte(Short i1, Short i2) {
        assertGte(i1, i2, "第一个参数必须大于等于第二个参数");
    }

    public static void assertGte(Character i1, Character i2) {
        assertGte(i1, i2, "第一个参数必须大于等于第二个参数");
    }

    public static void assertGte(Long i1, Long i2) {
        assertGte(i1, i2, "第一个参数必须大于等于第二个参数");
    }

    public static void assertGte(Float i1, Float i2) {
        assertGte(i1, i2, "第一个参数必须大于等于第二个参数");
    }

    public static void assertGte(Double i1, Double i2) {
        assertGte(i1, i2, "第一个参数必须大于等于第二个参数");
    }

    public static void assertGt(Integer i1, Integer i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 > i2 : message;
    }

    public static void assertGt(Byte i1, Byte i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 > i2 : message;
    }

    public static void assertGt(Short i1, Short i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 > i2 : message;
    }

    public static void assertGt(Character i1, Character i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 > i2 : message;
    }

    public static void assertGt(Long i1, Long i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        // Both values are compared as long, so values beyond int range keep their order.
        assert i1 > i2 : message;
    }

    public static void assertGt(Float i1, Float i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 > i2 : message;
    }

    public static void assertGt(Double i1, Double i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 > i2 : message;
    }

    public static void assertGt(Integer i1, Integer i2) {
        assertGt(i1, i2, "第一个参数必须大于第二个参数");
    }

    public static void assertGt(Byte i1, Byte i2) {
        assertGt(i1, i2, "第一个参数必须大于第二个参数");
    }

    public static void assertGt(Short i1, Short i2) {
        assertGt(i1, i2, "第一个参数必须大于第二个参数");
    }

    public static void assertGt(Character i1, Character i2) {
        assertGt(i1, i2, "第一个参数必须大于第二个参数");
    }

    public static void assertGt(Long i1, Long i2) {
        assertGt(i1, i2, "第一个参数必须大于第二个参数");
    }

    public static void assertGt(Float i1, Float i2) {
        assertGt(i1, i2, "第一个参数必须大于第二个参数");
    }

    public static void assertGt(Double i1, Double i2) {
        assertGt(i1, i2, "第一个参数必须大于第二个参数");
    }

    public static void assertLt(Integer i1, Integer i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        // assertLt(a, b) mirrors assertGt(b, a): both require a to be strictly below b.
        assert i1 < i2 : message;
    }

    public static void assertLt(Byte i1, Byte i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 < i2 : message;
    }

    public static void assertLt(Short i1, Short i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 < i2 : message;
    }

    public static void assertLt(Character i1, Character i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 < i2 : message;
    }

    public static void assertLt(Long i1, Long i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 < i2 : message;
    }

    public static void assertLt(Float i1, Float i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 < i2 : message;
    }

    public static void assertLt(Double i1, Double i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 < i2 : message;
    }

    public static void assertLt(Integer i1, Integer i2) {
        assertLt(i1, i2, "第一个参数必须小于第二个参数");
    }

    public static void assertLt(Byte i1, Byte i2) {
        assertLt(i1, i2, "第一个参数必须小于第二个参数");
    }

    public static void assertLt(Short i1, Short i2) {
        assertLt(i1, i2, "第一个参数必须小于第二个参数");
    }

    public static void assertLt(Character i1, Character i2) {
        assertLt(i1, i2, "第一个参数必须小于第二个参数");
    }

    public static void assertLt(Long i1, Long i2) {
        assertLt(i1, i2, "第一个参数必须小于第二个参数");
    }

    public static void assertLt(Float i1, Float i2) {
        assertLt(i1, i2, "第一个参数必须小于第二个参数");
    }

    public static void assertLt(Double i1, Double i2) {
        assertLt(i1, i2, "第一个参数必须小于第二个参数");
    }

    public static void assertLte(Integer i1, Integer i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        // Passes on equality, so assertLte(5, 5) holds while assertLt(5, 5) fails.
        assert i1 <= i2 : message;
    }

    public static void assertLte(Byte i1, Byte i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 <= i2 : message;
    }

    public static void assertLte(Short i1, Short i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 <= i2 : message;
    }

    public static void assertLte(Character i1, Character i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 <= i2 : message;
    }

    public static void assertLte(Long i1, Long i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 <= i2 : message;
    }

    public static void assertLte(Float i1, Float i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 <= i2 : message;
    }

    public static void assertLte(Double i1, Double i2, String message) {
        assertNotNull(i1);
        assertNotNull(i2);
        assert i1 <= i2 : message;
    }

    public static void assertLte(Integer i1, Integer i2) {
        assertLte(i1, i2, "第一个参数必须小于等于第二个参数");
    }

    public static void assertLte(Byte i1, Byte i2) {
        assertLte(i1, i2, "第一个参数必须小于等于第二个参数");
    }

    public static void assertLte(Short i1, Short i2) {
        assertLte(i1, i2, "第一个参数必须小于等于第二个参数");
    }

    public static void assertLte(Character i1, Character i2) {
        assertLte(i1, i2, "第一个参数必须小于等于第二个参数");
    }

    public static void assertLte(Long i1, Long i2) {
        assertLte(i1, i2, "第一个参数必须小于等于第二个参数");
    }

    public static void assertLte(Float i1, Float i2) {
        assertLte(i1, i2, "第一个参数必须小于等于第二个参数");
    }

    public static void assertLte(Double i1, Double i2) {
        assertLte(i1, i2, "第一个参数必须小于等于第二个参数");
    }

    public static void assertNotEmpty(String s, String message) {
        // Null fails on the default not-null message before length is read, so the caller's
        // message covers only the empty string.
        assertNotNull(s);
        assert s.length() > 0 : message;
    }

    public static void assertNotEmpty(String s) {
        assertNotEmpty(s, "字符串不能为空");
    }

    public static void assertNotBlank(String s, String message) {
        // Delegates the null and empty cases to assertNotEmpty with that method's default text, so
        // "" fails without the caller's message.
        assertNotEmpty(s);
        // trim strips leading and trailing characters up to U+0020, so " \t " fails, while a
        // string holding only a non-breaking space passes.
        assert s.trim().length() > 0 : message;
    }

    public static void assertNotBlank(String s) {
        assertNotBlank(s, "字符串不能为空白");
    }

    public static void assertEmpty(String s, String message) {
        // Unlike assertNotEmpty, this accepts null as well as ""; " a" fails.
        assert s == null || s.length() == 0 : message;
    }

    public static void assertEmpty(String s) {
        assertEmpty(s, "字符串必须为空串或空");
    }

    public static void assertBlank(String s, String message) {
        // Accepts null, "" and strings made only of characters at or below U+0020, such as " \n";
        // the checks short-circuit left to right, so trim is never called on null.
        assert s == null || s.length() == 0 || s.trim().length() == 0 : message;
    }

    public static void assertBlank(String s) {
        assertBlank(s, "字符串必须为空或空串或空白串");
    }

}
