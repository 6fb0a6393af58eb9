/*
 * Reads the R.menu.menu_apps resource with an XML pull parser, collects the titles of its visible
 * items that have no hex-typed showAsAction value, and lists them as checkboxes. Checked states
 * come from PrefHelper.getButtonStates, and each toggle is written back through
 * PrefHelper.setActionbarButton under the item's resource id. parseMenu skips to the first menu
 * tag, then walks the items, recursing into nested menus, passing through groups and ignoring
 * everything inside other tags until their end tag.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pelnetia.app4pda.AppResourceIds;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;

public class MenuItemsDialog extends DialogFragment {

	/**
	 * Parse errors are only printed, so the dialog lists whatever items were read before the
	 * failure; the parser is closed in every case.
	 */
	private void loadMenu(int menuRes, SparseArray<CharSequence> menuItems) {
		XmlResourceParser parser = null;
		try {
			parser = getResources().getLayout(menuRes);
			AttributeSet attrs = Xml.asAttributeSet(parser);

			parseMenu(parser, attrs, menuItems);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (parser != null) parser.close();
		}
	}

	private void parseMenu(XmlPullParser parser, AttributeSet attrs, SparseArray<CharSequence> menuItems) throws IOException, XmlPullParserException {
		// The first loop leaves eventType at the event right after the opening menu tag, and the
		// second loop consumes that event first.
		int eventType = -1;
		String lastUnhandledTag = null;
		boolean reachedEndOfMenu = false;

		eventType = parser.getEventType();
		String tagName;

		do {
			if (eventType == XmlPullParser.START_TAG) {
				tagName = parser.getName();
				if (tagName.equals("menu")) {
					// Go to next tag
					eventType = parser.next();
					break;
				}

				// Any other root tag ends parsing with an exception that loadMenu does not catch.
				throw new RuntimeException("Expecting menu, got " + tagName);
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);


		while (!reachedEndOfMenu) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					// While inside an unknown tag, every nested start tag is skipped until the
					// matching end tag clears lastUnhandledTag.
					if (lastUnhandledTag != null) {
						// Ignore
						break;
					}

					tagName = parser.getName();
					if (tagName.equals("item")) {
						TypedArray a = getActivity().obtainStyledAttributes(attrs, AppResourceIds.MenuItemStyleables.MenuItem);

						// A missing id gives 0 and a missing title gives null.
						final int itemId = a.getResourceId(R.styleable.MenuItem_android_id, 0);

						final String itemTitle = (String) a.getText(R.styleable.MenuItem_android_title);

						int showAsAction = -1;
						TypedValue value = new TypedValue();
						a.getValue(R.styleable.MenuItem_showAsAction, value);
						if (value.type == TypedValue.TYPE_INT_HEX) {
							showAsAction = value.data;
						}

						final boolean itemVisible = a.getBoolean(R.styleable.MenuItem_android_visible, true);
						a.recycle();

						// Only visible items whose showAsAction value is not hex-integer typed are listed.
						// A repeated id overwrites the earlier title.
						if (itemVisible && showAsAction == -1) {
							menuItems.put(itemId, itemTitle);
						}
					} else if (tagName.equals("group")) {
					} else if (tagName.equals("menu")) {
						// The nested call starts on this menu start tag, steps past it and returns
						// after its own closing tag, so the outer loop resumes after the submenu.
						parseMenu(parser, attrs, menuItems);
					} else {
						lastUnhandledTag = tagName;
					}
					break;

				case XmlPullParser.END_TAG:
					tagName = parser.getName();

					// A group end tag matches neither test and is ignored.
					if (lastUnhandledTag != null && tagName.equals(lastUnhandledTag)) {
						lastUnhandledTag = null;
					} else if (tagName.equals("menu")) {
						reachedEndOfMenu = true;
					}
					break;

				case XmlPullParser.END_DOCUMENT:
					// The document ended before the closing menu tag.
					throw new RuntimeException("Unexpected end of document");
			}

			eventType = parser.next();
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final PrefHelper prefHelper = PrefHelper.getInstance(getActivity());
		final SparseArray<CharSequence> menuItems = new SparseArray<>();
		loadMenu(R.menu.menu_apps, menuItems);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.settings_ui_show_actionbar_button);
		// SparseArray keeps entries sorted by key, so titles appear in ascending item-id order
		// rather than XML order; items with ids 5, 2 and 9 list as 2, 5, 9.
		CharSequence[] titles = new CharSequence[menuItems.size()];
		for (int i = 0; i < menuItems.size(); i++){
			titles[i] = menuItems.valueAt(i);
		}
		alertDialogBuilder
				.setMultiChoiceItems(titles, prefHelper.getButtonStates(menuItems),
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// keyAt maps the clicked row back to its item id through that same
								// sorted order.
								int key = menuItems.keyAt(which);
								prefHelper.setActionbarButton(key, isChecked);
							}
						});
		alertDialogBuilder.setNegativeButton(R.string.action_close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Changes are already saved on each toggle, so closing needs no extra
						// step.
						dialog.cancel();
					}
				});

		return alertDialogBuilder.create();
	}
}
