package com.calvinor.android.common;

import android.content.DialogInterface;

/**
 * The changelog dialog's OK button: closes the dialog.
 */
public final class LauncherSupport$5 implements DialogInterface.OnClickListener {

    final LauncherSupport support;

    public LauncherSupport$5(LauncherSupport support) {
        this.support = support;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
