/*
 * Backs a Leanback row with an ArrayList and reports each change to observers with the exact
 * inserted, changed or removed range. Reading the last item through get also calls the listener's
 * updateList with the current size, content type and genre, except for HomeActivity.WORLDTV
 * content.
 */
package de.synomex.fragments;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import de.synomex.activities.HomeActivity;
import de.synomex.interfaces.InterfaceHomeFrag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MyArrayAdapter extends ObjectAdapter {

    private ArrayList<Object> mItems;
    private InterfaceHomeFrag mListener;
    private String mContentType;
    private String mGenre;

    public MyArrayAdapter() {
        mItems = new ArrayList<>();
    }

    public MyArrayAdapter(PresenterSelector selector) {
        super(selector);
        mItems = new ArrayList<>();
    }

    public MyArrayAdapter(Presenter presenter, InterfaceHomeFrag listener, String contentType) {
        this(presenter, listener, contentType, "");
    }

    public MyArrayAdapter(Presenter presenter, InterfaceHomeFrag listener, String contentType, String genre) {
        super(presenter);
        mItems = new ArrayList<>();
        mContentType = contentType;
        mListener = listener;
        mGenre = genre;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public Object get(int position) {
        // For example, with 20 items, get(19) calls updateList(20, type, genre) before returning
        // the item.
        if (this.size() == position + 1 && !mContentType.equals(HomeActivity.WORLDTV)) {
            mListener.updateList(this.size(), mContentType, mGenre);
        }
        return mItems.get(position);
    }

    public int indexOf(Object item) {
        return mItems.indexOf(item);
    }

    public void notifyArrayItemRangeChanged(int position, int count) {
        notifyItemRangeChanged(position, count);
    }

    public void add(Object item) {
        add(mItems.size(), item);
    }


    public void add(int position, Object item) {
        mItems.add(position, item);
        notifyItemRangeInserted(position, 1);
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addAll(int position, Collection newItems) {
        int itemCount = newItems.size();
        // Empty input returns without notifying observers.
        if (itemCount == 0) {
            return;
        }
        mItems.addAll(position, newItems);
        notifyItemRangeInserted(position, itemCount);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void replaceAll(Collection newItems) {
        // the old and the new items may differ in number, so the whole list is announced
        mItems.clear();
        mItems.addAll(0, newItems);
        notifyChanged();
    }

    public boolean remove(Object item) {
        // Removes only the first equal item and returns whether one was found.
        int index = mItems.indexOf(item);
        if (index >= 0) {
            mItems.remove(index);
            notifyItemRangeRemoved(index, 1);
        }
        return index >= 0;
    }

    public void replace(int position, Object newItem) {
        mItems.set(position, newItem);
        notifyItemRangeChanged(position, 1);
    }

    public int removeItems(int position, int count) {
        // Clamps count to the items left after position. For example, 10 items with position 8 and
        // count 5 removes 2, and a position at or past the end removes none and returns 0.
        int itemsToRemove = Math.min(count, mItems.size() - position);
        if (itemsToRemove <= 0) {
            return 0;
        }
        for (int i = 0; i < itemsToRemove; i++) {
            // Removing at the same index repeatedly works because later items shift down each
            // time.
            mItems.remove(position);
        }
        notifyItemRangeRemoved(position, itemsToRemove);
        return itemsToRemove;
    }

    public void clear() {
        int itemCount = mItems.size();
        if (itemCount == 0) {
            return;
        }
        mItems.clear();
        notifyItemRangeRemoved(0, itemCount);
    }


    /**
     * Read-only view over the live list, cast without checking to the caller's element type.
     */
    public <E extends Object> List<E> unmodifiableList() {
        return Collections.unmodifiableList((List<E>) mItems);
    }
}
