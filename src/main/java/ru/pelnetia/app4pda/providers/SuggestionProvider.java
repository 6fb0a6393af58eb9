package ru.pelnetia.app4pda.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, saved by MainActivity and offered by the search box.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "ru.pelnetia.app4pda.providers.SuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
