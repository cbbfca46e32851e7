/*
 * Binds PdvItem entries to a list row with three text fields: the store name, the address, and a
 * line made of postcode, city and province. An item whose row type is "N" is not a store. For that
 * item the name field shows the refresh-list label and the other two fields are hidden.
 */
package it.nbf.cartolaioamico;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.nbf.applibrary.PdvItem;

import java.util.List;

/**
 * Row of the points of sale list: name, address and city. The "N" row asks for the next block.
 */
public class PdvRowAdapter extends ArrayAdapter<PdvItem> {

	private final int layout;

	public PdvRowAdapter(Context context, int layout, List<PdvItem> items, String filterCode) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows handed back by the list are reused, so every field and visibility set below must be
		// set again on each call.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		PdvItem item = getItem(position);
		TextView name = (TextView) row.findViewById(R.id.pdvrow_txtRagSoc);
		TextView address = (TextView) row.findViewById(R.id.pdvrow_txtIndirizzo);
		TextView city = (TextView) row.findViewById(R.id.pdvrow_txtCitta);
		// getRowType() is compared by calling equals on it, so an item with a null row type throws
		// here.
		if (item.getRowType().equals("N")) {
			name.setText(getContext().getString(R.string.lbl_aggiornalista));
			address.setVisibility(View.GONE);
			city.setVisibility(View.GONE);
		} else {
			name.setText(item.getRagSoc());
			address.setText(item.getIndirizzo());
			// The province goes in brackets only when it is non-empty. For example, "20100",
			// "Milano" and "MI" give "20100 Milano (MI)", and an empty province gives "20100
			// Milano".
			city.setText(item.getCap() + " " + item.getCitta() + (item.getProv().equals("") ? "" : " (" + item.getProv() + ")"));
			// A reused row may come from an "N" item that hid these fields, so they are made
			// visible again here.
			address.setVisibility(View.VISIBLE);
			city.setVisibility(View.VISIBLE);
		}
		return row;
	}
}
