/*
 * Encrypts a string into a signed, hybrid-encrypted envelope and opens such envelopes again.
 * encrypt signs the base64 of the text with SHA256withRSA and appends "checksum=" plus the
 * signature. It AES-CBC encrypts that under a random 32-character key, RSA-OAEP wraps the key, and
 * prefixes the 128 wrapped-key bytes to the ciphertext. decrypt splits the envelope at byte 128,
 * unwraps the key, decrypts, and returns the text only if the signature verifies. setKeys must run
 * first, because every RSA step reads the two stored key bodies, and the private helpers pass
 * bytes to each other as base64 strings.
 */
package app.crypto.bridge;

import bridgeutil.BridgeCryptor;
import bridgeutil.errors.BridgeError;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class HybridCryptor implements BridgeCryptor {

    /**
     * Base64 body of a PKCS#8 RSA key as returned by parseKey; used both to unwrap AES keys in
     * rsaDecrypt and to sign in sign.
     */
    private String privateKey = null;
    /**
     * Base64 body of an X.509 RSA key; used both to wrap AES keys in rsaEncrypt and to check
     * signatures in verify.
     */
    private String publicKey = null;
    private static HybridCryptor instance = null;

    /**
     * Every call repeats both environment checks before returning the shared instance.
     */
    public static HybridCryptor getInstance() {
        String javaversion = System.getProperty("java.version");
        if (javaversion.compareTo("1.6") < 0) {
            throw new BridgeError("JAVA version " + javaversion + " is not supported yet!");
        }
        try {
            int maxKeyLength = Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding");
            // getMaxAllowedKeyLength returns Integer.MAX_VALUE only when no key-size limit
            // applies; the 32-byte AES keys used here need that.
            if (maxKeyLength < Integer.MAX_VALUE) {
                System.err.println("ALGO KEY Length: " + maxKeyLength + " / " + Integer.MAX_VALUE);
                throw new BridgeError("Missing: Unlimited Strength Java(TM) Cryptography Extension (JCE) Policy Files for the Java(TM) Platform ");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("The transform \"AES/CBC/PKCS5Padding\" is not available (the availability of this algorithm is mandatory for Java SE implementations)", e);
        }

        if (instance == null) {
            instance = new HybridCryptor();
        }
        return instance;
    }

    private HybridCryptor() {
    }

    /**
     * Returns null when any step throws, for example on null input or on empty input, where
     * bytes[length - 1] reads index -1.
     */
    private static byte[] fromBase64(String input) {
        byte[] byteArray = null;
        try {
            byte[] bytes = input.getBytes();
            int length = bytes.length;
            // length ends up as the count of characters before the trailing '=' padding.
            while (bytes[length - 1] == '=') {
                --length;
            }
            // Each 4 characters yield 3 bytes, so the size is the unpadded length minus one per
            // group: "TWE=" gives 3 - 4/4 = 2 bytes.
            byte[] decoded = new byte[length - bytes.length / 4];
            // Rewrites each character in place to its 6-bit value: 'A'..'Z' become 0..25, 'a'..'z'
            // 26..51, '0'..'9' 52..61, '+' 62, '/' 63 and '=' 0.
            for (int index = 0; index < bytes.length; ++index) {
                if (bytes[index] == '=') {
                    bytes[index] = 0x00;
                } else if (bytes[index] == '/') {
                    bytes[index] = '?';
                } else if (bytes[index] == '+') {
                    bytes[index] = '>';
                } else if (bytes[index] >= '0' && bytes[index] <= '9') {
                    bytes[index] = (byte) (bytes[index] + 4);
                } else if (bytes[index] >= 'a' && bytes[index] <= 'z') {
                    bytes[index] = (byte) (bytes[index] - 71);
                } else if (bytes[index] >= 'A' && bytes[index] <= 'Z') {
                    bytes[index] = (byte) (bytes[index] - 65);
                }
            }
            int x = 0, i = 0;
            // Decodes only complete 3-byte groups; the tail of one or two bytes is handled after
            // the loop.
            while (x < decoded.length - 2) {
                decoded[x] = (byte) (bytes[i] << 2 & 0xFF | bytes[i + 1] >>> 4 & 0x3);
                decoded[x + 1] = (byte) (bytes[i + 1] << 4 & 0xFF | bytes[i + 2] >>> 2 & 0xF);
                decoded[x + 2] = (byte) (bytes[i + 2] << 6 & 0xFF | bytes[i + 3] & 0x3F);
                i += 4;
                x += 3;
            }
            if (x < decoded.length) {
                decoded[x] = (byte) (bytes[i] << 2 & 0xFF | bytes[i + 1] >>> 4 & 0x3);
            }
            // Advances unconditionally, so the second tail byte is written only when two bytes
            // remain.
            ++x;
            if (x < decoded.length) {
                decoded[x] = (byte) (bytes[i + 1] << 4 & 0xFF | bytes[i + 2] >>> 2 & 0xF);
            }
            byteArray = decoded;
        } catch (Exception e) {}
        return byteArray;
    }

    private static String toBase64(byte[] input) {
        if (input == null) {
            return null;
        }

        int index;
        // The two extra zero bytes let the last group read padded[x + 1] and padded[x + 2] without
        // bounds checks.
        byte[] padded = new byte[(input.length + 2)];
        System.arraycopy(input, 0, padded, 0, input.length);
        // Output length is 4 characters per started 3-byte group: 1 or 3 input bytes both give 4
        // characters, and 0 bytes give an empty string.
        byte[] encoded = new byte[(padded.length / 3) << 2];
        int x = 0, y = 0;

        while (x < input.length) {
            encoded[y] = (byte) (padded[x] >>> 2 & 0x3F);
            encoded[y + 1] = (byte) (padded[x + 1] >>> 4 & 0xF | padded[x] << 4 & 0x3F);
            encoded[y + 2] = (byte) (padded[x + 2] >>> 6 & 0x3 | padded[x + 1] << 2 & 0x3F);
            encoded[y + 3] = (byte) (padded[x + 2] & 0x3F);
            x += 3;
            y += 4;
        }

        // Maps each 6-bit value onto the standard alphabet: 0..25 to 'A'..'Z', 26..51 to 'a'..'z',
        // 52..61 to digits, 62 to '+' and 63 to '/'.
        for (index = 0; index < encoded.length; ++index) {
            if (encoded[index] < 26) {
                encoded[index] = (byte) (encoded[index] + 65);
            } else if (encoded[index] < 52) {
                encoded[index] = (byte) (encoded[index] + 97 - 26);
            } else if (encoded[index] < 62) {
                encoded[index] = (byte) (encoded[index] + 48 - 52);
            } else if (encoded[index] < 63) {
                encoded[index] = 43;
            } else {
                encoded[index] = 47;
            }
        }

        // Overwrites positions past input.length * 4 / 3 with '=': 1 byte gives 4/3 = 1, so
        // indices 2 and 3 are padded, and 3 bytes give 4, so nothing is padded.
        for (index = encoded.length - 1; index > ((input.length << 2) / 3); --index) {
            encoded[index] = 61;
        }
        return new String(encoded);
    }

    /**
     * Encrypts the platform-encoded bytes of data with RSA-OAEP and returns base64, or logs the
     * failure and returns null.
     */
    private String rsaEncrypt(String data) {
        PublicKey key;
        Cipher cipher;
        String enc = null;
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            key = kf.generatePublic(new X509EncodedKeySpec(DatatypeConverter.parseBase64Binary(publicKey)));

            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            enc = toBase64(cipher.doFinal(data.getBytes()));
        } catch (Exception ex) {
            Logger.getLogger(HybridCryptor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return enc;
    }

    /**
     * Takes base64 ciphertext and returns the plaintext as base64, or null after logging a
     * failure.
     */
    private String rsaDecrypt(String data) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(DatatypeConverter.parseBase64Binary(privateKey));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey key = kf.generatePrivate(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return toBase64(cipher.doFinal(fromBase64(data)));
        } catch (Exception ex) {
            Logger.getLogger(HybridCryptor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Signs the bytes decoded from base64 data and returns the signature as base64, or null after
     * logging.
     */
    private String sign(String data) {

        Signature signature;
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(DatatypeConverter.parseBase64Binary(privateKey));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey key = kf.generatePrivate(keySpec);

            signature = Signature.getInstance("SHA256WithRSA");
            signature.initSign(key);
            signature.update(fromBase64(data));
            return toBase64(signature.sign());
        } catch (Exception ex) {
            Logger.getLogger(HybridCryptor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Any failure, including undecodable input or a missing key, yields false rather than an
     * exception.
     */
    private boolean verify(String data, String checksum) {

        boolean valid = false;
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey key = kf.generatePublic(new X509EncodedKeySpec(DatatypeConverter.parseBase64Binary(publicKey)));

            byte[] dataBytes = fromBase64(data);
            byte[] signatureBytes = fromBase64(checksum);

            Signature sig = Signature.getInstance("SHA256WithRSA");
            sig.initVerify(key);

            sig.update(dataBytes);
            valid = sig.verify(signatureBytes);
        } catch (Exception ex) {
        }
        return valid;
    }

    /**
     * Both text and key are base64; the key must decode to 16, 24 or 32 bytes, or cipher init
     * throws and null is returned.
     */
    private String aesEncrypt(String text, String key) {
        IvParameterSpec iv;
        SecretKeySpec skeySpec;
        Cipher cipher;
        byte[] enc;
        try {
            byte[] kbytes;
            if (key != null && key.length() > 0) {
                kbytes = fromBase64(key);
            } else {
                kbytes = "12345678901234567890123456789012".getBytes();
            }
            if (kbytes == null) {
                return null;
            }

            skeySpec = new SecretKeySpec(kbytes, "AES");
            // Uses the same fixed IV as aesDecrypt, and the two must match for a round trip.
            iv = new IvParameterSpec("0000000000000000".getBytes());
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            enc = cipher.doFinal(fromBase64(text));
            return toBase64(enc);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Mirrors aesEncrypt with the same key selection and IV; a wrong key or bad padding makes
     * doFinal throw, giving null.
     */
    private String aesDecrypt(String text, String key) {
        try {
            byte[] kbytes;
            if (key != null && key.length() > 0) {
                kbytes = fromBase64(key);
            } else {
                kbytes = "12345678901234567890123456789012".getBytes();
            }
            if (kbytes == null) {
                return null;
            }

            SecretKeySpec skeySpec = new SecretKeySpec(kbytes, "AES");
            IvParameterSpec iv = new IvParameterSpec("0000000000000000".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] dec = cipher.doFinal(fromBase64(text));
            return toBase64(dec);
        } catch (Exception ex) {
        }
        return null;
    }

    private String packEnvelope(String input, String encryptedKey) {
        byte[] payloadBytes = fromBase64(input);
        byte[] keyBytes = fromBase64(encryptedKey);
        // RSA output is as long as the modulus, so only a 1024-bit key produces the 128 bytes
        // decrypt splits on.
        if (keyBytes.length != 128) {
            return null;
        }

        // Layout is the wrapped key in bytes 0..127 followed by the AES ciphertext.
        byte[] envelope = new byte[payloadBytes.length + keyBytes.length];
        System.arraycopy(keyBytes, 0, envelope, 0, keyBytes.length);
        System.arraycopy(payloadBytes, 0, envelope, keyBytes.length, payloadBytes.length);
        return toBase64(envelope);
    }

    /**
     * Draws from an 88-character set; every character is ASCII, so 32 characters give 32 bytes, an
     * AES-256 key once decoded.
     */
    private String randomString(int iNumChars) {
        SecureRandom rnd = new SecureRandom();
        String s = "";
        s += "0123456789";
        s += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        s += "abcdefghijklmnopqrstuvwxyz";
        s += "!@#$%^&*()-_=+[]{}|;:,.<>?";
        StringBuilder sb = new StringBuilder(iNumChars);

        for (int i = 0; i < iNumChars; i++) {
            sb.append(s.charAt(rnd.nextInt(s.length())));
        }
        return toBase64(sb.toString().getBytes());
    }

    @Override
    public String decrypt(String data) {
        String result = "Invalid String";
        // Get Key
        String key = null;
        // The first 128 decoded bytes are the RSA-wrapped AES key; shorter input leaves key null,
        // and the RSA step then fails and returns null.
        byte[] keyBytes = fromBase64(data);
        if (keyBytes != null && keyBytes.length >= 128) {
            byte[] bytes = new byte[128];
            System.arraycopy(keyBytes, 0, bytes, 0, bytes.length);
            key = toBase64(bytes);
        }

        // Get encrypted payload
        byte[] input = fromBase64(data);
        String param = null;
        if (input != null && input.length >= 128) {
            byte[] bytesParam = new byte[input.length - 128];
            System.arraycopy(input, 128, bytesParam, 0, bytesParam.length);
            param = toBase64(bytesParam);
        }

        // Decrypt String
        String request = null;
        // rsaDecrypt returns the key bytes as base64, the form aesDecrypt expects for its key
        // argument.
        String aesKey = rsaDecrypt(key);
        String dec = aesKey == null ? null : aesDecrypt(param, aesKey);
        if (dec == null) {
            return result;
        }
        String payload = new String(fromBase64(dec));
        // Split payload and checksum
        int i = payload.lastIndexOf("checksum=");
        if (i < 0) {
            return result;
        }
        request = payload.substring(0, i);
        String checksum = payload.substring(i + "checksum=".length());

        // Check Checksum
        if (verify(toBase64(request.getBytes()), checksum)) {
            result = request;
        }
        return result;
    }

    @Override
    public String encrypt(String text) {
        // Append a signature of the text as checksum
        String payload = sign(toBase64(text.getBytes()));
        if (payload == null) {
            return null;
        }
        // Signature base64 follows the marker directly, so decrypt can split at the last
        // "checksum=".
        payload = text + "checksum=" + payload;

        payload = toBase64(payload.getBytes());

        String aesKey = randomString(32);
        // The raw characters, not their base64, are RSA-wrapped; rsaDecrypt re-encodes them,
        // giving back the same base64 string aesKey.
        String rawKey = new String(fromBase64(aesKey));
        String encrypted = aesEncrypt(payload, aesKey);
        String encryptedKey = rsaEncrypt(rawKey);
        encrypted = packEnvelope(encrypted, encryptedKey);
        return encrypted;
    }

    @Override
    public void setKeys(String privateKeyText, String publicKeyText) {
        // parseKey throws BridgeError on null, undecodable or badly framed input, so a failure on
        // the first key leaves publicKey unchanged.
        privateKey = parseKey(privateKeyText);
        publicKey = parseKey(publicKeyText);
    }

    /**
     * Creates a CSC authorisation token as the hex form of
     * AES("<salt>:<userid>@<salt>", "<second argument base64 encoded>").
     */
    @Override
    public final String buildToken(String userid, String database) {
        String plain;
        String encoded;
        SecureRandom rnd = new SecureRandom();
        // Each salt is a two-digit number from 10 to 99; for example "42:alice@17".
        plain = (10 + rnd.nextInt(90)) + ":" + userid + "@" + (10 + rnd.nextInt(90));
        encoded = toBase64(plain.getBytes());
        // The database text's raw bytes form the AES key, so it must be 16, 24 or 32 bytes long,
        // or aesEncrypt returns null.
        plain = aesEncrypt(encoded, toBase64(database.getBytes()));
        if (plain == null) {
            return null;
        }
        return toHex(fromBase64(plain));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument %x formats the unsigned 8-bit value, so -1 prints as "ff" and
            // each byte gives exactly two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Expects base64 of PEM-style text: lines containing '-' count as the header and footer, and
     * the trimmed remaining lines join into one base64 body.
     */
    private String parseKey(String key) {
        String result = "";
        int commentCount = 0;

        if (key == null) {
            throw new BridgeError("Invalid Key: Key is null");
        }
        byte[] b64 = fromBase64(key);
        if (b64 != null) {
            String b64s = new String(b64);
            for (StringTokenizer stringTokenizer = new StringTokenizer(b64s, "\n");
                    stringTokenizer.hasMoreTokens();) {
                String x = stringTokenizer.nextToken().trim();
                if (x.contains("-")) {
                    ++commentCount;
                } else {
                    result += x;
                }
            }
        } else {
            throw new BridgeError("Not any valid CSC key: " + key);
        }

        // Exactly two dash lines are required; a body with no header, or with extra dash lines, is
        // rejected.
        if (commentCount != 2) {
            throw new BridgeError("Invalid Key Format. " + commentCount
                    + " comment line(s) found. Key: " + key);
        }
        return result;
    }

}
