/*
 * Builds the help dialog as a fragment: create() stores the theme choice and accent colour in the
 * fragment's arguments, and onCreateDialog reads them back to build a dialog with the help title
 * and text and one OK button in the accent colour.
 */
package com.dorvitor.wificharger;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * The help dialog: what the screen shows and what the toggles do.
 */
public class ChangelogDialog extends DialogFragment {

    /**
     * Arguments are restored when the system recreates the fragment, so build the dialog through
     * this method; onCreateDialog expects both keys to be there.
     */
    public static ChangelogDialog create(boolean darkTheme, int accentColor) {
        ChangelogDialog dialog = new ChangelogDialog();
        Bundle args = new Bundle();
        args.putBoolean("dark_theme", darkTheme);
        args.putInt("accent_color", accentColor);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .theme(getArguments().getBoolean("dark_theme") ? Theme.DARK : Theme.LIGHT)
                .title(R.string.help_title)
                .content(R.string.help_text)
                .positiveText(android.R.string.ok)
                .positiveColor(getArguments().getInt("accent_color"))
                .build();
    }
}
