/*
 * ArrayAdapter whose rows show an item's key and name. A click on a row hands that row's position
 * to DrillDown on the owning BaseBrowserActivity.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows a row's key and name; a tap on a row drills down from the browser that owns the list.
 */
public class ListItemArrayAdapter extends ArrayAdapter<ListItem> {
	private final int layoutId;

	public ListItemArrayAdapter(Context context, int layout, ArrayList<ListItem> list) {
		super(context, layout, list);
		layoutId = layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused when the list offers one, and a new row is inflated only
		// otherwise; passing false leaves attaching the row to the ListView.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		ListItem item = getItem(position);
		((TextView) row.findViewById(R.id.txtKey)).setText(item.getItemKey());
		((TextView) row.findViewById(R.id.txtName)).setText(item.getName());
		// The listener is replaced on every bind, so a recycled row reports its current position,
		// not the one it was first built for.
		row.setOnClickListener(new View.OnClickListener() {
			// The cast requires the adapter's context to be a BaseBrowserActivity; any other
			// context throws ClassCastException on the tap.
			public void onClick(View view) {
				((BaseBrowserActivity) getContext()).DrillDown(position);
			}
		});
		return row;
	}
}
