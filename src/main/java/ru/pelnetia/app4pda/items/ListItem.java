/*
 * Base class for the entries of a RecyclerView list. Each item keeps its own display state (title,
 * count, enabled, selected, dimmed, depth) and the view holders that currently show it, and passes
 * state changes to those holders as flag bits. createViewHolder inflates and wires a holder.
 * attachHolder then ties the holder to the item through a weak back reference, registers it under
 * its key and binds it. Each setter that changes state returns true and ORs its bit into every
 * registered holder. Only the title and count go into a Parcel; the holder map, flags and view
 * state do not.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.icon.ImageWorker;
import ru.pelnetia.app4pda.views.ColorLayout;
import ru.pelnetia.app4pda.widget.ExtRecyclerView;

/**
 * An entry in the list
 */
public abstract class ListItem implements Parcelable, Cloneable {

    /**
     * Set by setFlags and cleared by clearFlags or isHolderActive, so it records whether a state
     * change happened since one of those last cleared it.
     */
    protected boolean dirty;
    /**
     * Holders showing this item, keyed by ItemHolder.key; attachHolder adds entries, while
     * removeHolder and removeHolderAt drop them.
     */
    private SparseArray<ItemHolder> holders = new SparseArray<>();
    private CharSequence title;
    /**
     * Filled only by highlight or a subclass; until then getDisplayText returns an empty string.
     */
    protected SpannableString styledTitle;
    private int count;
    private boolean enabled = true;
    private boolean selected;
    /**
     * No setter touches this; bindHolder recomputes it from the visibility of the last bound
     * holder's more button.
     */
    private boolean extraVisible;
    private boolean dimmed;
    /**
     * Copied into the holder's index on every bind.
     */
    private int depth;
    /**
     * Zero means not computed yet; see hashCode.
     */
    private int cachedHash;

    public ListItem() {
    }

    protected ListItem(Parcel in) {
        readFromParcel(in);
    }

    private void checkState() {
    }

    /**
     * Removes the entry only when the key still maps to this very holder, so a different holder
     * registered later under the same key stays in place.
     */
    private void removeHolder(ItemHolder holder) {
        checkState();
        if (holder.equals(holders.get(holder.key)))
            holders.remove(holder.key);
    }

    protected String getIdKey() {
        return "topic_id";
    }

    protected String getNameKey() {
        return "name";
    }

    public int getCount() {
        return count;
    }

    public boolean hasCount() {
        return count > 0;
    }

    public String getTitleText() {
        return title != null ? String.valueOf(title) : null;
    }

    /**
     * The app name shown in labels and used in file names; the title unless a subclass keeps it
     * apart.
     */
    public String getAppName() {
        return getTitleText();
    }

    public CharSequence getDisplayText() {
        return styledTitle != null ? styledTitle : "";
    }

    public abstract CharSequence getLabel();

    public boolean isSelected() {
        return selected;
    }

    /**
     * Subclasses return false to keep the item out of selection; setSelected then ignores every
     * change, and isCheckable and isSelectable(boolean) report false.
     */
    protected boolean isSelectable() {
        return true;
    }

    /**
     * Whether the item takes part in multi-selection; the selection mode does not change it.
     */
    public boolean isSelectable(boolean selectionMode) {
        return isSelectable();
    }

    /**
     * A checkable item is selected by a long press instead of opening a context menu.
     */
    public boolean isCheckable() {
        return isSelectable();
    }

    public boolean isLongClickable() {
        return isEnabled();
    }

    public String getDescription() {
        return describe();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Built on the cached identity hash, so the id stays fixed for this object's lifetime, but a
     * copy rebuilt from a Parcel gets a different one.
     */
    public long getStableId() {
        return hashCode();
    }

    public boolean hasExtra() {
        return extraVisible;
    }

    protected boolean isDimmed() {
        return dimmed;
    }

    /**
     * Creates a Holder for the item view. Always creates a new one, does not reuse.
     *
     * @param itemView view
     * @return view holder
     */
    protected ItemHolder createHolder(View itemView) {
        return new ItemHolder(itemView);
    }

    /**
     * Inflates getLayoutRes into parent without attaching it. If getExtraLayout is nonzero and the
     * layout has a FrameLayout with id bottom_panel, the extra layout is inflated into that panel.
     */
    public ItemHolder createViewHolder(ViewGroup parent, String tag, int key) {
        Context ctx = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View v = inflater.inflate(getLayoutRes(ctx), parent, false);

        int extraLayout = getExtraLayout(ctx);
        if (extraLayout != 0) {
            FrameLayout bottomPanel = (FrameLayout) v.findViewById(R.id.bottom_panel);
            if (bottomPanel != null) {
                bottomPanel.addView(inflater.inflate(extraLayout, bottomPanel, false));
            }
        }

        // tag, key and the three listeners are set only when the parent is an ExtRecyclerView;
        // otherwise key stays 0 and clicks reach no listener.
        ItemHolder holder = createHolder(v);
        if (holder != null && parent instanceof ExtRecyclerView) {
            holder.tag = tag;
            holder.key = key;
            holder.setClickListener(((ExtRecyclerView) parent).getOnItemClickListener());
            holder.setLongClickListener(((ExtRecyclerView) parent).getOnItemLongClickListener());
            holder.setMoreClickListener(((ExtRecyclerView) parent).getOnMoreClickListener());
        }

        return holder;
    }

    public abstract int getViewType();

    public abstract int getLayoutRes(Context ctx);

    public abstract int getExtraLayout(Context ctx);

    /**
     * Must read in the same order writeToParcel writes: the title string, then the count int.
     */
    public void readFromParcel(Parcel in) {
        setTitle(in.readString());
        setCount(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitleText());
        dest.writeInt(getCount());
    }

    public int getStatus(ItemHolder holder) {
        return 0;
    }

    protected boolean hasFlags(ItemHolder holder) {
        return holder.flags != 0;
    }

    /**
     * Hides the view when value is null or empty so it takes no space, and shows it otherwise.
     */
    protected void bindText(TextView textView, CharSequence value) {
        textView.setText(value);
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else
            textView.setVisibility(View.VISIBLE);
    }

    public void bindHolder(ItemHolder holder) {
        if (holder != null) {

            if (holder.nameView != null)
                holder.nameView.setText(getTitleText());

            holder.itemView.setEnabled(isEnabled());
            // Disabled items are drawn at 30% opacity; the value is also stored in the holder for
            // getAlpha.
            setHolderAlpha(holder, isEnabled() ? 1f : 0.3f);

            int status = getStatus(holder);
            // Selection replaces whatever getStatus returned with status 14, which applyStatus
            // hands to a ColorLayout root view.
            if (isSelected()) status = 14;
            // The more button is GONE when the context menu preference is on, so hasExtra is then
            // false. A visible button is disabled for disabled or dimmed items and drawn at half
            // opacity when dimmed.
            extraVisible = holder.moreView != null && holder.moreView.getVisibility() == View.VISIBLE;
            if (extraVisible) {
                holder.moreView.setEnabled(isEnabled() && !isDimmed());
                ViewCompat.setAlpha(holder.moreView, isDimmed() ? 0.5f : 1f);
            }
            holder.setIndex(depth);
            holder.applyStatus(status);
        }
    }

    void setHolderAlpha(ItemHolder holder, float alpha) {
        ViewCompat.setAlpha(holder.itemView, alpha);
        holder.alpha = alpha;
    }

    public void bindTitleViews(ViewRefs views) {
        if (views.titleView != null) {
            bindText(views.titleView, getDisplayText());
        }
    }

    /**
     * Accepts the value when there is no title yet, even a null one, or when it is non-empty and
     * differs. With title "Alpha", setTitle("") and setTitle("Alpha") return false, while
     * setTitle("Alpha 2") stores it, raises bit 8 on the holders and returns true.
     */
    public boolean setTitle(CharSequence title) {
        boolean result = false;
        if (this.title == null || (!this.title.equals(title) && (title != null && title.length() > 0))) {
            this.title = title;
            setFlags(8);
            result = true;
        }
        return result;
    }

    /**
     * The non-short-circuit | makes both setters run even when the first reports a change. Count
     * takes the int under getIdKey (0 when absent). The title is the HTML-decoded name with every
     * [..] segment removed and then trimmed, e.g. "[b]Foo[/b] Bar " becomes "Foo Bar". A null
     * object gives false.
     */
    public boolean readJson(JSONObject jsonObject) {
        return jsonObject != null && (setCount(jsonObject.optInt(getIdKey()))
                | setTitle(Html.fromHtml(jsonObject.optString(getNameKey())).toString().replaceAll("\\[.*?\\]", "").trim()));
    }

    protected int getDepth() {
        return depth;
    }

    public ViewRefs createViewRefs(View v) {
        return new ViewRefs(v);
    }

    protected void addHolder(ItemHolder holder) {
        checkState();
        holders.put(holder.key, holder);
    }

    /**
     * A holder owned by another item, or by none, is first detached from its old owner, then owned
     * through a weak reference, given 0x11 and registered under its key, replacing any holder
     * already there. A holder already owned by this item is only rebound. After the mask below,
     * flags stay 0x10, so isInUse turns true.
     */
    public void attachHolder(ItemHolder holder) {
        if (holder != null) {
            if (holder.owner == null || this != holder.owner.get()) {
                holder.detach();
                holder.owner = new WeakReference<>(this);
                holder.flags |= 0x11;
                addHolder(holder);
            }

            bindHolder(holder);
            // only the 0x10 bit survives a bind
            holder.flags = holder.flags & 0x10;
        }
    }

    /**
     * Each state setter returns true only on a real change and then ORs its bit into every
     * registered holder: 1 for dimmed, 2 for enabled, 4 for selected, 8 for title.
     */
    public boolean setEnabled(boolean enabled) {
        boolean result = false;
        if (isEnabled() != enabled) {
            this.enabled = enabled;
            setFlags(2);
            result = true;
        }
        return result;
    }

    public boolean setSelected(boolean selected) {
        boolean result = false;
        if (isSelectable() && this.selected != selected) {
            this.selected = selected;
            setFlags(4);
            result = true;
        }
        return result;
    }

    public boolean setDimmed(boolean dimmed) {
        boolean result = false;
        if (this.dimmed != dimmed) {
            this.dimmed = dimmed;
            setFlags(1);
            result = true;
        }
        return result;
    }

    /**
     * Rebuilds styledTitle from the current title on every call, dropping earlier spans, and
     * colors the first case-insensitive match red. Returns whether the title matched. Title "Big
     * Timer" with filter "tim" gives a span over 4..7; an empty filter matches any title.
     */
    public boolean highlight(String filter) {
        boolean result;
        String text = getTitleText() != null ? getTitleText() : "";
        styledTitle = new SpannableString(text);
        if (text.toLowerCase().contains(filter.toString().toLowerCase())) {
            result = true;
            int start = styledTitle.toString().toLowerCase().indexOf(filter.toString().toLowerCase());
            if (start >= 0) {
                styledTitle.setSpan(new ForegroundColorSpan(Color.RED), start, start + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The title (or "null") followed by Object's default toString in braces; getDescription
     * returns this unless a subclass overrides it.
     */
    public String describe() {
        return title + " {" + super.toString() + "}";
    }

    /**
     * Only marks the holders and sets dirty; the views change when attachHolder or rebindHolder
     * binds again.
     */
    protected void setFlags(int mask) {
        checkState();
        for (int i = 0, s = holders.size(); i < s; i++) {
            ItemHolder holder = holders.valueAt(i);
            if (holder != null)
                holder.flags |= mask;
        }
        dirty = true;
    }

    /**
     * Resets dirty even if other bits are still set on the holders.
     */
    protected void clearFlags(int mask) {
        checkState();
        for (int i = 0, s = holders.size(); i < s; i++) {
            ItemHolder holder = holders.valueAt(i);
            if (holder != null)
                holder.flags &= ~mask;
        }
        dirty = false;
    }

    /**
     * Caches Object's identity hash on first use; if that hash is 0 it is recomputed on each call,
     * with the same result.
     */
    @Override
    public int hashCode() {
        if (cachedHash == 0)
            cachedHash = super.hashCode();
        return cachedHash;
    }

    /**
     * Unlike the other setters, raises no holder flag.
     */
    public boolean setCount(int count) {
        boolean result = false;
        if (this.count != count) {
            this.count = count;
            result = true;
        }
        return result;
    }

    /**
     * Gets the holder by an identifier
     *
     * @param key holder id
     * @return holder
     */
    protected ItemHolder getHolder(int key) {
        // With NO_POSITION (-1) and exactly one registered holder, that holder is returned
        // whatever its key; otherwise this is a plain lookup that gives null when nothing is
        // registered.
        return key == RecyclerView.NO_POSITION && holders.size() == 1 ? holders.valueAt(0) : holders.get(key);
    }

    /**
     * Unlike removeHolder, removes whatever sits at key and leaves that holder's owner reference
     * set.
     */
    public void removeHolderAt(int key) {
        holders.remove(key);
    }

    /**
     * Also resets dirty. Active means registered at key and isInUse, which holds once attachHolder
     * has run on the holder.
     */
    public boolean isHolderActive(int key) {
        dirty = false;
        checkState();
        ItemHolder holder = holders.get(key);
        return holder != null && holder.isInUse();
    }

    /**
     * Runs attachHolder again, which for a holder already owned by this item only binds and masks
     * flags; returns false when no holder is registered at key.
     */
    public boolean rebindHolder(int key) {
        ItemHolder holder = holders.get(key);
        if (holder != null) {
            attachHolder(holder);
            return true;
        }
        return false;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * Holder for a view data, such as enabled key, TextView etc
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        /**
         * Assigned in createViewHolder; key is also the slot where the owner stores this holder.
         */
        protected String tag;
        protected int key;
        /**
         * A weak reference, so a recycled holder does not keep its last item reachable; detach
         * clears it.
         */
        WeakReference<ListItem> owner;
        TextView nameView;
        TextView extraView;
        ImageView moreView;
        private ExtRecyclerView.ItemClickListener clickListener;
        private ExtRecyclerView.ItemLongClickListener longClickListener;
        private ExtRecyclerView.ItemSelectListener moreClickListener;
        /**
         * Starts at 1, so isInUse stays false until attachHolder leaves 0x10 set.
         */
        private int flags = 1;
        private float alpha = 1;
        private int index;

        public ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            nameView = (TextView) itemView.findViewById(R.id.name);
            extraView = (TextView) itemView.findViewById(R.id.extra);
            moreView = (ImageView) itemView.findViewById(R.id.more);

            // The button click forwards getAdapterPosition, which can be NO_POSITION while the
            // adapter is updating.
            if (moreView != null) {
                if (PrefHelper.getInstance(itemView.getContext()).isUseContextMenu())
                    moreView.setVisibility(View.GONE);
                moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (moreClickListener != null)
                            moreClickListener.onMoreClick(v, getAdapterPosition());
                    }
                });
            }

            applyTextScale(nameView);
            applyTextScale(extraView);
        }

        private void applyStatus(int status) {
            if (itemView instanceof ColorLayout)
                ((ColorLayout) itemView).setAppStatus(status);
        }

        public Context getContext() {
            return itemView.getContext();
        }

        protected void maskFlags(int mask) {
            flags &= mask;
        }

        /**
         * Adds four pixels per preference step to the inflated size; a 42px label with setting 2
         * becomes 50px. Each further call would add again.
         */
        protected void applyTextScale(TextView label) {
            if (label != null) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        label.getTextSize() + PrefHelper.getInstance(label.getContext()).getTextSize() * 4);
            }
        }

        public void setClickListener(ExtRecyclerView.ItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setLongClickListener(ExtRecyclerView.ItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        public void setMoreClickListener(ExtRecyclerView.ItemSelectListener listener) {
            moreClickListener = listener;
        }

        /**
         * Ignores the sign bit and is true when any bit above the lowest is set, e.g. 0x10 after
         * attach; it is false for the initial 1.
         */
        public boolean isInUse() {
            return (flags & 0x7FFFFFFF) > 1;
        }

        /**
         * True only when every bit of mask is set.
         */
        protected boolean hasFlag(int mask) {
            return (flags & mask) == mask;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Releases the binding to the object
         */
        public void detach() {
            if (owner != null && owner.get() != null) {
                owner.get().removeHolder(this);
                owner = null;
            }
        }

        /**
         * Restores the item view listeners that detachListeners removed; the more button listener
         * is never touched.
         */
        public void attachListeners() {
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
        public void detachListeners() {
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
        }

        public int getIndex() {
            return index;
        }

        /**
         * Reports the adapter position and the stable item id; nothing happens without a listener.
         */
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(itemView, getAdapterPosition(), getItemId());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false, leaving the long press unconsumed, when no listener is set.
            return longClickListener != null && longClickListener.onItemLongClick(itemView, getAdapterPosition(), getItemId());
        }

        @Override
        public String toString() {
            return super.toString() + (tag != null ? " " + tag : "");
        }
    }

    /**
     * Image load callback for view. A null drawable makes the view INVISIBLE, keeping its space.
     * Otherwise the view is shown and the drawable's visibility is cycled off and on so it gets a
     * fresh becoming-visible call.
     */
    protected class DrawableTarget implements ImageWorker.ImageLoadCallback {

        private final View view;

        DrawableTarget(View view) {
            this.view = view;
        }

        @Override
        public void onImageLoaded(Drawable d) {
            if (d == null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
                d.setVisible(false, false);
                d.setVisible(true, false);
            }
        }
    }

    /**
     * Looks up the platform ids text1, text2 and icon1 once; any of them is null when the layout
     * lacks it, which bindTitleViews checks for the title.
     */
    public static class ViewRefs {
        final TextView titleView;
        final TextView subtitleView;
        final ImageView iconView;
        private final Context context;


        ViewRefs(View v) {
            context = v.getContext();
            titleView = (TextView) v.findViewById(android.R.id.text1);
            subtitleView = (TextView) v.findViewById(android.R.id.text2);
            iconView = (ImageView) v.findViewById(android.R.id.icon1);
        }

        Context getContext() {
            return context;
        }
    }
}
