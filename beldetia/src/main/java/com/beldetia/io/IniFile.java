/*
 * Parses INI-style text into a map of sections, each a map of keys to values, and answers lookups
 * with a fallback. load reads a file and passes its lines to fromStringLines. Both add to what is
 * already held until clear empties it.
 */
package com.beldetia.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "[Section]" and "key=value" lines. A key may hold spaces; a value may hold '=', since a line
 * splits at its first '='.
 */
public class IniFile {
    protected Map<String, Map<String, String>> mSections = new HashMap<>();

    public void clear() {
        mSections.clear();
    }

    /** Adds the lines to what this file holds; a section named again gains the new items. */
    public void fromStringLines(List<String> lines) {
        // Keys that come before any header go to the section whose name is the empty string.
        String section = "";
        for (String line : lines) {
            line = line.trim();
            int i = line.indexOf('=');
            // The header test runs first, so "[a=b]" names a section "a=b". A line that is neither
            // a header nor has an '=' after its first character is skipped: blanks, plain text,
            // and "=x", where i is 0.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
            } else if (i > 0) {
                Map<String, String> items = mSections.get(section);
                if (items == null) mSections.put(section, items = new HashMap<>());
                // A key repeated in the same section keeps the last value.
                items.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
    }

    /** An unreadable file leaves this one as it was and throws an {@link UncheckedIOException}. */
    public void load(String path) {
        try {
            fromStringLines(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getItem(String section, String key, String orElse) {
        return containsItem(section, key) ? mSections.get(section).get(key) : orElse;
    }

    public boolean containsItem(String section, String key) {
        return mSections.containsKey(section) && mSections.get(section).containsKey(key);
    }
}
