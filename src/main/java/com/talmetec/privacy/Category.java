package com.talmetec.privacy;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Category
 */
public class Category implements Comparable {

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
     * The description
     */
    private String description = "";

    /**
     * Private constructor
     * @param language The language this category belongs to
     * @param technicalName The technical name of the category
     */
    private Category(final Language language, final String technicalName) {
        this.language = language;
        this.technicalName = technicalName;
        // The title falls back to the technical name, so it is set even when the JSON has no
        // "title". The description stays empty.
        this.title = technicalName;
    }

    /**
     * Static factory method to create a category
     * @param language The language to use
     * @param technicalName The technical name of the category
     * @param categoryJO the JSONObject for this category
     * @return The new category
     */
    @Nullable
    static Category create(@NonNull final Language language,
                           @NonNull final String technicalName,
                           @Nullable final JSONObject categoryJO) {
        // Always returns a new instance. It is not stored in the language here; Language.create
        // does that.
        final Category result = new Category(language, technicalName);
        if (categoryJO != null) {
            result.title = categoryJO.optString("title", technicalName);
            result.description = categoryJO.optString("description", "");
        }
        return result;
    }

    /**
     * Returns the language's category named by "technical_name", or a new one if none exists
     */
    @Nullable
    static Category createFromJson(@NonNull final Language language,
                                   @Nullable final JSONObject categoryJO) {
        // A null object or a missing "technical_name" gives an empty name, which is still looked
        // up.
        final String technicalName = categoryJO == null ? "" :
                categoryJO.optString("technical_name", "");
        // An existing category is reused, so data elements share the language's instance. A new
        // one is not stored in the language, and only its title is read, not its description.
        Category category = language.getCategory(technicalName);
        if (category == null) {
            category = new Category(language, technicalName);
            if (categoryJO != null) {
                category.title = categoryJO.optString("title", technicalName);
            }
        }

        return category;
    }

    /**
     * Compares this category to the parameter considering the technical names
     * @param category The other category to compare to
     */
    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    public int compareByTechnicalName(@NonNull Category category) {
        // Ordering uses only the technical name. Categories from different languages with the same
        // name compare as equal.
        return this.technicalName.compareTo(category.technicalName);
    }

    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    @Override
    public int compareTo(@NonNull final Object o) {
        // Throws ClassCastException when given anything other than a Category.
        return this.compareByTechnicalName((Category)o);
    }

}
