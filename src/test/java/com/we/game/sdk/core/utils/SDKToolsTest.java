/*
 * Checks the helpers: SDKTools reading an asset config, manifest meta-data and network state, and
 * JSONUtils reading and writing JSON without failing. The asset test wraps the Robolectric
 * application in a context whose getAssets returns a TestAssets manager. The meta-data and network
 * tests change the shadowed package manager and connectivity manager.
 */
package com.we.game.sdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.we.game.sdk.core.TestAssets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only getAssets is overridden; every other call goes on to the application.
     */
    private Context withConfig(String json) throws Exception {
        final AssetManager assets = TestAssets.withConfig(json);
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void assetConfigsAreReadWholeWithCharactersAcrossChunksIntact() throws Exception {
        StringBuilder text = new StringBuilder("{\"name\": \"");
        // The name holds 1400 characters of three UTF-8 bytes each, so the file is over 4 KB and a
        // read in fixed chunks can split a character; the result must still equal the input.
        for (int i = 0; i < 700; i++) {
            text.append("剑猫");
        }
        String json = text.append("\"}").toString();

        assertEquals(json, SDKTools.getAssetConfigs(withConfig(json), "coalacofing.json"));
        // An archive with no entry gives null, not an exception or an empty string.
        assertNull(SDKTools.getAssetConfigs(withConfig(null), "coalacofing.json"));
    }

    @Test
    public void metaDataIsReadFromTheManifestAndNullWithout() throws Exception {
        // Robolectric's default manifest has no "channel" entry.
        assertNull(SDKTools.getMetaData(app, "channel"));

        Bundle metaData = new Bundle();
        metaData.putString("channel", "official");
        // Sets the meta-data on the package info the shadow package manager returns, so
        // getMetaData sees it without a manifest change.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        assertEquals("official", SDKTools.getMetaData(app, "channel"));
    }

    @Test
    public void networkIsAvailableOnlyWithAnActiveNetwork() {
        // Robolectric reports an active network by default, and a null context gives false.
        assertTrue(SDKTools.isNetworkAvailable(app));
        assertFalse(SDKTools.isNetworkAvailable(null));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(SDKTools.isNetworkAvailable(app));
    }

    @Test
    public void jsonUtilsReadAndPutOnlyPresentNonNullValues() throws Exception {
        JSONObject json = new JSONObject("{\"id\": null, \"name\": \"cat\", \"data\": {\"a\": 1}}");

        // A JSON null and a missing key both read as "", and the three-argument form returns its
        // default for them instead.
        assertEquals("", JSONUtils.getJsonDataSafed(json, "id"));
        assertEquals("", JSONUtils.getJsonDataSafed(json, "missing"));
        assertEquals("cat", JSONUtils.getJsonDataSafed(json, "name"));
        assertEquals("dflt", JSONUtils.getJsonDataSafed(json, "id", "dflt"));
        assertEquals("cat", JSONUtils.getJsonDataSafed(json, "name", "dflt"));
        assertEquals(1, JSONUtils.getJsonObjectSafed(json, "data").getInt("a"));
        // A string under the key gives null, and so does a null object.
        assertNull(JSONUtils.getJsonObjectSafed(json, "name"));
        assertNull(JSONUtils.getJsonObjectSafed(null, "data"));

        // Put keeps an existing key's value and skips null values, so only "role" is added.
        JSONUtils.putJsonDataSafed(json, "name", "dog");
        JSONUtils.putJsonDataSafed(json, "level", null);
        JSONUtils.putJsonDataSafed(json, "role", "knight");
        assertEquals("cat", json.getString("name"));
        assertFalse(json.has("level"));
        assertEquals("knight", json.getString("role"));
    }
}
