/*
 * Keeps storage root paths in its own list, filled through clearItems and addItem. Each path is
 * shown as one line of text in the platform's simple list row.
 */
package helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per storage root path.
 */
public class StorageAdapter extends BaseAdapter {
    private final ArrayList<String> paths = new ArrayList<>();

    /**
     * Only the list changes; these methods send no change notification.
     */
    public void clearItems() {
        paths.clear();
    }

    public void addItem(String path) {
        paths.add(path);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable across clearItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(paths.get(position));
        return row;
    }
}
