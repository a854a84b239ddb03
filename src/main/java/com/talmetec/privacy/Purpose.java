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
 * Object to manage a Purpose
 *
 */
public class Purpose implements Comparable {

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

    private final Map<String, Recipient> recipients = new HashMap<>();

    private final Map<String, DataElement> dataElements = new HashMap<>();

    private List<DataElement> dataElementList = null;

    private List<Recipient> recipientList = null;

    private Map<String, List<DataElement>> dataElementMap = null;

    private List<Category> categoryList = null;

    /**
     * Private constructor
     * @param language The language this purpose belongs to
     * @param technicalName The technical name of the purpose
     */
    private Purpose(@NonNull final Language language, @NonNull final String technicalName) {
        this.language = language;
        this.technicalName = technicalName;
        // The title falls back to the technical name; the description stays empty unless create
        // reads one.
        this.title = technicalName;
    }

    /**
     * Static factory method to create purpose object
     * @param language The language this purpose belongs to
     * @param technicalName The technical name of the purpose
     * @param purposeJO the JSONObject for this purpose
     * @return The new purpose
     */
    @Nullable
    static Purpose create(@NonNull final Language language,
                          @NonNull final String technicalName,
                          @Nullable final JSONObject purposeJO) {
        final Purpose result = new Purpose(language, technicalName);
        if (purposeJO != null) {
            result.title = purposeJO.optString("title", technicalName);
            result.description = purposeJO.optString("description", "");
            final JSONObject recipientsJO = purposeJO.optJSONObject("recipients");
            if (recipientsJO != null) {
                final Iterator<String> recipientIds = recipientsJO.keys();
                while (recipientIds.hasNext()) {
                    final String recipId = recipientIds.next();
                    // A language-level recipient is reused, so the purpose shares that instance.
                    // Otherwise a new one is built from the purpose's own JSON and is not
                    // registered with the language.
                    Recipient existingRecipient = language.getRecipient(recipId);
                    // This is read before the null check because Recipient.create accepts a null
                    // object.
                    final JSONObject rjo = recipientsJO.optJSONObject(recipId);
                    if (existingRecipient == null) {
                        existingRecipient = Recipient.create(language, recipId, rjo);
                    }
                    // The recipient is recorded even when its entry is not an object; it then has
                    // no data elements.
                    result.recipients.put(recipId, existingRecipient);

                    if (rjo == null) {
                        continue;
                    }

                    final JSONObject dataElementsJO = rjo.optJSONObject("data_elements");
                    if (dataElementsJO != null) {
                        final Iterator<String> deIds = dataElementsJO.keys();
                        while (deIds.hasNext()) {
                            final String deId = deIds.next();

                            // When the recipient was just built from rjo, it already holds every
                            // key of this same "data_elements", so the lookup always hits. New
                            // elements arise only for language-level recipients that lack the
                            // name.
                            final DataElement existingElement = existingRecipient.getDataElement(deId);
                            if (existingElement == null) {
                                final DataElement dataElement = DataElement.create(existingRecipient, deId,
                                                                               dataElementsJO.optJSONObject(deId));
                                // Keys combine recipient and element, such as "r1:email", so the
                                // same element name under two recipients stays separate.
                                result.dataElements.put(recipId+":"+deId, dataElement);
                            } else {
                                result.dataElements.put(recipId+":"+deId, existingElement);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compares this Purpose to the parameter considering the technical names
     * @param purpose The other Purpose to compare to
     */
    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    public int compareByTechnicalName(@NonNull final Purpose purpose) {
        // Ordering uses only the technical name.
        return this.technicalName.compareTo(purpose.technicalName);
    }

    @IntRange(from = Integer.MIN_VALUE, to = Integer.MAX_VALUE)
    @Override
    public int compareTo(@NonNull final Object o) {
        // Throws ClassCastException when given anything other than a Purpose.
        return this.compareByTechnicalName((Purpose)o);
    }
}
