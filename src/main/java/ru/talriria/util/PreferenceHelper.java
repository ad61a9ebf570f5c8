/*
 * Fills a ListPreference's labels and stored values, with a variant that numbers the values by
 * position.
 */
package ru.talriria.util;

import android.preference.ListPreference;

public class PreferenceHelper {
    public static void fillList(ListPreference preference, CharSequence[] entries,
            CharSequence[] values) {
        if (preference == null)
            return;
        preference.setEntries(entries);
        preference.setEntryValues(values);
    } // fillList
    public static void fillListEnumerated(ListPreference preference, CharSequence[] entries) {
        final int count = entries.length;
        if (count <= 0)
            return;
        final CharSequence[] values = new CharSequence[count];
        for (int i = 0; i < count; ++i)
            values[i] = Integer.toString(i);
        fillList(preference, entries, values);
    } // fillListEnumerated
};
