package com.pelvera.interfaces;

/**
 * Service of a plugin, loaded by reflection.
 */
public interface IReflectedService {
}
