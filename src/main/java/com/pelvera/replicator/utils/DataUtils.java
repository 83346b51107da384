package com.pelvera.replicator.utils;

/**
 * The replicator reads result sets with the same helpers as the runtime: xone.utils.DataUtils.
 */
public class DataUtils extends xone.utils.DataUtils {
}
