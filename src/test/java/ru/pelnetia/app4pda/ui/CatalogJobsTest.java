/*
 * UI tests of the catalog: the drawer entry opens the group tiles, and a group opens a list that
 * is paged by scrolling and can be re-sorted. Search comes either through an ACTION_SEARCH intent,
 * which also stores the query as a suggestion, or through the action bar's SearchView. Each test
 * starts the activity through Host and checks the getAppInfo.php requests recorded by the stub app
 * server. catalogRequests keeps only the catalog ones, so the order and count of those requests
 * carry most of the checks.
 */
package ru.pelnetia.app4pda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.fragments.CatalogFragment;
import ru.pelnetia.app4pda.fragments.CatalogPagerFragment;
import ru.pelnetia.app4pda.services.AppListJobsTest;
import ru.pelnetia.app4pda.stubs.AppServer;

/**
 * The catalog: its groups, a group's list with paging and sorting, and search with its recent
 * queries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogJobsTest {

    /**
     * Depth-first search that tests the view itself before its children and returns the first
     * visible instance. An invisible match is skipped, but its children are still searched.
     * Returns null when nothing is found.
     */
    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The icon that the row or tile around the text shows. */
    public static Drawable icon(View text) {
        View view = text;
        // The text must sit inside a row or tile that has an icon; otherwise the climb runs past
        // the top of the view hierarchy and fails.
        while (view.findViewById(R.id.icon) == null) {
            view = (View) view.getParent();
        }
        return ((ImageView) view.findViewById(R.id.icon)).getDrawable();
    }

    static List<AppServer.Request> catalogRequests() {
        List<AppServer.Request> result = new ArrayList<>();
        // Only catalog listings and searches send a page parameter, so the other getAppInfo.php
        // calls are left out.
        for (AppServer.Request request : Host.appServer.getRequests("getAppInfo.php")) {
            if (request.get("page") != null) {
                result.add(request);
            }
        }
        return result;
    }

    /** On a short screen one row fills the list, so the next page comes when it is scrolled to its end. */
    @Test
    @Config(qualifiers = "w320dp-h180dp")
    public void groupsThenAGroupsListPagedAndSorted() throws Exception {
        MainActivity activity = Host.start();
        // With one row per page, the list needs a scroll to its end to load each further page.
        Host.appServer.setLimitRows(1);
        // The short screen's drawer is scrolled to its catalog entry.
        activity.getDrawerLayout().openDrawer(GravityCompat.START);
        Host.frames(activity, 1000);
        View menu = activity.getSupportFragmentManager().findFragmentById(R.id.frame_menu).getView();
        // At most 20 scrolls of 40 pixels, stopping as soon as the catalog entry is shown.
        for (int i = 0; i < 20 && Host.find(menu, activity.getString(R.string.catalog)) == null; i++) {
            findView(menu, RecyclerView.class).scrollBy(0, 40);
            Host.frames(activity, 100);
        }
        Host.click(activity, menu, activity.getString(R.string.catalog));
        assertTrue(Host.content(activity) instanceof CatalogPagerFragment);
        List<String> groups = Host.texts(Host.content(activity).getView());
        assertTrue(groups.toString(), groups.contains("Инструменты") && groups.contains("Мультимедиа"));
        // A tile's name reads whole, not a letter a line (the picture shows the tiles).
        Host.picture(Host.content(activity).getView(), "catalog-groups.png");
        assertEquals(1, ((TextView) Host.find(Host.content(activity).getView(), "Инструменты")).getLineCount());
        // Its icon comes from the icon server.
        assertNotNull(icon(Host.find(Host.content(activity).getView(), "Инструменты")));

        Host.click(activity, Host.content(activity).getView(), "Инструменты");
        assertTrue(Host.content(activity) instanceof CatalogFragment);
        Host.frames(activity, 2000);
        // Opening the group asks only for its first page.
        assertEquals(Host.texts(Host.content(activity).getView()).toString(), 1, catalogRequests().size());
        RecyclerView list = findView(Host.content(activity).getView(), RecyclerView.class);
        // Each scroll is followed by frames so the next page can load before the list is scrolled
        // again; two scrolls give the two rows checked below.
        list.scrollBy(0, 400);
        Host.frames(activity, 2000);
        list.scrollBy(0, 400);
        Host.frames(activity, 2000);
        List<String> rows = Host.texts(Host.content(activity).getView());
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(rows.toString(), rows.contains("Notes Pro"));
        assertNotNull(icon(Host.find(Host.content(activity).getView(), "Notes Pro")));
        assertEquals("1", catalogRequests().get(0).get("group_id"));
        // Pages count from zero, so page 1 is the second page, loaded by the scroll.
        assertEquals("1", catalogRequests().get(catalogRequests().size() - 1).get("page"));

        // Sorted by update date, newest first: the list is asked for again from its first page.
        activity.findViewById(R.id.menu_sorting).performClick();
        Host.frames(activity, 1000);
        ListView choices = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The sorting choice is picked by its text, not by its position in the dialog.
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (activity.getString(R.string.sorting_by_date_update).equals(String.valueOf(choices.getAdapter().getItem(i)))) {
                choices.performItemClick(null, i, i);
            }
        }
        Host.frames(activity, 2000);
        rows = Host.texts(Host.content(activity).getView());
        assertEquals(rows.toString(), "Notes Pro", rows.get(0));
        // Requests 0 and 1 are the two pages, so index 2 is the new request for sorting 1, which
        // starts again at page 0.
        AppServer.Request sorted = catalogRequests().get(2);
        assertEquals("1", sorted.get("sorting"));
        assertEquals("0", sorted.get("page"));
    }

    /** The system's search box (searchable.xml) offers the recent queries and sends ACTION_SEARCH. */
    @Test
    public void searchFindsInTheCatalogAndKeepsTheQuery() throws Exception {
        MainActivity activity = Host.start();
        // Delivers the intent the system search box would send to the running activity.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "space"));
        Host.frames(activity, 3000);
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof CatalogFragment);
        List<String> rows = Host.texts(activity.getWindow().getDecorView());
        assertTrue(rows.toString(), rows.contains("Space Racer") && rows.contains(activity.getString(R.string.search_title, "1")));
        assertEquals("space", catalogRequests().get(0).get("search_name"));

        // Asks the suggestion provider for the prefix "spa"; the query saved by the search above
        // must come back as the first suggestion.
        Cursor recent = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://ru.pelnetia.app4pda.providers.SuggestionProvider/search_suggest_query"),
                null, " ?", new String[]{"spa"}, null);
        assertNotNull(recent);
        assertTrue(recent.moveToFirst());
        assertEquals("space", recent.getString(recent.getColumnIndex("suggest_text_1")));
    }

    /** The search box in the action bar opens on a tap and sends its query to the catalog. */
    @Test
    public void searchBoxOfTheActionBarSearchesTheCatalog() throws Exception {
        MainActivity activity = Host.start();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_catalog));
        // Clearing the requests here makes index 0 below the search's own request.
        Host.appServer.clearRequests();
        SearchView box = Host.find(activity.getWindow().getDecorView(), SearchView.class);
        assertNotNull(box);
        // The box is collapsed to its icon at first, so the button is tapped to open it before a
        // query is typed.
        box.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        // Passing true submits the query at once, as pressing the search key would.
        box.setQuery("space", true);
        Host.frames(activity, 3000);
        assertEquals("space", catalogRequests().get(0).get("search_name"));
        assertTrue(Host.texts(Host.content(activity).getView()).contains("Space Racer"));
    }
}
