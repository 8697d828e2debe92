/*
 * Converts the map from joined parent values to option lists between its configured form and
 * stored JSON text. normalize accepts JSON object text or a Map, checks every key, caps the map at
 * 2,000 keys and parses each option list through OptionCodec. It then writes the result back as a
 * JSON object of value/label arrays. parse reads that text back into an insertion-ordered map
 * without re-checking keys or the cap.
 */
package io.jenkins.plugins.smartselect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Parses and normalizes the object mapping parent values to option lists. */
final class DependentOptionsCodec {
    /**
     * Cap on keys in a normalized map; the check runs after each insert, so the 2,001st key fails.
     */
    private static final int MAX_ENTRIES = 2_000;

    private DependentOptionsCodec() {
    }

    /**
     * Every option in the output has both value and label, whatever shape the input used. For
     * example, {"prod":["a"]} becomes {"prod":[{"value":"a","label":"a"}]}.
     */
    static String normalize(Object raw) {
        Map<String, List<SelectOption>> parsed = parseObject(raw);
        JSONObject result = new JSONObject();
        for (Map.Entry<String, List<SelectOption>> entry : parsed.entrySet()) {
            result.put(entry.getKey(), JSONArray.fromObject(OptionCodec.toJson(entry.getValue())));
        }
        return result.toString();
    }

    static Map<String, List<SelectOption>> parse(String raw) {
        // Null or blank text means no map; the returned map is immutable.
        if (raw == null || raw.isBlank()) return Map.of();
        JSONObject json;
        try {
            json = JSONObject.fromObject(raw);
        } catch (RuntimeException e) {
            // Malformed JSON is reported with the localized message instead of the library's
            // exception.
            throw new IllegalArgumentException(Messages.DependentOptionsInvalid());
        }
        Map<String, List<SelectOption>> result = new LinkedHashMap<>();
        for (Object rawKey : json.keySet()) {
            String key = rawKey.toString();
            Object value = json.get(key);
            // Arrays are turned back into text so that OptionCodec.parse takes its string path,
            // which requires a leading '['. Errors from OptionCodec pass through with their own
            // message.
            result.put(key, OptionCodec.parse(value instanceof JSONArray array ? array.toString() : value));
        }
        return result;
    }

    private static Map<String, List<SelectOption>> parseObject(Object raw) {
        if (raw instanceof String text) {
            // The text must start with '{' after leading whitespace, so arrays and scalars are
            // refused before parsing.
            if (!text.stripLeading().startsWith("{")) {
                throw new IllegalArgumentException(Messages.DependentOptionsInvalid());
            }
            JSONObject json;
            try {
                json = JSONObject.fromObject(text);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(Messages.DependentOptionsInvalid());
            }
            Map<String, List<SelectOption>> result = new LinkedHashMap<>();
            for (Object rawKey : json.keySet()) {
                String key = validateKey(rawKey.toString());
                Object value = json.get(key);
                result.put(key, OptionCodec.parse(value instanceof JSONArray array ? array.toString() : value));
                if (result.size() > MAX_ENTRIES) throw new IllegalArgumentException(Messages.DependentOptionsInvalid());
            }
            return result;
        }
        // A Map has its values handed to OptionCodec.parse unchanged, so each value must be a
        // collection or JSON array text; a null value yields an empty list.
        if (raw instanceof Map<?, ?> source) {
            Map<String, List<SelectOption>> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                String key = validateKey(entry.getKey().toString());
                result.put(key, OptionCodec.parse(entry.getValue()));
                if (result.size() > MAX_ENTRIES) throw new IllegalArgumentException(Messages.DependentOptionsInvalid());
            }
            return result;
        }
        // Any other input, including null, is refused.
        throw new IllegalArgumentException(Messages.DependentOptionsInvalid());
    }

    private static String validateKey(String key) {
        // Keys must be non-blank and at most 2,048 characters long; an accepted key is returned
        // unchanged, not trimmed.
        if (key == null || key.isBlank() || key.length() > 2_048) {
            throw new IllegalArgumentException(Messages.DependentOptionsInvalid());
        }
        return key;
    }
}
