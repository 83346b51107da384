package xone.interfaces;

/**
 * Scope in which a script runs.
 */
public interface IRuntimeScope {
}
