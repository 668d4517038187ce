package io.lorlato.engine;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Localised messages. The engine ships zh/ja/en catalogues and falls back to
 * English for any other locale.
 */
public final class EngineMessages {
    private final ResourceBundle bundle;
    private final Locale locale;

    private EngineMessages(Locale locale) {
        this.locale = locale;
        // No-fallback control keeps the JVM default locale out of lookup; only the requested
        // locale's chain down to the root catalogue is used.
        this.bundle = ResourceBundle.getBundle("io.lorlato.engine.messages",
                locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /** All bundle entries with one of the given key prefixes (the locale's
     *  catalogue, already localised). */
    public Map<String, String> patterns(String... prefixes) {
        Map<String, String> out = new TreeMap<>();
        for (String key : bundle.keySet()) {
            for (String prefix : prefixes) {
                if (key.startsWith(prefix)) {
                    out.put(key, bundle.getString(key));
                    break;
                }
            }
        }
        return out;
    }

    /** For a BCP-47 tag; anything unsupported uses English, not the JVM default. */
    public static EngineMessages forLocale(String languageTag) {
        Locale requested = languageTag == null || languageTag.isBlank()
                ? Locale.getDefault() : Locale.forLanguageTag(languageTag.replace('_', '-'));
        String lang = requested.getLanguage();
        if (!(lang.equals("zh") || lang.equals("ja") || lang.equals("en"))) {
            requested = Locale.ENGLISH;
        }
        // English is served from the root catalogue, so "en" maps to Locale.ROOT rather than an
        // "en" bundle.
        return new EngineMessages(requested.getLanguage().equals("en") ? Locale.ROOT : requested);
    }

    public String get(String key, Object... args) {
        try {
            String pattern = bundle.getString(key);
            // Without arguments the pattern is returned raw, so apostrophes and braces are not
            // processed by MessageFormat.
            return args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
        } catch (MissingResourceException e) {
            return key; // a missing message must not throw on the error path
        }
    }

    public String languageTag() {
        // Reports "en" for the root catalogue instead of the empty tag of Locale.ROOT.
        return locale == Locale.ROOT ? "en" : locale.toLanguageTag();
    }
}
