package xone.interfaces;

/**
 * Kind of a runtime object member.
 */
public enum RuntimeTypeInfoType {
    RTTI_FUNCTION,
    RTTI_PROPERTY
}
