/*
 * Tests the cryptor through its interface: round trips, "Invalid String" for mismatched or cut
 * envelopes, setKeys error messages, token plaintext shape, and null from encrypt under 2048-bit
 * keys. Key pairs are freshly generated RSA, passed as Base64-wrapped PEM text; tokens are opened
 * here with AES/CBC.
 */
package app.crypto.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bridgeutil.BridgeCryptor;
import bridgeutil.errors.BridgeError;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HybridCryptorTest {

    private final BridgeCryptor cryptor = HybridCryptor.getInstance();

    private static KeyPair pair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /** The format setKeys takes: the Base64 of the key's PEM text. */
    private static String pem(String type, byte[] der) {
        // Wraps the DER Base64 at 64 characters per line, the PEM body layout, before the whole
        // text is Base64-encoded again.
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
        String text = "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    private void setKeys(KeyPair privatePair, KeyPair publicPair) {
        cryptor.setKeys(pem("PRIVATE KEY", privatePair.getPrivate().getEncoded()),
                pem("PUBLIC KEY", publicPair.getPublic().getEncoded()));
    }

    @Test
    public void decryptGivesBackWhatEncryptSealed() throws Exception {
        KeyPair keys = pair(1024);
        setKeys(keys, keys);
        for (String text : new String[] {"hello world", "a=1 checksum=2 end"}) {
            assertEquals(text, cryptor.decrypt(cryptor.encrypt(text)));
        }
    }

    @Test
    public void forgedForeignOrCutEnvelopeIsInvalid() throws Exception {
        KeyPair keys = pair(1024);
        // forged pairs an unrelated private key with keys' public key and foreign does the
        // reverse; all are decrypted under keys' own pair, so each mismatch must give "Invalid
        // String" rather than throw.
        setKeys(pair(1024), keys);
        String forged = cryptor.encrypt("hello world");
        setKeys(keys, pair(1024));
        String foreign = cryptor.encrypt("hello world");
        setKeys(keys, keys);
        String sealed = cryptor.encrypt("hello world");
        assertEquals("Invalid String", cryptor.decrypt(forged));
        assertEquals("Invalid String", cryptor.decrypt(foreign));
        // A genuine envelope missing its last four characters must fail the same way.
        assertEquals("Invalid String", cryptor.decrypt(sealed.substring(0, sealed.length() - 4)));
    }

    @Test
    public void setKeysRejectsMalformedKeys() throws Exception {
        String publicKey = pem("PUBLIC KEY", pair(1024).getPublic().getEncoded());
        // Valid Base64 of one line without BEGIN or END markers, so the error reports 0 comment
        // lines.
        String noMarkers = Base64.getEncoder().encodeToString("MIIBVQIBADANBgkqhkiG9w0BAQEFAASC\n".getBytes());

        BridgeError error = assertThrows(BridgeError.class, () -> cryptor.setKeys(null, publicKey));
        assertEquals("Invalid Key: Key is null", error.getMessage());
        error = assertThrows(BridgeError.class, () -> cryptor.setKeys(noMarkers, publicKey));
        assertEquals("Invalid Key Format. 0 comment line(s) found. Key: " + noMarkers, error.getMessage());
        // An empty key gets its own message, with nothing after the colon.
        error = assertThrows(BridgeError.class, () -> cryptor.setKeys("", publicKey));
        assertEquals("Not any valid CSC key: ", error.getMessage());
    }

    /**
     * Hex-decodes, then decrypts with the key bytes as given (16 bytes means AES-128, 32 means
     * AES-256) and an IV of sixteen ASCII '0' characters.
     */
    private static String openToken(String token, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec("0000000000000000".getBytes()));
        return new String(cipher.doFinal(HexFormat.of().parseHex(token)));
    }

    @Test
    public void buildTokenEncryptsSaltedUserWithDatabaseKey() throws Exception {
        String token = cryptor.buildToken("alice", "0123456789abcdef");
        assertTrue(token.matches("[0-9a-f]+"));
        // Plaintext is two digits, a colon, the user id, "@", two digits.
        assertTrue(openToken(token, "0123456789abcdef".getBytes()).matches("\\d{2}:alice@\\d{2}"));

        // An empty database key falls back to the 32-byte key below; the 7-byte "shortdb" is no
        // AES key length and gives null.
        String fallback = cryptor.buildToken("bob", "");
        assertTrue(openToken(fallback, "12345678901234567890123456789012".getBytes()).matches("\\d{2}:bob@\\d{2}"));
        assertNull(cryptor.buildToken("carol", "shortdb"));
    }

    @Test
    public void encryptWith2048BitKeyGivesNull() throws Exception {
        // 1024-bit keys round-trip above, but a 2048-bit pair makes encrypt return null.
        KeyPair keys = pair(2048);
        setKeys(keys, keys);
        assertNull(cryptor.encrypt("hello world"));
    }
}
