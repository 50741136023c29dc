/*
 * Stand-in for the Google+ "+1 button for Android" preview SDK class
 * com.google.api.android.plus.PlusOneData (not published): written from the calls in this
 * package's GooglePlus, PlusOneButton, ShareButton and AccountObserver. The +1 state of one URL.
 */
package com.google.api.android.plus;

import android.net.Uri;
import android.os.Bundle;

final class PlusOneData {

    final Uri url;
    final Status status;
    /** Whether the user has +1'd the URL; null when not known. */
    final Boolean enabled;
    final Bundle extras;

    private PlusOneData(Builder builder) {
        this.url = builder.url;
        this.status = builder.status;
        this.enabled = builder.enabled;
        this.extras = builder.extras;
    }

    static enum Status {
        OK, UNKNOWN, RETRY, PENDING;
    }

    static final class Builder {

        private Uri url;
        private Status status;
        private Boolean enabled;
        private Bundle extras;

        Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        Builder setStatus(Status status) {
            this.status = status;
            return this;
        }

        PlusOneData build() {
            return new PlusOneData(this);
        }
    }
}
