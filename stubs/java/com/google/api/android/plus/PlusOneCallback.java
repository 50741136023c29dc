/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.PlusOneCallback (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. Keeps the button's +1
 * data and shows it.
 */
package com.google.api.android.plus;

final class PlusOneCallback {

    private final PlusOneButton button;

    PlusOneCallback(PlusOneButton button) {
        this.button = button;
    }

    /**
     * Stores the data in the button and shows its state: PENDING the spinner, OK on or off as the
     * user has +1'd or not, UNKNOWN off, RETRY the error image. Null data (no result) shows the
     * error image and keeps the stored data.
     */
    void onDataChanged(PlusOneData data) {
        if (data == null) {
            button.showErrorState();
            return;
        }
        button.plusOneData = data;
        switch (data.status) {
            case PENDING:
                button.resetButton();
                break;
            case OK:
                if (data.enabled != null && data.enabled.booleanValue()) {
                    button.showOnState();
                } else {
                    button.showOffState();
                }
                break;
            case UNKNOWN:
                button.showOffState();
                break;
            case RETRY:
            default:
                button.showErrorState();
                break;
        }
    }
}
