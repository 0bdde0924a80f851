// Stand-in for Integration Server's DynamicVariablesEncryptor: an encrypted value is "{AES}" and the Base64
// of AES/ECB/PKCS5Padding under this stand-in's fixed key (hex 7374616e642d696e20414553206b6579).
package com.softwareag.is.dynamicvariables;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DynamicVariablesEncryptor {

    private static final String PREFIX = "{AES}";
    private static final byte[] KEY = "stand-in AES key".getBytes(StandardCharsets.US_ASCII);
    private static final DynamicVariablesEncryptor INSTANCE = new DynamicVariablesEncryptor();

    private DynamicVariablesEncryptor() {
    }

    public static DynamicVariablesEncryptor instance() {
        return INSTANCE;
    }

    public boolean isEncrypted(String data) {
        return data != null && data.startsWith(PREFIX);
    }

    public String decryptData(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data.substring(PREFIX.length()))), StandardCharsets.UTF_8);
    }
}
