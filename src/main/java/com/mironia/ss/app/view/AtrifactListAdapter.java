/*
 * An ArrayAdapter over an artifact array. For each position it inflates the given row layout, sets
 * the artifact's drawable, and looks up the display text by using the artifact's name as a string
 * resource name.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.Artifact;

/**
 * One row an artifact: its icon and its name. An item's id is the artifact's type.
 */
public class AtrifactListAdapter extends ArrayAdapter<Artifact> {

    private final int resource;

    public AtrifactListAdapter(Context context, int resource, Artifact[] objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call inflates a new row.
        View rowView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Artifact artifact = getItem(position);
        ((ImageView) rowView.findViewById(R.id.imageView)).setImageResource(artifact.getResourceId());
        ((TextView) rowView.findViewById(R.id.textView)).setText(getContext().getResources()
                .getIdentifier(artifact.getName(), "string", getContext().getPackageName()));
        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // Returning the type makes getItemIdAtPosition and the id passed to click listeners equal
        // the artifact's type. ArtifactTest checks this for the TARDIS at position 2.
        return getItem(position).getType();
    }
}
