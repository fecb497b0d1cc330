/*
 * Wraps the app's private SharedPreferences file, named after the package, and a JSON map from
 * phrases to their translations. loadTranslations swaps in the whole map, and translate and
 * translateViews read it, so views translated before a map is loaded keep their source text.
 * showLanguageDialog reads the stored lang_list JSON array, stores the picked entry's symbol under
 * lang and has MainActivity restart. A single editor is created once and shared by every writer.
 */
package com.xd.vpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import openvpn.security.traffic.Secrets;

/**
 * The app's settings, its keys, and the translations that the API sends as lang_content.
 */
public class AppPrefs {
    public final SharedPreferences sharedPrefs;
    /**
     * Shared by all callers; a change is only written once someone calls apply or commit on it.
     */
    public final SharedPreferences.Editor editor;
    public final Secrets keys = new Secrets();
    private final MainActivity activity;
    /**
     * Starts empty, so translate returns every phrase unchanged until loadTranslations runs.
     */
    private JSONObject translations = new JSONObject();

    public AppPrefs(MainActivity activity) {
        this.activity = activity;
        sharedPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        editor = sharedPrefs.edit();
    }

    /**
     * The loaded translation of the phrase, or the phrase itself when there is none.
     */
    public String translate(String text) {
        // A missing key falls back to the phrase itself, and a non-string value comes back as
        // text, e.g. 5 becomes "5".
        return translations.optString(text, text);
    }

    /**
     * lang_content maps each phrase to its translation.
     */
    public void loadTranslations(JSONObject langContent) {
        translations = langContent;
    }

    /**
     * Translates the text of every TextView (buttons and radios too) below the group.
     */
    public void translateViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Recurses into nested groups so the whole tree is covered; a view's current text is
            // the lookup key, so a second pass looks up the already translated text.
            if (child instanceof ViewGroup) translateViews((ViewGroup) child);
            else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setText(translate(textView.getText().toString()));
            }
        }
    }

    /**
     * Lists lang_list; the chosen symbol is stored as lang and the app restarts, so that
     * initialize fetches that language.
     */
    public void showLanguageDialog() {
        try {
            // A missing or empty lang_list fails to parse and lands in the catch, so no dialog
            // appears.
            JSONArray languages = new JSONArray(sharedPrefs.getString("lang_list", ""));
            String[] names = new String[languages.length()];
            for (int i = 0; i < names.length; i++) names[i] = languages.getJSONObject(i).getString("name");
            new AlertDialog.Builder(activity)
                    .setTitle(translate("Language"))
                    .setItems(names, (dialog, which) -> {
                        // which is the tapped row's index, and it matches names because both come
                        // from the same array in the same order.
                        editor.putString("lang", languages.optJSONObject(which).optString("symbol")).apply();
                        activity.restartApp();
                    })
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
