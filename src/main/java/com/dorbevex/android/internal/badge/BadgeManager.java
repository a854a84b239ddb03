package com.dorbevex.android.internal.badge;

import android.content.Context;

import com.dorbevex.android.internal.SdkHub;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeManager {

    private static final BadgeManager instance = new BadgeManager();
    private static Integer badgeCount = 0;
    private static Context context = SdkHub.getContext();
    /**
     * Chosen once, when the class loads. The fallback does nothing but reports success, so the
     * stored count still follows every request.
     */
    private static final BadgeUpdater updater = ShortcutBadger.isBadgeCounterSupported(context) ?
            new ShortcutBadgeUpdater() : new BadgeUpdater() {
        @Override
        public boolean updateBadge(Context context, Integer count) {
            return true;
        }
    };

    public static BadgeManager getInstance() {
        return instance;
    }

    private Integer getBadgeCount() {
        return badgeCount;
    }

    private void setBadgeCount(Integer badgeCount) {
        this.badgeCount = badgeCount;
    }

    /**
     * Updates the count of the badge.
     *
     * @param count the new count.
     */
    public BadgeManager setCount(Integer count) {
        boolean result;
        // Zero and negative counts are clamped, so the stored count never goes below 0. For
        // example, setCount(-3) sends and stores 0.
        if (count > 0) {
            result = updater.updateBadge(context, count);
        } else {
            result = updater.updateBadge(context, 0);
            count = 0;
        }
        // If the update fails, the previous count is kept.
        if (result) {
            setBadgeCount(count);
        }
        return this;
    }

    /**
     * Adds badges to the current count of the notification badge (not to the number of
     * notifications).
     *
     * @param value the value to add.
     */
    public BadgeManager addBadges(Integer value) {
        // A negative value decrements. For example, a count of 2 plus -5 is clamped to 0.
        setCount(badgeCount + value);
        return this;
    }

    /**
     * Returns the count of the badge.
     * <p>
     * @return current badge count
     */
    public Integer getCount() {
        return getBadgeCount();
    }
}
