/*
 * Base dialog fragment with a factory for a simple alert showing a title and a message.
 * newInstance stores both strings in the arguments, and onCreateDialog builds an AlertDialog with
 * an OK button from them. Subclasses, and instances without a title argument, fall back to the
 * superclass dialog.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Base class for our dialog fragments. Each can be shown as a dialog (show()) or embedded in a
 * layout (FragmentTransaction.add into a container); isDialog() tells which.
 */
public class AzimovDialog_F extends SherlockDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * A plain dialog showing a title and a message, with an OK button.
     */
    public static DialogFragment newInstance(String title, String message) {
        AzimovDialog_F frag = new AzimovDialog_F();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    /**
     * True when shown as a dialog, false when embedded in a container of the activity's layout.
     */
    public boolean isDialog() {
        return getShowsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The exact-class test stops subclasses that reuse these argument keys from getting the
        // alert; the presence of ARG_TITLE marks arguments made by newInstance.
        if (getClass() == AzimovDialog_F.class && args != null && args.containsKey(ARG_TITLE)) {
            // The OK button has no listener, so pressing it only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString(ARG_TITLE))
                    .setMessage(args.getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
