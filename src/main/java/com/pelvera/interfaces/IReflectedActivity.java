package com.pelvera.interfaces;

/**
 * Activity of a plugin, loaded by reflection.
 */
public interface IReflectedActivity {
}
