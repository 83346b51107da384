package xone.interfaces;

/**
 * Property of a runtime object taken together with its parameters.
 */
public interface IRuntimePropertyManager {
}
