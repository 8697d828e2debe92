/*
 * Turns choice lists and default or submitted selections into ordered, de-duplicated string lists,
 * and stores a selection as one comma-joined string. Because choices split on line breaks and
 * selections split on commas, checkChoice refuses both in any value so that join's output splits
 * back into the same values.
 */
package io.jenkins.plugins.smartselect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Converts between structured configuration/selection values and scalar parameter storage. */
public final class SelectionCodec {
  private static final int MAX_CHOICES = 2000;
  private static final int MAX_CHOICE_LENGTH = 256;

  private SelectionCodec() {}

  public static List<String> choicesFrom(Object input) {
    Collection<?> values;
    if (input == null) values = List.of();
    else if (input instanceof String s) values = Arrays.asList(s.split("\\R", -1));
    else if (input instanceof Collection<?> c) values = c;
    else throw new IllegalArgumentException("choices must be a newline-separated string or a list");
    // LinkedHashSet keeps the first occurrence of each choice in input order.
    Set<String> result = new LinkedHashSet<>();
    for (Object value : values) {
      if (value == null) continue;
      String choice = value.toString().trim();
      if (choice.isEmpty()) continue;
      checkChoice(choice);
      result.add(choice);
      // Checked after add, so duplicates do not count; the 2001st distinct choice throws.
      if (result.size() > MAX_CHOICES)
        throw new IllegalArgumentException("At most 2000 choices are supported");
    }
    return new ArrayList<>(result);
  }

  public static List<String> defaultsFrom(Object input) {
    if (input == null) return List.of();
    Collection<?> values;
    if (input instanceof String s) values = Arrays.asList(s.split(",", -1));
    else if (input instanceof Collection<?> c) values = c;
    else throw new IllegalArgumentException("defaultValues must be a comma-separated string or a list");
    Set<String> result = new LinkedHashSet<>();
    for (Object value : values) {
      if (value == null) continue;
      String chosen = value.toString().trim();
      // Defaults follow the same per-value rules as choices but have no count limit.
      if (!chosen.isEmpty()) { checkChoice(chosen); result.add(chosen); }
    }
    return new ArrayList<>(result);
  }

  public static List<String> selectedFrom(String submitted, List<String> allowed, boolean multi) {
    // A blank submission means nothing selected, even for single-select.
    if (submitted == null || submitted.isBlank()) return List.of();
    // "a, b,a" yields [a, b]. Duplicates collapse before the multi check, so "a,a" passes a
    // single-select.
    List<String> result = defaultsFrom(submitted);
    if (!multi && result.size() > 1)
      throw new IllegalArgumentException("Single-select parameter cannot contain multiple values");
    if (!allowed.containsAll(result))
      throw new IllegalArgumentException("Submitted selection is not in the configured choices");
    return result;
  }

  /** Stores the selected values comma-separated as a single parameter value. */
  public static String join(List<String> values) {
    // An empty list yields "", which selectedFrom reads back as no selection.
    return String.join(",", values);
  }

  private static void checkChoice(String choice) {
    if (choice.length() > MAX_CHOICE_LENGTH)
      throw new IllegalArgumentException("Each choice must be at most 256 characters");
    if (choice.indexOf(',') >= 0 || choice.indexOf('\n') >= 0 || choice.indexOf('\r') >= 0)
      throw new IllegalArgumentException("Choices cannot contain commas or line breaks in v0.1");
  }
}
