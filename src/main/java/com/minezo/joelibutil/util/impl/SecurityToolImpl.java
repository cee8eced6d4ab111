/*
 * Implements SecurityTool only to refuse every call. Each AES and MD5 method, whatever its
 * arguments, throws a RuntimeException whose Chinese message says the method has been abolished
 * and must not be called. The class is registered as the bean "SecurityTool" and marked
 * @Deprecated. No method returns a value or reads its arguments.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.SecurityTool;
import com.minezo.joelibutil.util.orign.SecurityUtil;

import javax.crypto.SecretKey;

import org.springframework.stereotype.Component;

@Component("SecurityTool")
@Deprecated
public class SecurityToolImpl implements SecurityTool {

    @Override
    @Logging
    public SecretKey AESInit(SecurityUtil.AES_LEVEL aes_level) {
        // The unreachable return path leaves the SecretKey result undefined, so callers only ever
        // receive this exception.
        throw new RuntimeException("该方法已经被废除, 请勿调用");

    }

    @Override
    @Logging
    public String AESEncode(SecretKey secretKey, String toEncode) {
        throw new RuntimeException("该方法已经被废除, 请勿调用");
    }

    @Override
    @Logging
    public String AESEncode(String toEncode) {
        throw new RuntimeException("该方法已经被废除, 请勿调用");
    }

    @Override
    @Logging
    public String AESDecode(SecretKey secretKey, String toDecode) {
        throw new RuntimeException("该方法已经被废除, 请勿调用");
    }

    @Override
    @Logging
    public String AESDecode(String toDecode) {
        throw new RuntimeException("该方法已经被废除, 请勿调用");
    }

    @Override
    @Logging
    public String MD5Encode(String toEncode) {
        throw new RuntimeException("该方法已经被废除, 请勿调用");
    }

    @Override
    @Logging
    public String MD5Encode(String toEncode, String salt) {
        throw new RuntimeException("该方法已经被废除, 请勿调用");
    }

    @Override
    @Logging
    public Boolean MD5Equals(String s1, String s2) {
        throw new RuntimeException("该方法已经被废除, 请勿调用");
    }

    @Override
    @Logging
    public Boolean MD5Equals(String s1, String s2, String salt) {
        throw new RuntimeException("该方法已经被废除, 请勿调用");
    }
}
