package com.minezo.joelibutil.util.orign;

import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;

import java.nio.charset.StandardCharsets;

/**
 * @description 国密sm2非对称加密
 */
public class SM2Util {
    private SM2Util() {
    }

    /**
     * 使用公钥进行加密。
     *
     * @param publicKey 公钥的字符串表示。
     * @param data 要加密的数据。
     * @return 使用公钥加密后的数据的十六进制字符串表示。
     */
    public static String encrypt(String publicKey, String data) {
        return SmUtil.sm2(null, publicKey).encryptHex(data.getBytes(StandardCharsets.UTF_8), KeyType.PublicKey);
    }

    /**
     * 使用公钥进行加密。
     *
     * @param publicKey 公钥的字符串表示。
     * @param data 要加密的数据。
     * @return 使用公钥加密后的数据的字节数组。
     */
    public static byte[] encrypt(String publicKey, byte[] data) {
        return SmUtil.sm2(null, publicKey).encrypt(data, KeyType.PublicKey);
    }

    /**
     * 使用私钥进行解密。
     *
     * @param privateKey 私钥的字符串表示。
     * @param data 要解密的数据。
     * @return 使用私钥解密后的数据的字符串表示。
     */
    public static String decrypt(String privateKey, String data) {
        return SmUtil.sm2(privateKey, null).decryptStr(data, KeyType.PrivateKey);
    }

    /**
     * 使用私钥进行解密。
     *
     * @param privateKey 私钥的字符串表示。
     * @param data 要解密的数据。
     * @return 使用私钥解密后的数据的字节数组。
     */
    public static byte[] decrypt(String privateKey, byte[] data) {
        return SmUtil.sm2(privateKey, null).decrypt(data, KeyType.PrivateKey);
    }
}
