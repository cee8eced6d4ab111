package com.minezo.joelibutil.util.orign;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * the jwt util
 */
public class JWTUtil {

    /**
     * expire time for thirty one days
     */
    public static final long JWT_TTL = 31 * 24 * 60 * 60 * 1000L;

    /**
     * jwt security key (base64), taken from the JOELIB_JWT_SECURITY_KEY environment variable; the
     * built-in value applies only when it is unset
     */
    private static final String JWT_SECURITY_KEY = System.getenv().getOrDefault("JOELIB_JWT_SECURITY_KEY",
            "PLACEHOLDER+BASE64+JWT+SECRET+KEY+VALUE1");

    /**
     * jwt ISSUER
     */
    private static final String ISSUER = "JOELIB";


    /**
     * private constructor
     */
    private JWTUtil() {
    }


    /**
     * 生成 JWT 安全密钥
     *
     * @return {@link SecretKey}
     */
    private static SecretKey generateSecurityKey() {
        // The same decoded bytes are used to sign and to parse, so tokens verify only against this
        // key.
        byte[] encodedKey = Base64.getDecoder().decode(JWT_SECURITY_KEY);
        return new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
    }


    /**
     * 生成 JWT 构建器
     *
     * @param data      数据
     * @param ttlMillis 生存时间
     * @return {@link JwtBuilder}
     */
    private static JwtBuilder generateJwtBuilder(String data, Long ttlMillis) {
        SignatureAlgorithm algorithm = SignatureAlgorithm.HS256;
        SecretKey secretKey = generateSecurityKey();
        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);
        // 默认 31 天有效期
        ttlMillis = ttlMillis == null ? JWT_TTL : ttlMillis;
        long expireMillis = nowMillis + ttlMillis;
        Date expire = new Date(expireMillis);
        // A random ID per token means two tokens for the same data never compare equal.
        return Jwts.builder().setId(IDUtils.getIdFromUUID())
                .setSubject(data)
                .setIssuer(ISSUER)
                .setIssuedAt(now)
                .signWith(algorithm, secretKey)
                .setExpiration(expire);
    }


    /**
     * 创造 JWT
     *
     * @param data      JWT要放入的数据
     * @param ttlMillis 生存时间
     * @return {@link String}
     */
    public static String createJWT(String data, Long ttlMillis) {
        return generateJwtBuilder(data, ttlMillis).compact();
    }

    /**
     * 创造 JWT
     * 默认存活31天
     *
     * @param data JWT要放入的数据
     * @return {@link String}
     */
    public static String createJWT(String data) {
        return generateJwtBuilder(data, null).compact();
    }


    /**
     * 解析 JWT
     *
     * @param jwt 待解析的 jwt
     * @return {@link Claims}
     */
    public static Claims parseJWT(String jwt) {
        // Throws on a bad signature, a malformed token or an expired token instead of returning
        // null.
        SecretKey secretKey = generateSecurityKey();
        // 这里可能会抛出异常的, 要处理的时候要处理的
        return Jwts.parser().setSigningKey(secretKey).parseClaimsJws(jwt).getBody();
    }

}
