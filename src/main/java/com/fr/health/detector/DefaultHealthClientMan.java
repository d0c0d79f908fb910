/*
 * Default HealthClientMan that returns fixed key and description strings and a help URL chosen by
 * locale.
 */
package com.fr.health.detector;

import com.fr.general.CloudCenter;
import com.fr.general.GeneralContext;
import com.fr.stable.ProductConstants;

import java.net.MalformedURLException;
import java.net.URL;

public class DefaultHealthClientMan implements HealthClientMan {

    private static final String KEY = "default_man";
    private static final String DESCRIPTION = "default_description";

    public String key() {
        return KEY;
    }

    public String description() {
        return DESCRIPTION;
    }

    public URL help() throws MalformedURLException {
        // Looks up the kind "help.<locale>" in CloudCenter, with ProductConstants.HELP_URL as the
        // second argument. new URL throws MalformedURLException if the result is not a valid URL.
        String helpUrl = CloudCenter.getInstance().acquireUrlByKind("help." + GeneralContext.getLocale(), ProductConstants.HELP_URL);
        return new URL(helpUrl);
    }
}
