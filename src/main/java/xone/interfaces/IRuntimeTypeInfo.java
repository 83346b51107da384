package xone.interfaces;

/**
 * Type information of one member of a runtime object.
 */
public interface IRuntimeTypeInfo {
    String getName();
}
