/*
 * Forwards boolean checks of a String or Integer to EnumUtils and returns each result unchanged.
 * Each check runs either against a target Class or against a varargs list of values.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.EnumTool;
import com.minezo.joelibutil.util.orign.EnumUtils;

import org.springframework.stereotype.Component;

@Component("enumTool")
public class EnumToolImpl implements EnumTool {
    @Logging
    public boolean duringOnString(String str, Class<?> target) {
        return EnumUtils.duringOnString(str, target);
    }

    /**
     * Only this overload declares the checked IllegalAccessException, which passes through from
     * EnumUtils.
     */
    @Logging
    public boolean duringOnInteger(Integer code, Class<?> target) throws IllegalAccessException {
        return EnumUtils.duringOnInteger(code, target);
    }

    /**
     * Java tries fixed-arity methods before varargs, so duringOnString(str, SomeType.class) picks
     * the Class overload above. Other trailing values land here.
     */
    @Logging
    public boolean duringOnString(String str, Object... args) {
        return EnumUtils.duringOnString(str, args);
    }

    @Logging
    public boolean duringOnInteger(Integer code, Object... codes) {
        return EnumUtils.duringOnInteger(code, codes);
    }
}
