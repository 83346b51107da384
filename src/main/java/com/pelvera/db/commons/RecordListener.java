package com.pelvera.db.commons;

/**
 * Handed to a statement with setRecordListener. No statement in the tree calls it back, so it
 * declares nothing.
 */
public interface RecordListener {
}
