/*
 * Declares AES key creation at a SecurityUtil.AES_LEVEL, AES encode and decode with or without a
 * SecretKey, and MD5 encoding and comparison, all marked deprecated.
 */
package com.minezo.joelibutil.util;

import com.minezo.joelibutil.util.orign.SecurityUtil;

import javax.crypto.SecretKey;

/**
 * 安全工具类(此工具类作废)
 */
@Deprecated
public interface SecurityTool {

    SecretKey AESInit(SecurityUtil.AES_LEVEL aesLevel);

    String AESEncode(SecretKey key, String context);

    String AESEncode(String context);

    String AESDecode(SecretKey key, String context);

    String AESDecode(String context);

    String MD5Encode(String context);

    String MD5Encode(String context, String context1);

    Boolean MD5Equals(String key, String val);

    Boolean MD5Equals(String key, String val, String context);
}
