/*
 * Encrypts text to Base64 Triple-DES ciphertext and back, with one key fixed when the instance is
 * built. The key comes from the caller's string, padded to 24 characters by keyPadding, or from
 * the built-in DESkey when that string is null or empty. encode and decode each build a fresh
 * ECB/PKCS5 cipher from that key, so text decodes only with an instance made from the same key
 * string.
 */
package com.pelvelio.zingmsg.tools;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class ECBUtil {

    static AlgorithmParameterSpec iv = null;//加密算法的参数接口，IvParameterSpec是它的一个实现
    public static byte[] DESkey = "REPLACE_WITH_24_BYTE_KEY".getBytes();
    public static byte[] defaultkey = "12345678".getBytes();
    private static final byte[] DESIV = "12345678".getBytes();//设置向量，DES 加密和解密过程中，需要一个 初始化向量
    private SecretKey deskey = null;

    //加密转码使用
    public ECBUtil(String defaultKey) throws Exception {
        //根据密钥，产生Key
        byte[] key;
        if (StringUtils.isEmpty(defaultKey)) {
            key = DESkey;
        } else {
            defaultKey = keyPadding(defaultKey);
            key = defaultKey.getBytes();
        }
        // Only the first 24 key bytes are used, so characters after the 24th have no effect; fewer
        // than 24 bytes throws InvalidKeyException.
        DESedeKeySpec keySpec = new DESedeKeySpec(key);//指定密钥构建一个 DESedeKeySpec 对象。
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESEDE");//返回实现指定密钥算法的 SecretKeyFactory对象
        this.deskey = keyFactory.generateSecret(keySpec);//根据 DESedeKeySpec 产生SecretKey 对象。
    }

    //加密
    public String encode(String data) throws Exception {
        Cipher enCipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");
        enCipher.init(Cipher.ENCRYPT_MODE, deskey, iv);
        // PKCS5 always adds 1 to 8 bytes, so the 16-byte sample in main becomes 24 bytes of
        // ciphertext and then 32 Base64 characters.
        byte[] pasByte = enCipher.doFinal(data.getBytes("utf-8"));
        return new String(Base64.encodeBase64(pasByte), "UTF-8");
    }

    //解密
    public String decode(String data) throws Exception {
        Cipher deCipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");
        deCipher.init(Cipher.DECRYPT_MODE, deskey, iv);
        // Ciphertext made with another key usually fails the padding check in doFinal and throws.
        byte[] pasByte = deCipher.doFinal(Base64.decodeBase64(data));
        return new String(pasByte, "UTF-8");
    }

    /**
     * Appends "v" and then "0" characters up to a length of 24. For example, "abc" becomes "abcv"
     * plus twenty zeros, and a 23-character key gains only the "v". Null, empty and
     * 24-plus-character keys come back unchanged.
     */
    public static String keyPadding(String defaultKey) throws Exception {
        if (StringUtils.isNotEmpty(defaultKey)) {
            if (defaultKey.length() < 24) {
                defaultKey += "v";
                int paddingLen = 24 - defaultKey.length();
                for (int i = 0; i < paddingLen; i++) {
                    defaultKey += 0;
                }
            }
        }
        return defaultKey;
    }

    public static void main(String[] args) throws Exception {
        ECBUtil esbPK = new ECBUtil(null);
        String uidPkEncode = esbPK.encode("cccccccasdasdasd");
        System.out.println(" encode " + uidPkEncode);
        String uidPkDecode = esbPK.decode(uidPkEncode);
        System.out.println(" decode " + uidPkDecode);
    }
}
