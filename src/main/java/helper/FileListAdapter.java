/*
 * Backs a list view with the caller's ArrayList directly, so changes to that list show once the
 * adapter is notified. Each row reuses the recycled view when one is given. The icon and name come
 * from the entry at that position.
 */
package helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvibex.tool.dicomviewer.R;

import java.util.ArrayList;

import model.FileEntry;

/**
 * Shows the given list as it changes: a folder or file icon and the name on each row.
 */
public class FileListAdapter extends ArrayAdapter<FileEntry> {
    public FileListAdapter(Context context, ArrayList<FileEntry> entries) {
        super(context, R.layout.file_row, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.file_row, parent, false);
        // Any type other than 0 gets the file icon.
        FileEntry entry = getItem(position);
        ((ImageView) row.findViewById(R.id.row_icon)).setImageResource(
                entry.type == 0 ? R.drawable.folder : R.drawable.file);
        ((TextView) row.findViewById(R.id.row_name)).setText(entry.name);
        return row;
    }
}
