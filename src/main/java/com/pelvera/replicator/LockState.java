package com.pelvera.replicator;

/**
 * Whether secure provisioning lets the replicator run a cycle.
 */
public enum LockState {
	LOCKED,
	UNLOCKED,
	UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING
}
