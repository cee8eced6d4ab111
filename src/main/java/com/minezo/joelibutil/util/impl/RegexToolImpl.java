/*
 * Spring bean named regexTool whose methods each pass one input string to a RegexUtil matcher and
 * return its Boolean. One method takes a caller-supplied regex. Nine check fixed formats: email,
 * URL, username, password, datetime, integer, double, ID card and IP. None of these methods
 * carries the @Logging annotation.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.util.RegexTool;
import com.minezo.joelibutil.util.orign.RegexUtil;

import org.springframework.stereotype.Component;

@Component("regexTool")
public class RegexToolImpl implements RegexTool {
    /**
     * The caller supplies regex here, while the match methods below rely on patterns chosen inside
     * RegexUtil.
     */
    public Boolean customMatch(String toMatch, String regex) {
        return RegexUtil.customMatch(toMatch, regex);
    }

    /**
     * The result is a boxed Boolean, so callers receive whatever RegexUtil returns without
     * conversion.
     */
    public Boolean matchEmail(String toMatch) {
        return RegexUtil.matchEmail(toMatch);
    }

    public Boolean matchURL(String toMatch) {
        return RegexUtil.matchURL(toMatch);
    }

    public Boolean matchUsername(String toMatch) {
        return RegexUtil.matchUsername(toMatch);
    }

    public Boolean matchPassword(String toMatch) {
        return RegexUtil.matchPassword(toMatch);
    }

    public Boolean matchDatetime(String toMatch) {
        return RegexUtil.matchDatetime(toMatch);
    }

    public Boolean matchInt(String toMatch) {
        return RegexUtil.matchInt(toMatch);
    }

    public Boolean matchDouble(String toMatch) {
        return RegexUtil.matchDouble(toMatch);
    }

    public Boolean matchIdCard(String toMatch) {
        return RegexUtil.matchIdCard(toMatch);
    }

    public Boolean matchIp(String toMatch) {
        return RegexUtil.matchIp(toMatch);
    }
}
