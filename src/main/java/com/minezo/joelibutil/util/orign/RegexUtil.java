/*
 * Static validators returning true only when the whole input matches. Email, URL, ID card and IPv6
 * checks delegate to hutool's Validator. Username, password, date-time, integer and decimal use
 * the patterns declared here through Validator.isMatchRegex. customMatch takes any regex string.
 * The username rule allows 4 to 16 word characters starting with a letter; the password rule
 * requires 8 to 20 printable ASCII characters with at least one letter and one digit, so
 * "abcd1234" passes and "abcdefgh" fails.
 */
package com.minezo.joelibutil.util.orign;

import cn.hutool.core.lang.PatternPool;
import cn.hutool.core.lang.Validator;

import java.util.regex.Pattern;

/**
 * 常用正则校验, 规则来自 hutool 的 Validator 与 PatternPool
 */
public class RegexUtil {
    /**
     * Static helpers only; no instances.
     */
    private RegexUtil() {
    }

    /**
     * 用户名: 字母开头, 字母数字下划线, 4-16位
     */
    private static final Pattern USERNAME = Pattern.compile("^[a-zA-Z]\\w{3,15}$");

    /**
     * 密码: 同时含字母与数字, 8-20位
     */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[\\x21-\\x7e]{8,20}$");

    /**
     * 日期时间: yyyy-MM-dd HH:mm:ss
     */
    private static final Pattern DATETIME = Pattern.compile("^\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01]) ([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$");

    /**
     * Optional sign followed by digits, with no length limit, so "99999999999" matches even though
     * it exceeds the int range.
     */
    private static final Pattern INT = Pattern.compile("^[-+]?\\d+$");

    /**
     * Requires digits on both sides of a dot: "1.0" and "-2.50" match, while "1", ".5" and "1e3"
     * do not.
     */
    private static final Pattern DOUBLE = Pattern.compile("^[-+]?\\d+\\.\\d+$");

    /**
     * The regex is compiled on every call and must match the entire content; null content returns
     * false.
     */
    public static boolean customMatch(String regex, String content) {
        return content != null && Pattern.matches(regex, content);
    }

    public static boolean matchEmail(String content) {
        return Validator.isEmail(content);
    }

    public static boolean matchURL(String content) {
        return Validator.isUrl(content);
    }

    public static boolean matchUsername(String content) {
        return Validator.isMatchRegex(USERNAME, content);
    }

    public static boolean matchPassword(String content) {
        return Validator.isMatchRegex(PASSWORD, content);
    }

    public static boolean matchDatetime(String content) {
        return Validator.isMatchRegex(DATETIME, content);
    }

    public static boolean matchInt(String content) {
        return Validator.isMatchRegex(INT, content);
    }

    public static boolean matchDouble(String content) {
        return Validator.isMatchRegex(DOUBLE, content);
    }

    public static boolean matchIdCard(String content) {
        return Validator.isCitizenId(content);
    }

    public static boolean matchIp(String content) {
        // Accepts an address matching hutool's IPv4 pattern, or otherwise one that hutool's IPv6
        // check accepts.
        return Validator.isMatchRegex(PatternPool.IPV4, content) || Validator.isIpv6(content);
    }
}
