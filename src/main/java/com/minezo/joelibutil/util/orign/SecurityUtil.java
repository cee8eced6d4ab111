/*
 * Keeps a single AES key on disk as text split across numbered files under a .key directory in the
 * working directory, and uses it to encrypt and decrypt strings and to wrap salted MD5 digests.
 * The static initializer picks the path separator and sets isInit when a key can already be read.
 * AESInit reuses the stored key or generates and saves one under LOCK. The one-argument AESEncode
 * and AESDecode go through AESInit, while the two-argument forms refuse to run until isInit is
 * true, and MD5Encode and MD5Equals build on the one-argument forms.
 */
package com.minezo.joelibutil.util.orign;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 基础加密类工具(初次进行加密时，会生成密钥，密钥会以文件分块形式存储于项目运行主目录的 .key目录中，除非特意删除，否则不建议移动或删除改目录中的文件)
 */
@Deprecated
public class SecurityUtil {
    /**
     *  日志logger
     */
    private static final Logger log = LoggerFactory.getLogger(SecurityUtil.class);

    /**
     * 全局锁
     */
    public static final Object LOCK = new Object();

    /**
     * 密匙分块数量
     */
    public static final int SPLIT_NUM = 10;

    /**
     * 判断是否已加载密钥。
     */
    public static volatile boolean isInit;

    /**
     * MD5结果与盐之间的分隔符
     */
    public static final String MD5_SPLIT = "(!^_^)";

    /**
     * 密钥文件保存地址
     */
    public static String FILE_PATH;

    /**
     * AES密钥名称
     */
    public static final String AES_KEY = "AES-KEY";

    static {
        // os.name is matched by substring, so any name lacking Linux, Unix or Mac, Windows
        // included, gets the backslash form.
        String osName = System.getProperty("os.name");
        // 判断当前操作系统是否为 Linux、Unix 或 macOS 系统
        if(osName.contains("Linux") || osName.contains("Unix") || osName.contains("Mac")) {
            // 如果是类 Unix 系统，设置文件路径为当前目录下的 ".key/" 目录
            FILE_PATH = ".key/";
        } else {
            // 如果是其他系统（例如 Windows），设置文件路径为当前目录下的 ".key\\" 目录
            FILE_PATH = ".key\\";
        }
        // getKey returns null while the directory does not exist yet, so on a first run isInit
        // starts false until AESInit creates a key.
        isInit = StringUtils.isNotBlank(getKey(AES_KEY));
    }

    /**
     * AES密钥长度等级
     */
    public enum AES_LEVEL {
        /**
         * Key sizes in bits, used only when a new key is generated; DEFAULT_LEVEL and LOW_SECURITY
         * both map to 128.
         */
        DEFAULT_LEVEL(128),
        HEIGHT_SECURITY(256),
        MEDIUM_SECURITY(192),
        LOW_SECURITY(128);

        /** 具体值为AES密钥的长度 */
        private final int code;

        AES_LEVEL(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 使用AES密钥初始化并返回密钥对象。
     *
     * @param level AES密钥长度等级。
     * @return 初始化后的密钥对象，如果初始化失败则返回null。
     */
    public static SecretKey AESInit(AES_LEVEL level) {
        // The unlocked read skips LOCK once a key exists. The read repeated inside the lock keeps
        // two threads of this JVM from both generating and saving different keys.
        try {
            String aesKey = getKey(AES_KEY);
            if(StringUtils.isBlank(aesKey)) {
                synchronized (LOCK) {
                    // 再次读取, 其他线程可能已经保存了密钥
                    aesKey = getKey(AES_KEY);
                    if(StringUtils.isBlank(aesKey)) {
                        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                        // The level only matters here; once a key is stored it is returned as is,
                        // whatever level later callers pass.
                        keyGenerator.init(level.getCode());
                        SecretKey secretKey = keyGenerator.generateKey();
                        aesKey = Base64.getEncoder().encodeToString(secretKey.getEncoded());
                        // The key is saved before isInit is set. If saveKey fails, its exception
                        // reaches the catch below, isInit is left unchanged and null is returned.
                        saveKey(AES_KEY, aesKey);
                        isInit = true;
                        return secretKey;
                    } else {
                        return new SecretKeySpec(Base64.getDecoder().decode(aesKey), "AES");
                    }
                }
            } else {
                // The stored Base64 text is decoded back to raw key bytes; 24 Base64 characters
                // give the 16 bytes of a 128-bit key.
                return new SecretKeySpec(Base64.getDecoder().decode(aesKey), "AES");
            }
        } catch (Exception e) {
            log.error("初始化AES密钥失败, 原因是:" + e);
        }
        return null;
    }

    /**
     * 使用AES算法对输入的字符串进行加密。
     *
     * @param secretKey AES密钥。
     * @param toEncode 待加密的字符串。
     * @return 加密后的Base64编码字符串，如果加密失败则返回null。
     */
    public static String AESEncode(SecretKey secretKey, String toEncode) {
        // Use is refused before any key is known, even when a usable key is passed in.
        if(!isInit) {
            log.error("没有初始化密钥, 不能加密");
            return null;
        }
        try {
            // The bare name AES leaves mode and padding to the provider's defaults, and AESDecode
            // uses the same name so the two match; the ciphertext is returned as Base64.
            Cipher encoder = Cipher.getInstance("AES");
            encoder.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] doneFinal = encoder.doFinal(toEncode.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(doneFinal);
        } catch (Exception e) {
            log.error("AES加密失败, 原因是:" + e);
        }
        return null;
    }

    /**
     * 使用AES算法对输入的字符串进行加密。
     *
     * @param toEncode 待加密的字符串。
     * @return 加密后的Base64编码字符串，如果加密失败则返回null。
     */
    public static String AESEncode(String toEncode) {
        // Going through AESInit creates and stores a key on first use, which also sets isInit so
        // the check in the two-argument form passes.
        SecretKey secretKey = AESInit(AES_LEVEL.DEFAULT_LEVEL);
        return AESEncode(secretKey, toEncode);
    }

    /**
     * 使用AES算法对输入的字符串进行解码。
     *
     * @param secretKey AES密钥。
     * @param toDecode 待解密的Base64编码字符串。
     * @return 解密后的原始字符串，如果解密失败则返回null。
     */
    public static String AESDecode(SecretKey secretKey, String toDecode) {
        // 检查密钥是否已初始化
        if(!isInit) {
            // 密钥未初始化，记录错误并返回null
            log.error("没有初始化密钥, 不能解密");
            return null;
        }
        try {
            Cipher encoder = Cipher.getInstance("AES");
            encoder.init(Cipher.DECRYPT_MODE, secretKey);
            // Bad Base64, a wrong key or bad padding throws and is caught, so callers get null
            // rather than an exception.
            byte[] toDecoded = Base64.getDecoder().decode(toDecode);
            byte[] doneFinal = encoder.doFinal(toDecoded);
            return new String(doneFinal, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("AES加密失败, 原因是:" + e);
        }
        return null;
    }

    /**
     * 使用AES算法对输入的字符串进行解码。
     *
     * @param toDecode 待解密的Base64编码字符串。
     * @return 解密后的原始字符串，如果解密失败则返回null。
     */
    public static String AESDecode(String toDecode) {
        SecretKey secretKey = AESInit(AES_LEVEL.DEFAULT_LEVEL);
        return AESDecode(secretKey, toDecode);
    }

    /**
     * 将密钥的值根据密钥名称分割并保存到不同的文件中。
     *
     * @param key 密钥名称。
     * @param value 密钥的值。
     */
    private static void saveKey(String key, String value) {
        // Splits value into SPLIT_NUM chunks of ceil(length / SPLIT_NUM) characters. A 128-bit key
        // is 24 Base64 characters, so splitSize is (10 + 24 - 1) / 10 = 3 and parts 0 to 7 hold 3
        // characters each. At i = 8, start is 24, so the loop returns with part 8 opened and left
        // empty and part 9 never written.
        FileWriter writer = null;
        try {
            // 创建密钥文件保存目录
            new File(FILE_PATH).mkdirs();
            // 计算每个文件要保存的密钥值长度
            int splitSize = (SPLIT_NUM + value.length() - 1) / SPLIT_NUM;
            // 创建并写入每个文件
            for (int i = 0; i < SPLIT_NUM; i++) {
                String fileName = FILE_PATH + "key." + key + "-" + i;
                // An existing part is overwritten by the writer below.
                new File(fileName).createNewFile();
                writer = new FileWriter(fileName);
                int start = i * splitSize;
                int end = Math.min(start + splitSize, value.length());
                if(start >= value.length()) {
                    // 密钥已全部写完, 直接返回
                    return;
                }
                writer.write(value.substring(start, end));
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            // On any failure every part of this key is removed so a partial key is not read back,
            // and the rethrow reaches the catch in AESInit.
            log.error("保存密钥失败, 原因是:" + e);
            // 删除可能已创建的文件
            for (int i = 0; i < SPLIT_NUM; i++) {
                new File(FILE_PATH + "key." + key + "-" + i).delete();
            }
            // 未保存的密钥不可使用
            throw new IllegalStateException("保存密钥失败", e);
        } finally {
            // Closes the writer left open when the loop returned early or an exception interrupted
            // a part.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                log.error("保存密钥失败, 原因是:" + e);
            }
        }
    }

    /**
     * 从密钥文件中读取密钥。
     *
     * @param key 密钥名称。
     * @return 密钥的值，如果读取失败则返回null。
     */
    private static String getKey(String key) {
        try {
            // 遍历目录下的文件, 读取密码
            try (Stream<Path> paths = Files.list(Paths.get(FILE_PATH))) {
                StringWriter writer = new StringWriter();
                // Matches every file whose name starts with key. followed by the key name, so
                // key.AES-KEY-0 through key.AES-KEY-9 are all picked up.
                Pattern pattern = Pattern.compile("^key\\." + key + ".*$");
                // The parts are read back in the order of their index suffix, not the directory's.
                paths.filter(path -> pattern.matcher(path.getFileName().toString()).matches())
                        .sorted(Comparator.comparingInt(path -> Integer.parseInt(path.getFileName().toString()
                                .substring(path.getFileName().toString().lastIndexOf('-') + 1))))
                        .forEach(path -> {
                            FileReader fileReader = null;
                            try {
                                // Each part's text is appended to one StringWriter in index order.
                                // A part that fails to read is logged and the remaining parts are
                                // still appended.
                                fileReader = new FileReader(FILE_PATH + path.getFileName().toString());
                                int readLen;
                                char[] chBuf = new char[50];
                                while ((readLen = fileReader.read(chBuf)) != -1) {
                                    writer.write(chBuf, 0, readLen);
                                }
                            } catch (Exception e) {
                                log.error("读取密保失败, 原因是:" + e);
                            } finally {
                                try {
                                    if (fileReader != null) {
                                        fileReader.close();
                                    }
                                } catch (IOException e) {
                                    log.error("读取密保失败, 原因是:" + e);
                                }
                            }
                        });
                return writer.toString();
            }
        } catch (Exception e) {
            log.error("读取密保失败, 原因是:" + e);
        }
        return null;
    }

    /**
     * 使用MD5加密算法对给定的字符串进行加密，并将加密后的字符串和盐值组合后进行AES加密。
     *
     * @param toEncode 待加密的字符串。
     * @return 经过MD5和AES加密后的字符串。
     */
    public static String MD5Encode(String toEncode) {
        // 生成盐值
        String UUID = IDUtils.getIdFromUUID();
        // 使用MD5加密字符串
        String MD5 = MD5Encode(toEncode, UUID);
        // 将加密后的字符串和盐值组合
        MD5 += MD5_SPLIT + UUID;
        // 使用AES加密组合后的字符串
        return AESEncode(MD5);
    }

    /**
     * 比较两个加密后的字符串是否相等。比较时包括了MD5加密后的字符串以及加密盐值。
     *
     * @param s1 待加密的字符串。
     * @param s2 与之比较的已加密字符串。
     * @return 如果两个字符串相等，则返回true; 否则返回false。
     */
    public static Boolean MD5Equals(String s1, String s2) {
        // 先进行AES解密
        s2 = AESDecode(s2);
        // 无法解密或不含盐值的字符串不与任何值相等
        if (s2 == null || !s2.contains(MD5_SPLIT)) {
            // Decrypted text has the form digest(!^_^)salt, so split[1] is the salt. The full
            // decrypted text is passed on, and because it contains the separator the
            // three-argument form rebuilds the same layout from s1 before comparing.
            return false;
        }
        // 分割加密后的字符串和盐值
        String[] split = s2.split("\\(!\\^_\\^\\)");
        // 比较加密后的字符串和盐值
        return MD5Equals(s1, s2, split[1]);
    }

    /**
     * 将给定的字符串与盐值拼接后进行MD5加密。
     *
     * @param toEncode 待加密的字符串。
     * @param salt 加密盐值。
     * @return MD5摘要的Base64编码，失败时返回null。
     */
    public static String MD5Encode(String toEncode, String salt) {
        // The salt is appended to the text, not prepended, and the combination is hashed as UTF-8
        // bytes.
        try {
            // 使用MD5加密字符串
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // 将字符串和盐值拼接
            String input = toEncode + salt;
            // 使用拼接后的字符串进行加密
            md5.update(input.getBytes(StandardCharsets.UTF_8));
            // MD5 produces 16 bytes, so the Base64 result is always 24 characters ending in ==.
            byte[] digest = md5.digest();
            // 对加密后的数据进行Base64编码
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            log.error("MD5加密失败, 原因是:" + e);
        }
        return null;
    }

    /**
     * 比较两个已加密的字符串是否相等。比较时包括了加密盐值的处理。
     *
     * @param s1 待加密的字符串。
     * @param s2 与之比较的已加密字符串。
     * @param salt 加密盐值。
     * @return 如果两个字符串相等，则返回true; 否则返回false; s2为null时返回null。
     */
    public static Boolean MD5Equals(String s1, String s2, String salt) {
        // 先进行MD5加密
        s1 = MD5Encode(s1, salt);
        // 检查s2是否包含盐值，并相应地处理
        if(s2 != null && s2.contains(MD5_SPLIT)) {
            // When s2 holds the separator, s1's digest gets the same suffix so the comparison
            // covers digest and salt together; otherwise bare digests are compared.
            s1 += MD5_SPLIT + salt;
        }
        // 比较加密后的字符串
        return s1 != null && s2 != null ? s1.equals(s2) : null;
    }

}
