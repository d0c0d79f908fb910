package com.fr.general;

/**
 * Gives the URLs of the kinds of online resources; contacts no server. A URL is configured with
 * the system property {@code fr.cloud.<kind>}.
 */
public class CloudCenter {

    private static final CloudCenter INSTANCE = new CloudCenter();

    public static CloudCenter getInstance() {
        return INSTANCE;
    }

    public String acquireUrlByKind(String kind, String defaultUrl) {
        return System.getProperty("fr.cloud." + kind, defaultUrl);
    }
}
