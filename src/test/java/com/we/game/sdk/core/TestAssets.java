/*
 * Builds an AssetManager over a temporary zip that holds assets/coalacofing.json with the given
 * text, or holds nothing for null, so tests can give the SDK a chosen config. ConfiguredActivity
 * returns whatever manager its static field holds, so a test sets that field before it builds the
 * activity.
 */
package com.we.game.sdk.core;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Assets that hold a given coalacofing.json (or none, for null), and an activity that serves them.
 */
public final class TestAssets {

    public static AssetManager withConfig(String json) throws IOException {
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // For null no entry is written and the archive stays empty, so a lookup of the config
            // finds nothing.
            if (json != null) {
                zip.putNextEntry(new ZipEntry("assets/coalacofing.json"));
                zip.write(json.getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return assets;
    }

    public static class ConfiguredActivity extends Activity {
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }
}
