/*
 * Supplies one shared DigestContributor, created eagerly when the class loads and reachable only
 * through getInstance because the constructor is private; its update contributes no input.
 */
package app.digest;

import digest.DigestContributor;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public final class SharedEmptyDigest implements DigestContributor {
    private static final SharedEmptyDigest INSTANCE = new SharedEmptyDigest();

    private SharedEmptyDigest() {
    }

    public static SharedEmptyDigest getInstance() {
        return INSTANCE;
    }

    // Adds nothing to the digest.
    @Override
    public void updateDigest(MessageDigest digest) throws UnsupportedEncodingException {
    }
}
