package ru.pelnetia.app4pda.backup;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a menu resource into list entries, keyed by their order in the file. An item without an
 * icon is a header, and every group after the first entry starts with a divider.
 */
public class MenuLoader {
    private static final String TAG = "MenuLoader";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static SparseArray<MenuEntry> loadMenu(Context context, int menuId) {
        SparseArray<MenuEntry> entries = new SparseArray<>();
        XmlResourceParser parser = context.getResources().getXml(menuId);
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        int iconRes = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
                        // an item without an icon is a section header
                        entries.put(entries.size(), new MenuEntry(iconRes != 0 ? MenuEntry.TYPE_ITEM : MenuEntry.TYPE_HEADER,
                                parser.getAttributeResourceValue(ANDROID_NS, "id", 0),
                                readTitle(context, parser), iconRes));
                    } else if ("group".equals(tag) && entries.size() > 0) {
                        entries.put(entries.size(), new MenuEntry(MenuEntry.TYPE_DIVIDER,
                                parser.getAttributeResourceValue(ANDROID_NS, "id", 0), null, 0));
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "loadMenu", e);
        } finally {
            parser.close();
        }
        return entries;
    }

    private static String readTitle(Context context, XmlResourceParser parser) {
        int titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
        return titleRes != 0 ? context.getString(titleRes) : parser.getAttributeValue(ANDROID_NS, "title");
    }

    public static class MenuEntry {
        static final int TYPE_ITEM = 0;
        static final int TYPE_HEADER = 1;
        static final int TYPE_DIVIDER = 2;

        private final int type;
        private final int id;
        private final String title;
        private final int iconRes;

        MenuEntry(int type, int id, String title, int iconRes) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
        }

        public boolean isDivider() {
            return type == TYPE_DIVIDER;
        }

        public boolean isHeader() {
            return type == TYPE_HEADER;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getIconRes() {
            return iconRes;
        }
    }
}
