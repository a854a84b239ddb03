package com.dorbevex.android.internal.badge;

import android.content.Context;

/**
 * Implementations return whether the badge was applied; BadgeManager keeps the new count only on
 * true.
 */
abstract class BadgeUpdater {

    /**
     * Updates the count of the badge.
     */
    public abstract boolean updateBadge(Context context, Integer count);

}
