/*
 * Immutable value object for one gallery image, with three strings set once in the constructor and
 * read through getters.
 */
package com.selbero.azimov.model;

import java.io.Serializable;

/**
 * A gallery image: thumbnail URL, full-size URL and an HTML description. Serializable so lists of
 * images travel in intent extras.
 */
public class Image implements Serializable {
    /**
     * A fixed version id keeps serialized images readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final String mThumbUrl;
    private final String mBigUrl;
    private final String mDescription;

    public Image(String thumbUrl, String bigUrl, String description) {
        mThumbUrl = thumbUrl;
        mBigUrl = bigUrl;
        mDescription = description;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public String getBigUrl() {
        return mBigUrl;
    }

    public String getDesciption() {
        return mDescription;
    }
}
