package com.talmetec.privacy;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Data element
 */
public class DataElement implements Comparable
{
    /**
     * The recipient
     */
    private final Recipient recipient;

    /**
     * The technical name
     */
    private final String technicalName;

    /**
     * The category
     */
    private final Category category;

    /**
     * The title
     */
    private String title = "";

    /**
     * Private constructor
     * @param recipient The recipient
     * @param technicalName The technical name of this data element
     * @param category The category for this element
     */
    private DataElement(@NonNull final Recipient recipient,
                        @NonNull final String technicalName,
                        @NonNull final Category category)
    {
        this.recipient = recipient;
        this.technicalName = technicalName;
        this.category = category;
        // The title falls back to the technical name until create reads one from JSON.
        this.title = technicalName;
    }

    /**
     * Factory to create the data element
     * @param recipient The recipient
     * @param technicalName The technical name of this data element
     * @param deJO The json object to extract the data element info
     */
    @NonNull
    static DataElement create(@NonNull final Recipient recipient,
                              @NonNull final String technicalName,
                              @Nullable final JSONObject deJO)
    {
        // The category comes from the nested "category" object. With no object,
        // Category.createFromJson still returns a category with an empty name.
        final JSONObject categoryJO = deJO == null ? null : deJO.optJSONObject("category");
        // The lookup uses the recipient's language, so a matching category already parsed there is
        // shared.
        final Category category = Category.createFromJson(recipient.getLanguage(), categoryJO);

        final DataElement result = new DataElement(recipient, technicalName, category);
        if (deJO != null)
        {
            result.title = deJO.optString("title", technicalName);
        }
        return result;
    }

    /**
     * Compare by Recipient, then by technical_name
     * @param other The other data element to compare this one to
     */
    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    public int compareByRecipientThenName(@NonNull final DataElement other)
    {
        // Orders by recipient name first, then element name. For example, ("a","z") sorts before
        // ("b","a").
        final int compRecipient = recipient.compareByTechnicalName(other.recipient);
        return compRecipient == 0 ? technicalName.compareTo(other.technicalName) : compRecipient;
    }

    @Override
    public int compareTo(@NonNull final Object o)
    {
        // Throws ClassCastException when given anything other than a DataElement.
        return this.compareByRecipientThenName((DataElement)o);
    }
}
