package com.pelvera.interfaces;

/**
 * Dispatcher of view updates of an activity.
 */
public interface IXoneViewDispatcher {
}
