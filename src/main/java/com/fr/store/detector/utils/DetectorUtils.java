package com.fr.store.detector.utils;

import com.fr.stable.StringUtils;
import com.fr.store.detector.Detector;
import redis.clients.jedis.HostAndPort;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registry of the detectors of the state service types, and parsing helpers.
 */
public class DetectorUtils {

    private static final DetectorUtils INSTANCE = new DetectorUtils();

    private final List<Detector> detectors = new CopyOnWriteArrayList<Detector>();

    public static DetectorUtils getInstance() {
        return INSTANCE;
    }

    private DetectorUtils() {
    }

    /**
     * Registrations pair up with unregistrations: the latest registered detector that accepts a
     * type serves it, and unregistering removes one registration, so a plugin that hands out a
     * built-in detector leaves the built-in registration in place.
     */
    public void registerDetector(Detector detector) {
        detectors.add(0, detector);
    }

    public void unRegisterDetector(Detector detector) {
        detectors.remove(detector);
    }

    /**
     * @return the registered detector for the type, null when none accepts it
     */
    public static Detector build(String type) {
        for (Detector detector : INSTANCE.detectors) {
            if (detector.accept(type)) {
                return detector.build();
            }
        }
        return null;
    }

    /**
     * A number or its text as Integer.
     */
    public static Integer getIntegerByObject(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.valueOf(String.valueOf(value).trim());
    }

    /**
     * @return the first part of s matching regex, empty when none
     */
    public static String findFirstMatchString(String regex, String s) {
        Matcher matcher = Pattern.compile(regex).matcher(s);
        return matcher.find() ? matcher.group() : StringUtils.EMPTY;
    }

    /**
     * Reads "host{separator}port".
     *
     * @return null when s is not of that form
     */
    public static HostAndPort findFirstIPAndPortFromString(String s, String separator) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        int index = s.lastIndexOf(separator);
        if (index <= 0) {
            return null;
        }
        try {
            return new HostAndPort(s.substring(0, index), Integer.parseInt(s.substring(index + separator.length())));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
