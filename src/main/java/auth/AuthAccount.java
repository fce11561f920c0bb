package auth;

/**
 * An account that signs in with OAuth 2 (implemented by the account models).
 */
public interface AuthAccount extends OAuthTokenSource {
}
