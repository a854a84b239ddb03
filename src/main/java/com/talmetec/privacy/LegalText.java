package com.talmetec.privacy;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Legal text
 */
public class LegalText implements Comparable {

    /**
     * The language
     */
    private final Language language;

    /**
     * The technical name
     */
    private final String technicalName;

    /**
     * The title
     */
    private String title = "";

    /**
     * The text
     */
    private String text = "";

    /**
     * private constructor
     * @param language The language this legal text belongs to
     * @param technicalName The technical name of the legal text
     */
    private LegalText(final Language language, final String technicalName) {
        this.language = language;
        this.technicalName = technicalName;
        // The title falls back to the technical name. The text stays empty unless create reads
        // one.
        this.title = technicalName;
    }

    /**
     * Static factory method to create a legal text
     * @param language The language this legal text belongs to
     * @param technicalName The technical name of the legal text
     * @param legalJO The JSONObject for this legal text
     */
    @Nullable
    static LegalText create(@NonNull final Language language,
                            @NonNull final String technicalName,
                            @Nullable final JSONObject legalJO) {
        // Always returns a new instance. Language.create stores it under its JSON key.
        final LegalText result = new LegalText(language, technicalName);
        if (legalJO != null) {
            result.title = legalJO.optString("title", technicalName);
            result.text = legalJO.optString("text", "");
        }
        return result;
    }

    /**
     * Compares this legal text to the parameter considering the technical names
     * @param legal The other legal text to compare to
     */
    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    public int compareByTechnicalName(@NonNull final LegalText legal) {
        // Ordering uses only the technical name, so legal texts from different languages can
        // compare as equal.
        return this.technicalName.compareTo(legal.technicalName);
    }

    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    @Override
    public int compareTo(@NonNull final Object o) {
        // Throws ClassCastException when given anything other than a LegalText.
        return this.compareByTechnicalName((LegalText)o);
    }
}
