package com.calvinor.android.common;

/**
 * Marks an activity that shows the changelog after an upgrade.
 */
public interface ChangelogHost {
}
