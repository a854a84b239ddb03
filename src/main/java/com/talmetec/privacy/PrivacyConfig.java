package com.talmetec.privacy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The privacy configuration
 *
 */
public class PrivacyConfig {

    /**
     * The version
     */
    private String version = "0.0";

    /**
     * The default configuration
     */
    public static final PrivacyConfig DEFAULT = new PrivacyConfig("{\"version\":\"0.0\"}");

    /**
     * The json representation of this configuration
     */
    private String json = "";

    /**
     * The map of languages
     */
    private Map<String, Language> languages = new HashMap<>();

    private List<Language> languageList = null;

    /**
     * Private constructor from the JSON representation
     * @param opJson The json representation
     */
    private PrivacyConfig(@NonNull final String opJson) {
        // Only the string is kept; nothing is parsed from it here. DEFAULT therefore has no
        // languages, and its version comes from the field initializer.
        this.json = opJson;
    }

    /**
     * Static factory method to create a configuration
     * @param jo The json representation
     * @return The configuration, or null if jo is null
     */
    @Nullable
    public static PrivacyConfig parse(@Nullable final JSONObject jo) {
        // A null input gives a null result, never DEFAULT.
        PrivacyConfig config = null;
        if (jo != null) {
            // The stored JSON is jo re-serialized, and toString returns that form.
            config = new PrivacyConfig(jo.toString());
            // A missing "version" gives "0.0", the same as DEFAULT.
            config.version = jo.optString("version", "0.0");
            JSONObject languagesJO = jo.optJSONObject("languages");
            if (languagesJO != null) {
                final Iterator<String> languages = languagesJO.keys();
                while (languages.hasNext()) {
                    final String languageName = languages.next();
                    final JSONObject languageJO = languagesJO.optJSONObject(languageName);
                    // Entries under "languages" that are not objects are skipped without error.
                    if (languageJO == null) {
                        continue;
                    }
                    config.languages.put(languageName, Language.create(config, languageName, languageJO));
                }
            }
        }
        return config;
    }

    /**
     * Get the version
     * @return The version
     */
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // The concatenation gives "null" instead of throwing if json were ever null.
        return "" + json;
    }
}
