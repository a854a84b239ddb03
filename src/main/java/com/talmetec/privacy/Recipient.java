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
 * Recipient
 */
public class Recipient implements Comparable
{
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

    private final Map<String, DataElement> dataElements = new HashMap<>();

    /**
     * The list of data elements
     */
    private List<DataElement> dataElementList = null;

    /**
     * The list of categories
     */
    private List<Category> categoryList = null;

    /**
     * The map of categories vs. DataElements
     */
    private Map<String, List<DataElement>> dataElementMap = null;

    /**
     * Private constructor
     * @param language The language this recipient belongs to
     * @param technicalName The technical name of the recipient
     */
    private Recipient(@NonNull final Language language, @NonNull final String technicalName)
    {
        this.language = language;
        this.technicalName = technicalName;
        // The title falls back to the technical name; the description stays empty unless create
        // reads one.
        this.title = technicalName;
    }

    /**
     * Static factory method to create recipient object
     * @param language The topmost parent
     * @param technicalName The technical name of the recipient
     * @param recipJO The JSONObject for this recipient
     */
    @Nullable
    static Recipient create(@NonNull final Language language,
                            @NonNull final String technicalName,
                            @Nullable final JSONObject recipJO)
    {
        // Always returns a new instance. Callers decide where it is stored.
        final Recipient recipient = new Recipient(language, technicalName);

        if (recipJO != null)
        {
            recipient.title = recipJO.optString("title", technicalName);
            recipient.description = recipJO.optString("description", "");

            // Every key under "data_elements" becomes an element, including non-object values. For
            // those, DataElement.create gets null and keeps the name as the title, with an
            // empty-named category.
            final JSONObject deJO = recipJO.optJSONObject("data_elements");
            if (deJO != null)
            {
                final Iterator<String> deIds = deJO.keys();
                while (deIds.hasNext())
                {
                    final String deId = deIds.next();
                    // The element resolves its category through this recipient's language, so
                    // language categories must already be parsed.
                    final DataElement element = DataElement.create(recipient, deId, deJO.optJSONObject(deId));
                    recipient.dataElements.put(deId, element);
                }
            }
        }
        return recipient;
    }

    /**
     * Compares this Recipient to the parameter considering the technical names
     * @param recipient The other Recipient to compare to
     */
    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    public int compareByTechnicalName(@NonNull final Recipient recipient) {
        // Ordering uses only the technical name, so recipients from different languages can
        // compare as equal.
        return this.technicalName.compareTo(recipient.technicalName);
    }

    /**
     * Locate a data element with the given technical name
     * @param elementName The name of the data element
     * @return the data element or null if not found
     */
    @Nullable
    public DataElement getDataElement(@NonNull final String elementName) {
        // Returns null for names not under this recipient's "data_elements"; Purpose.create relies
        // on that to decide whether to build a new element.
        return dataElements.get(elementName);
    }

    @Override
    public int compareTo(@NonNull final Object o)
    {
        // Throws ClassCastException when given anything other than a Recipient.
        return this.compareByTechnicalName((Recipient)o);
    }

    /**
     * Get the language for this recipient
     * @return The language
     */
    @NonNull
    public Language getLanguage()
    {
        return language;
    }
}
