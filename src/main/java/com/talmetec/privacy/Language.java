package com.talmetec.privacy;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Language
 */
public class Language implements Comparable {

    /**
     * The privacy configuration
     */
    private final PrivacyConfig config;

    /**
     * The technical name
     */
    private final String technicalName;

    /**
     * The title
     */
    private String title = "";

    /**
     * Private constructor
     * @param privacyConfig The configuration this language belongs to
     * @param technicalName The technical name of the language
     */
    private Language(@NonNull final PrivacyConfig privacyConfig, @NonNull final String technicalName) {
        this.config = privacyConfig;
        this.technicalName = technicalName;
        // The title falls back to the technical name, but create then overwrites it with "title"
        // or an empty string.
        this.title = technicalName;
    }

    /**
     * Static factory method to create a Language object
     * @param privacyConfig The configuration this language belongs to
     * @param technicalName The technical name of the language
     * @param opjson The JSONObject for this language
     */
    @Nullable
    static Language create(@NonNull final PrivacyConfig privacyConfig,
                           @NonNull final String technicalName,
                           @Nullable final JSONObject opjson) {
        // The maps filled below are instance fields initialized during construction, so they exist
        // here even though they are declared further down.
        final Language language = new Language(privacyConfig, technicalName);
        if (opjson != null) {
            // A missing title gives an empty string, unlike the other types, which fall back to
            // the technical name.
            language.title = opjson.optString("title", "");
            JSONObject legalTextsJO = opjson.optJSONObject("legal_texts");
            if (legalTextsJO != null) {
                final Iterator<String> legalTextNames = legalTextsJO.keys();
                while (legalTextNames.hasNext()) {
                    final String legalName = legalTextNames.next();
                    final JSONObject legalTextJO = legalTextsJO.optJSONObject(legalName);
                    // Entries that are not objects are skipped, unlike recipient data elements,
                    // which are kept with defaults.
                    if (legalTextJO == null) {
                        continue;
                    }
                    final LegalText legal = LegalText.create(language, legalName, legalTextJO);
                    language.legalTexts.put(legalName, legal);
                }
            }
            {
                // Categories must be parsed before recipients. Recipient data elements resolve
                // their category through getCategory and only share an instance that is already
                // stored here.
                JSONObject categoriesJO = opjson.optJSONObject("categories");

                if (categoriesJO != null) {
                    final Iterator<String> categoryNames = categoriesJO.keys();
                    while (categoryNames.hasNext()) {
                        final String categoryName = categoryNames.next();
                        final JSONObject categoryJO = categoriesJO.optJSONObject(categoryName);
                        if (categoryJO == null) {
                            continue;
                        }
                        final Category category = Category.create(language, categoryName, categoryJO);
                        language.categories.put(categoryName, category);
                    }
                }
            }
            // Recipients
            {
                // Recipients must be parsed before purposes. Purpose.create calls getRecipient to
                // reuse these instances; one parsed later would be duplicated inside the purpose.
                JSONObject recipientsJO = opjson.optJSONObject("recipients");

                if (recipientsJO != null) {
                    final Iterator<String> recipientNames = recipientsJO.keys();
                    while (recipientNames.hasNext()) {
                        final String recipientName = recipientNames.next();
                        final JSONObject recipientJO = recipientsJO.optJSONObject(recipientName);
                        if (recipientJO == null) {
                            continue;
                        }
                        final Recipient recipient = Recipient.create(language, recipientName, recipientJO);
                        language.recipients.put(recipientName, recipient);
                    }
                }
            }
            {
                final JSONObject purposesJO = opjson.optJSONObject("purposes");
                if (purposesJO != null) {
                    final Iterator<String> purposesNames = purposesJO.keys();
                    while (purposesNames.hasNext()) {
                        final String purposeName = purposesNames.next();
                        final JSONObject purposeJO = purposesJO.optJSONObject(purposeName);
                        if (purposeJO == null) {
                            continue;
                        }
                        // Purposes come last because they depend on both recipients and data
                        // elements already built.
                        final Purpose purpose = Purpose.create(language, purposeName, purposeJO);
                        language.purposes.put(purposeName, purpose);
                    }
                }
            }
        }
        return language;
    }

    /**
     * Compares this Language to the parameter considering the technical names
     * @param other The other Language to compare to
     */
    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    public int compareByTechnicalName(final Language other) {
        // A null argument throws NullPointerException.
        return this.technicalName.compareTo(other.technicalName);
    }

    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    @Override
    public int compareTo(final Object o) {
        return this.compareByTechnicalName((Language)o);
    }

    // ---------------------------------------------------------------------------------------------
    // Legal texts

    /**
     * The legal texts
     */
    private final Map<String, LegalText> legalTexts = new HashMap<>();

    private List<LegalText> legalTextList = null;

    // ---------------------------------------------------------------------------------------------
    // Categories

    /**
     * The categories
     */
    private final Map<String, Category> categories = new HashMap<>();

    /**
     * The list of categories
     */
    private List<Category> categoryList = null;

    /**
     * Get the category
     * @param categoryName The technical name of the category
     * @return The category
     */
    @Nullable
    public Category getCategory(@NonNull final String categoryName) {
        // Returns null for unknown names. Categories made on the fly by Category.createFromJson
        // are never added here.
        return categories.get(categoryName);
    }

    // ---------------------------------------------------------------------------------------------
    // Recipients

    /**
     * The recipients
     */
    private final Map<String, Recipient> recipients = new HashMap<>();

    /**
     * The list of recipients
     */
    private List<Recipient> recipientList = null;

    /**
     * Get the recipient
     * @param recipientName The recipient technical name
     * @return The recipient object or null if not found
     */
    @Nullable
    public Recipient getRecipient(@NonNull final String recipientName) {
        // Returns null for unknown names. Recipients built inside Purpose.create are not added
        // here.
        return recipients.get(recipientName);
    }

    private final Map<String, Purpose> purposes = new HashMap<>();

    private List<Purpose> purposeList = null;

}
