package com.tornerel.ads.core.internal.visibility;

import android.content.Context;
import android.view.View;

/**
 * Tells a listener, once, the first time a view is shown on screen: attached to a window with it
 * and all its parents visible.
 */
public class ViewVisibilityTracker {

    public ViewVisibilityTracker(Context context) {
    }

    public void track(final View view, final OnViewVisibleListener listener) {
        // A null view is ignored, and the listener is never called.
        if (view == null) {
            return;
        }
        // A view already attached when tracked is reported only at its next attach.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // An attach under a hidden parent keeps listening; removing first makes the
                // listener fire only once.
                if (v.isShown()) {
                    v.removeOnAttachStateChangeListener(this);
                    listener.onVisible(v);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
