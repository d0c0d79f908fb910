package com.fr.store;

/**
 * The lock of the standalone state service, held in this process only.
 */
public class StandaloneLock implements Lock {
}
