package com.fr.health.detector;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Describes a detector to the people who read its results.
 */
public interface HealthClientMan {

    String key();

    String description();

    URL help() throws MalformedURLException;
}
