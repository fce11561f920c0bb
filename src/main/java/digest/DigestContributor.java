/*
 * Implementers feed their identifying bytes into the passed MessageDigest; encoding text may throw
 * UnsupportedEncodingException.
 */
package digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Something that adds its identifying bytes to a cache-key digest.
 */
public interface DigestContributor {
    void updateDigest(MessageDigest digest) throws UnsupportedEncodingException;
}
