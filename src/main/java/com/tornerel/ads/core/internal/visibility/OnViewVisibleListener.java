/*
 * A single callback that receives a view once it becomes visible.
 */
package com.tornerel.ads.core.internal.visibility;

import android.view.View;

public interface OnViewVisibleListener {

    void onVisible(View view);
}
