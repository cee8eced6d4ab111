/*
 * Checks two round trips: a JWT built from a user id parses back to that id as its subject, but
 * parsing fails once the token's end is altered or its lifetime has run out. SM2 text encrypted
 * with a freshly generated public key decrypts only with the matching private key, and the byte
 * overloads give back the same bytes.
 */
package com.minezo.joelibutil.util.orign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.SM2;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The round trips every request rests on: the JWT carrying the user id, and SM2 bodies.
 */
class JWTAndSM2Test {

    @Test
    void jwtCarriesSubjectAndRejectsTamperingAndExpiry() throws InterruptedException {
        String jwt = JWTUtil.createJWT("1792822890089938944");
        assertEquals("1792822890089938944", JWTUtil.parseJWT(jwt).getSubject());
        // A JWT ends with its signature segment, so swapping the last two characters breaks the
        // signature check and parsing must throw.
        assertThrows(Exception.class, () -> JWTUtil.parseJWT(jwt.substring(0, jwt.length() - 2) + "xx"));
        String shortLived = JWTUtil.createJWT("1", 1L);
        // The second argument sets a lifetime of 1; sleeping 1100 ms outlasts it whether it counts
        // milliseconds or seconds, so parsing then fails.
        Thread.sleep(1100);
        assertThrows(Exception.class, () -> JWTUtil.parseJWT(shortLived));
    }

    @Test
    void sm2RoundTripOnlyWithTheMatchingPrivateKey() {
        SM2 pair = SmUtil.sm2();
        String publicKey = pair.getPublicKeyBase64();
        String privateKey = pair.getPrivateKeyBase64();
        String body = "{\"userName\":\"管理员\",\"password\":\"x\"}";
        String cipher = SM2Util.encrypt(publicKey, body);
        assertNotEquals(body, cipher);
        assertEquals(body, SM2Util.decrypt(privateKey, cipher));
        // A private key from a second, unrelated pair must not decrypt the cipher.
        assertThrows(Exception.class, () -> SM2Util.decrypt(SmUtil.sm2().getPrivateKeyBase64(), cipher));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(bytes, SM2Util.decrypt(privateKey, SM2Util.encrypt(publicKey, bytes)));
    }
}
