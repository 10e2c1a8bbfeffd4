/*
 * Seals and opens text envelopes under installed keys and builds tokens.
 */
package bridgeutil;

public interface BridgeCryptor {

    String decrypt(String data);

    String encrypt(String text);

    void setKeys(String privateKeyText, String publicKeyText);

    String buildToken(String userid, String database);
}
