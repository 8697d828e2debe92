/*
 * Turns an option list, given as JSON array text or a collection, into a validated, de-duplicated
 * immutable list of SelectOption. It also writes such a list back as a JSON array of value/label
 * objects. Entries may be plain strings or objects with a string value and an optional string
 * label. Each value is normalized through SelectionCodec.choicesFrom, and the list is capped at
 * 2,000 distinct values.
 */
package io.jenkins.plugins.smartselect;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Parses option lists and serializes them to JSON. */
public final class OptionCodec {
    private OptionCodec() {
    }

    public static List<SelectOption> parse(Object raw) {
        // Null or blank text yields an empty list instead of an error.
        if (raw == null || raw instanceof String text && text.isBlank()) return List.of();
        Object input = raw;
        if (raw instanceof String text) {
            if (!text.stripLeading().startsWith("[")) {
                throw new IllegalArgumentException("Options must be a JSON array");
            }
            try {
                input = JSONArray.fromObject(text);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Invalid options JSON");
            }
        }
        // A net.sf.json JSONArray is a List, so parsed text and plain collections share the loop
        // below; a JSON object or a scalar is refused.
        if (!(input instanceof Collection<?> collection)) throw new IllegalArgumentException("Options must be a list");
        Map<String, SelectOption> values = new LinkedHashMap<>();
        for (Object entry : collection) {
            String value;
            String label;
            if (entry instanceof String text) {
                value = text;
                label = text;
            } else if (entry instanceof Map<?, ?> map && map.get("value") instanceof String valueText) {
                value = valueText;
                Object labelValue = map.get("label");
                if (labelValue != null && !(labelValue instanceof String)) throw new IllegalArgumentException("Label must be a string");
                // A missing label defaults to the value as written, before normalization.
                label = labelValue == null ? value : (String) labelValue;
            } else {
                throw new IllegalArgumentException("Each option needs a string value");
            }
            // choicesFrom must yield exactly one entry for the value, and that entry replaces it.
            List<String> choices = SelectionCodec.choicesFrom(List.of(value));
            if (choices.size() != 1) throw new IllegalArgumentException("Option value must not be empty");
            value = choices.get(0);
            // Labels are trimmed and must then hold 1 to 256 characters with no line breaks.
            label = label.trim();
            if (label.isEmpty() || label.length() > 256 || label.indexOf('\n') >= 0 || label.indexOf('\r') >= 0) {
                throw new IllegalArgumentException("Label must contain 1 to 256 characters without line breaks");
            }
            SelectOption selectOption = new SelectOption(value, label);
            // The first entry for a value fixes its position. A later entry equal to the kept
            // option is dropped; one that is not equal fails.
            SelectOption previous = values.putIfAbsent(value, selectOption);
            if (previous != null && !previous.equals(selectOption)) {
                throw new IllegalArgumentException("Duplicate option value has different labels");
            }
            // Only distinct values count, so the 2,001st distinct value fails however many repeats
            // came before it.
            if (values.size() > 2000) {
                throw new IllegalArgumentException("At most 2000 options are supported");
            }
        }
        // The copy is immutable and keeps values in order of first appearance.
        return List.copyOf(values.values());
    }

    /**
     * Both keys are always written, even when the label equals the value, and parse accepts the
     * output back as a list of objects.
     */
    public static String toJson(List<SelectOption> options) {
        JSONArray json = new JSONArray();
        for (SelectOption option : options) {
            JSONObject entry = new JSONObject();
            entry.put("value", option.getValue());
            entry.put("label", option.getLabel());
            json.add(entry);
        }
        return json.toString();
    }
}
