/*
 * Abstract base that pairs a fragment activity with a view; each subclass implements show() to
 * present that tab's content.
 */
package com.selbero.azimov;

import android.support.v4.app.FragmentActivity;
import android.view.View;

public abstract class TabView {

    final FragmentActivity activity_;

    final View view_;

    public TabView(FragmentActivity activity, View view) {
        this.activity_ = activity;
        this.view_ = view;
    }

    public abstract void show();

}
