/*
 * Pushes a badge count to the launcher through ShortcutBadger and returns whether it was applied.
 */
package com.dorbevex.android.internal.badge;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ShortcutBadgeUpdater extends BadgeUpdater {

    @Override
    public boolean updateBadge(Context context, Integer badgeCount) {
        return ShortcutBadger.applyCount(context, badgeCount);
    }
}
