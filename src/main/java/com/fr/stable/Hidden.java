package com.fr.stable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class kept out of public documentation.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Hidden {
}
