package de.ixlavan.sophia.widget.adapter;

import android.content.Context;

import de.ixlavan.sophia.model.SACOLanguage;

import java.util.List;

/**
 * Shows each language's name; its decoration is tagged with the language code.
 */
public class LanguageAdapter extends EntityAdapter<SACOLanguage> {

    public LanguageAdapter(Context context, List<SACOLanguage> languages) {
        super(context, languages);
    }

    @Override
    protected Object getDecorationTag(SACOLanguage language) {
        // The decoration click listener receives the language code instead of the language.
        return language.getCode();
    }
}
