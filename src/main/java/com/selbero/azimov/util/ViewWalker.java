/*
 * Applies a visitor to a view and then recursively to each descendant, depth first, so a group is
 * visited before its children and each child's whole subtree is visited before the next sibling.
 */
package com.selbero.azimov.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Visits a view and all its descendants, parents before children.
 */
public class ViewWalker {

    public interface ViewVisitor {
        public void visit(View v);
    }

    public void walk(View view, ViewVisitor visitor) {
        visitor.visit(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), visitor);
            }
        }
    }
}
