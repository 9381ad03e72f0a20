/*
 * Dialog button listener that dismisses the dialog whose button was clicked, whichever button that
 * was.
 */
package com.calvinor.android.common;

import android.content.DialogInterface;

/**
 * The changelog dialog's OK button: closes the dialog.
 */
public final class ChangelogDismissListener implements DialogInterface.OnClickListener {

    final LauncherSupport support;

    public ChangelogDismissListener(LauncherSupport support) {
        this.support = support;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
