package de.ixlavan.sophia.document;

import android.util.Log;

import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOLanguage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One installed content package, read from the document.json at its root. Strings are looked up in
 * the active language, which is the first language until another one is activated.
 */
public class Document {

    public static final String FILE_NAME = "document.json";

    private static final String LOG_TAG = "Document";

    private final File root;

    private final List<SACOEntity> entities = new ArrayList<>();

    private final List<SACOLanguage> languages = new ArrayList<>();

    private SACOLanguage activeLanguage;

    /**
     * A missing or broken document.json gives a document without entities.
     */
    public Document(File root) {
        this.root = root;
        File file = new File(root, FILE_NAME);
        // The whole file is read into memory at once; a missing file throws below and is logged.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            // The JSON is decoded as UTF-8.
            JSONObject json = new JSONObject(new String(data, "UTF-8"));

            JSONArray array = json.optJSONArray("languages");
            for (int i = 0; array != null && i < array.length(); i++) {
                languages.add(new SACOLanguage(this, array.getJSONObject(i)));
            }
            // Languages are entities too, so findFirst can find them by code.
            entities.addAll(languages);

            array = json.optJSONArray("images");
            for (int i = 0; array != null && i < array.length(); i++) {
                entities.add(new SACOAStandardImage(this, array.getJSONObject(i)));
            }

            array = json.optJSONArray("exhibits");
            for (int i = 0; array != null && i < array.length(); i++) {
                SACOExhibit exhibit = new SACOExhibit(this, array.getJSONObject(i));
                entities.add(exhibit);
                // Presentations follow their exhibit, so findFirst searches exhibit by exhibit.
                entities.addAll(exhibit.getPresentations());
            }
        } catch (IOException | JSONException ex) {
            Log.e(LOG_TAG, "Failed to read " + file, ex);
        }
        // The first listed language is active by default; null when there are none.
        activeLanguage = languages.isEmpty() ? null : languages.get(0);
    }

    /**
     * The first entity of the given type whose attribute equals the value, or null.
     */
    public <T> T findFirst(Class<T> type, String attribute, Object value) {
        for (SACOEntity entity : entities) {
            Object attributeValue = entity.getAttribute(attribute);
            // Compared as text, so an int id 5 matches "5". The first match in list order wins; a
            // null value never matches.
            if (type.isInstance(entity) && attributeValue != null && value != null
                    && attributeValue.toString().equals(value.toString())) {
                return type.cast(entity);
            }
        }
        return null;
    }

    /**
     * The entity's file within the package folder.
     */
    public File getPath(SACOEntity entity) {
        return new File(root, entity.getString("file"));
    }

    /**
     * A new list on each call, so callers may sort it.
     */
    public List<SACOLanguage> getLanguages() {
        return new ArrayList<>(languages);
    }

    /**
     * An unknown code leaves the active language unchanged.
     */
    public void activateLanguageByCode(String code) {
        SACOLanguage language = findFirst(SACOLanguage.class, "code", code);
        if (language != null) {
            activeLanguage = language;
        }
    }

    public boolean hasString(String key) {
        // False when no language is active or the key is absent.
        return getString(key) != null;
    }

    public String getString(String key) {
        // getStrings() builds a new map on each call.
        return activeLanguage == null ? null : activeLanguage.getStrings().get(key);
    }
}
