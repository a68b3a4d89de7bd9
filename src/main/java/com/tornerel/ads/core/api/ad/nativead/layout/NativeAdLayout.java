package com.tornerel.ads.core.api.ad.nativead.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A layout resource that a native or feed ad fills: the layout's id and the id of its title view.
 */
public class NativeAdLayout {
    private final int layoutId;
    private final int titleId;
    private View rootView;
    private InteractiveArea interactiveArea;

    public NativeAdLayout(int layoutId, int titleId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
    }

    public void inflate(Context context) {
        // A null parent leaves the view unattached; inflating again replaces the earlier root
        // view.
        rootView = LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * The inflated view, or null before {@link #inflate(Context)}.
     */
    public View getRootView() {
        return rootView;
    }

    public TextView getTitleView() {
        // Throws NullPointerException before inflate; gives null when the layout has no view with
        // titleId.
        return (TextView) rootView.findViewById(titleId);
    }

    /**
     * A new, not yet inflated layout with the same resources and interactive area.
     */
    public NativeAdLayout copy() {
        // The root view is not copied, since one instance holds only one view; each ad needs its
        // own copy to inflate.
        NativeAdLayout layout = new NativeAdLayout(layoutId, titleId);
        layout.interactiveArea = interactiveArea;
        return layout;
    }

    public InteractiveArea getInteractiveArea() {
        return interactiveArea;
    }

    public void setInteractiveArea(InteractiveArea interactiveArea) {
        this.interactiveArea = interactiveArea;
    }
}
