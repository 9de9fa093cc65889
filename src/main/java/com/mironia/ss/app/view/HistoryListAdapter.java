/*
 * Shows past replies as a list, one row per SpaceReply with its text and a fixed history icon. It
 * also keeps a second list of preference keys parallel to the replies. Removing a reply drops the
 * key at the same index and deletes that key from the "reply.history.preferences.full" preferences
 * file.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.SpaceReply;

import java.util.List;

public class HistoryListAdapter extends ArrayAdapter<SpaceReply> {

    private final Context context;
    private final List<SpaceReply> values;
    /**
     * Index i here belongs to values item i, so callers must supply both lists with equal length
     * and order.
     */
    private List<String> savedKeys;

    public HistoryListAdapter(Context context, int resource, List<SpaceReply> objects , List<String> savedKeys) {
        super(context, resource, objects);
        this.context = context;
        this.values = objects;
        this.savedKeys = savedKeys;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        View rowView = vi.inflate(R.layout.list_item, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.textView);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
        textView.setText(values.get(position).getReplyText());
        imageView.setImageResource(R.drawable.shout_history);

        return rowView;
    }

    public SpaceReply byId(long id) {
        // The id is taken as a list position, so id 3 returns the fourth reply; the int cast
        // truncates ids beyond int range.
        return values.get((int) id);
    }

    @Override
    public void remove(SpaceReply object) {
        // The position is read before super.remove, because removal shifts later items in the
        // backing list; the key is removed with it, so both lists stay in line. An object not in
        // the list gives -1 here, and savedKeys.remove then throws.
        int pos = values.indexOf(object);
        super.remove(object);
        String key = savedKeys.remove(pos);

        SharedPreferences fullPreferences = context.getSharedPreferences("reply.history.preferences.full", Context.MODE_PRIVATE);
        // Keys with no entry in the file are skipped; commit writes synchronously before remove
        // returns.
        if (fullPreferences.contains(key)) {
            SharedPreferences.Editor edit = fullPreferences.edit();
            edit.remove(key);
            edit.commit();
        }
    }
}
