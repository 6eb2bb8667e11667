package com.syvimex.OHA.WebCtrl;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.WebLoader;

/**
 * Reads the app's update manifest: a flat JSON object (ChinaVersion, ChinaPath, ChinaFileName,
 * the same WithoutChina* keys, and each with a "_notice" suffix) named fileName in the folder at
 * folderUrl.
 */
public class VersionFetcher {
    private final WebLoader loader;
    private JSONObject manifest = new JSONObject();

    public VersionFetcher(Context context, String folderUrl, String fileName) {
        loader = new WebLoader(context, WebLoader.addTrailingSlash(folderUrl) + fileName, "");
    }

    /**
     * Fetches the manifest. Throws when the server can't be reached or the reply is not JSON.
     */
    public void load() throws Exception {
        manifest = new JSONObject(loader.load());
    }

    public int getInt(String key) throws JSONException {
        return manifest.getInt(key);
    }

    public String getString(String key) throws JSONException {
        return manifest.getString(key);
    }
}
