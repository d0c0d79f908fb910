package com.fr.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Localized texts, read from the locale properties file shipped with the program.
 */
public class InterProvider {

    private final Properties texts = new Properties();

    InterProvider(String resource) {
        try (InputStream in = InterProvider.class.getResourceAsStream(resource)) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text of the key with {0}, {1}... filled in; the key itself when it has no text.
     */
    public String getLocText(String key, Object... args) {
        String text = texts.getProperty(key, key);
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
