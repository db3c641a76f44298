package n1;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's languages by name, each with the locale tag that the speech recognizer is asked for.
 */
public class LanguageCatalog {

    public static class Language {
        private final String localeCode;

        Language(String localeCode) {
            this.localeCode = localeCode;
        }

        public String getLocaleCode() {
            return localeCode;
        }
    }

    public static final Map<String, Language> languages = new HashMap<>();

    static {
        languages.put("english", new Language("en-US"));
        languages.put("french", new Language("fr-FR"));
        languages.put("german", new Language("de-DE"));
        languages.put("spanish", new Language("es-ES"));
    }
}
