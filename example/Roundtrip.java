/*
 * Command-line demo: installs trimmed key-file contents with setKeys, prints each text argument's
 * envelope and its decryption, then prints a token from the user id and database key.
 */
import app.crypto.bridge.HybridCryptor;
import bridgeutil.BridgeCryptor;

import java.nio.file.Files;
import java.nio.file.Path;

public class Roundtrip {

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: Roundtrip <private key file> <public key file> <userid> <database key> <text>...");
            System.exit(2);
        }
        BridgeCryptor cryptor = HybridCryptor.getInstance();
        cryptor.setKeys(Files.readString(Path.of(args[0])).trim(), Files.readString(Path.of(args[1])).trim());
        // Texts start at index 4 after the two key files, user id and database key.
        for (int i = 4; i < args.length; i++) {
            String envelope = cryptor.encrypt(args[i]);
            System.out.println("envelope:  " + envelope);
            System.out.println("decrypted: " + cryptor.decrypt(envelope));
        }
        System.out.println("token:     " + cryptor.buildToken(args[2], args[3]));
    }
}
