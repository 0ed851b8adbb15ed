/*
 * Answers "getLocale" with the device's default locale as language-region text.
 */
package com.ixnoro;

import java.util.Locale;

import org.json.JSONObject;

public class LocaleManager implements CommandListener {

    // ---- CommandListener ----------------------------------------------------------------------

    @Override
    public void onCommand(String commandName, JSONObject data) {
        if (commandName.equals("getLocale")) {
            WebAppInterface.shared.finishCommand(data, getLocale());
        }
    }

    // ---- Internal -----------------------------------------------------------------------------

    private String getLocale() {
        // Formatted as language-region, using '-' as the separator.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String region = locale.getCountry();
        // For example, English in the United States gives "en-US"; a locale with no country gives
        // the language followed by a bare "-", such as "en-".
        String defaultDisplayLocale = language + "-" + region;
        return defaultDisplayLocale;
    }
}
