package com.pelvera.interfaces;

/**
 * IntentService of a plugin, loaded by reflection.
 */
public interface IReflectedIntentService {
}
