/*
 * Stand-in for an outside ad network, which is not rebuilt here. It loads from its line item's
 * config (a "placement" is required, "title" is the ad's text) and reports each event through
 * its adapter base's listener, so the base's own code runs for every callback.
 */
package standin.adnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.listener.AdListener;
import com.tornerel.ads.core.api.model.ILineItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the stand-in's five adapters share: reading the config, loading, and showing.
 */
final class StandInAd {

    private StandInAd() {
    }

    static JSONObject config(ILineItem lineItem) {
        try {
            return new JSONObject(lineItem.getParams());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The error a load ends with, or null when the config holds a placement.
     */
    static AdError loadError(ILineItem lineItem) {
        if (config(lineItem).optString("placement").isEmpty()) {
            return AdError.INVALID_REQUEST().innerMessage("No placement in the line item's config");
        }
        return null;
    }

    static void load(ILineItem lineItem, AdListener listener) {
        AdError error = loadError(lineItem);
        if (error != null) {
            listener.onAdFailedToLoad(error);
        } else {
            listener.onAdLoaded();
        }
    }

    /**
     * The ad's text: its title, or else its placement.
     */
    static String text(ILineItem lineItem) {
        JSONObject config = config(lineItem);
        return config.optString("title", config.optString("placement"));
    }

    /**
     * Opens the ad's Dialog on the activity, or on the SDK's context when there is none.
     */
    static void openDialog(Activity activity, ILineItem lineItem,
                           DialogInterface.OnDismissListener onDismiss) {
        Context context = activity != null ? activity : TorneRelAds.getDefault().getContext();
        TextView content = new TextView(context);
        content.setText(text(lineItem));
        Dialog dialog = new Dialog(context);
        dialog.setContentView(content);
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    /**
     * A click on the view reports a click; its attaching to a window reports it shown.
     */
    static void reportEvents(View view, final AdListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listener.onAdShown();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
