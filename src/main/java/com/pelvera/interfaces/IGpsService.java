package com.pelvera.interfaces;

/**
 * The GPS service.
 */
public interface IGpsService {
    StringBuilder getGpsPosition();
}
