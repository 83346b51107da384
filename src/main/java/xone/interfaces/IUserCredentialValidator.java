package xone.interfaces;

/**
 * Checks the credentials a user logs on with.
 */
public interface IUserCredentialValidator {
    boolean ValidateUserCredentials(Object[] objParams) throws Exception;
}
