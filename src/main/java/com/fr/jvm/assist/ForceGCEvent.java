package com.fr.jvm.assist;

import com.fr.event.Event;
import com.fr.event.Null;

/**
 * Events fired by {@link FineAssist#doForceGC()} around a forced garbage collection.
 */
public enum ForceGCEvent implements Event<Null> {
    BEFORE_GC,
    GC_FAILED,
    GC_SUCCEED
}
