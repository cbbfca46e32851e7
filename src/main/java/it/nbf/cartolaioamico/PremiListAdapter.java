/*
 * Binds PrizeItem objects to rows of the premirow_layout layout. getView delegates to
 * buildRowView, which reuses recycled row views through a ViewHolder kept in the view tag. It
 * fills each row according to the item's valid flag, then colors text and backgrounds from the
 * pref_c02 and pref_fc02 preferences. Every color is the lbl_prefcolor string followed by a value,
 * and a stored value that cannot be parsed falls back to the matching resource default.
 */
package it.nbf.cartolaioamico;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.applibrary.PrizeItem;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class PremiListAdapter extends ArrayAdapter<PrizeItem> {

	/**
	 * Context used to read preferences, resources and strings.
	 */
	Context context;
	
	public PremiListAdapter(Context context, int textViewResourceId, List<PrizeItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is inflated, not when it
	 * is recycled.
	 */
	private class ViewHolder {
		public TextView descr, points;
		public ImageView arrow;
	}

    @SuppressLint("InflateParams")
    public View buildRowView(int position, View convertView, ViewGroup parent) {
		PrizeItem rowItem = getItem(position);
		ViewHolder holder = null;
		View rowView = convertView;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Inflated without a parent, so the root layout params from the XML are not applied to the
		// row.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			rowView = inflater.inflate(R.layout.premirow_layout, null);
			holder.descr = (TextView)rowView.findViewById(R.id.premirow_txtDescr);
			holder.points = (TextView)rowView.findViewById(R.id.premirow_txtNrPunti);
			holder.arrow = (ImageView)rowView.findViewById(R.id.premirow_listItemArrow);
			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		// Only a valid flag of exactly "S" shows prize data; any other value turns the row into a
		// placeholder.
		if (rowItem.getValid().equals("S"))
		{
			// Visibility, padding and gravity are reset here because a recycled view may come from
			// a placeholder row.
			holder.points.setVisibility(View.VISIBLE);
			holder.descr.setVisibility(View.VISIBLE);
			holder.points.setPadding(0, 0, 0, 0);
			holder.points.setGravity(Gravity.LEFT);
			holder.descr.setText(rowItem.getDescription());
			// With required points "150" the text is the lbl_puntirichiesti string, a space and
			// 150; an empty value leaves the field blank.
			if (!rowItem.getRequiredPoints().equals(""))
				holder.points.setText(rowView.getResources().getString(R.string.lbl_puntirichiesti) + " " + rowItem.getRequiredPoints());
			else
				holder.points.setText("");
			// INVISIBLE rather than GONE keeps the arrow's space, so the text stays aligned with
			// rows that show it.
			if (rowItem.getShowDetail().equals("N"))
			{
				holder.arrow.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.arrow.setVisibility(View.VISIBLE);
				try
				{
					// Puts a SRC_ATOP color filter with the pref_fc02 color on a drawable loaded
					// from list_item_arrow. If Color.parseColor rejects the value, it throws
					// IllegalArgumentException and the catch uses lbl_fc02.
					rowView.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_fc02", rowView.getResources().getString(R.string.lbl_fc02))),PorterDuff.Mode.SRC_ATOP);
				}
				catch (Exception e)
				{
					rowView.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + rowView.getResources().getString(R.string.lbl_fc02)),PorterDuff.Mode.SRC_ATOP);
				}
				try
				{
					// setBackground exists from API 16. Older releases use setBackgroundDrawable,
					// which is also used if the first call throws.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						holder.arrow.setBackground(this.context.getResources().getDrawable(R.drawable.list_item_arrow));
					else
						holder.arrow.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.list_item_arrow));
				}
				catch (Exception e)
				{
					holder.arrow.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.list_item_arrow));
				}
			}
		}
		else {
			// Placeholder row: the description disappears and the points field spans the full
			// width, centered and padded, showing lbl_aggiornalista.
			holder.descr.setVisibility(View.GONE);
			holder.points.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.INVISIBLE);
			holder.descr.setVisibility(View.GONE);
			holder.points.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
			holder.points.setGravity(Gravity.CENTER_VERTICAL);
			holder.points.setPadding(20, 0, 20, 0);
			holder.points.setGravity(Gravity.CENTER);
			holder.points.setText(context.getString(R.string.lbl_aggiornalista));
		}
		
		try
		{
			// Both text views get the pref_c02 background and the pref_fc02 text color; if any of
			// the four parses fails, the catch redoes all four from resources.
			holder.descr.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_c02", rowView.getResources().getString(R.string.lbl_c02))));
			holder.points.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_c02", rowView.getResources().getString(R.string.lbl_c02))));
			holder.descr.setTextColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_fc02", rowView.getResources().getString(R.string.lbl_fc02))));
			holder.points.setTextColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_fc02", rowView.getResources().getString(R.string.lbl_fc02))));
		}
		catch (Exception e)
		{
			holder.descr.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + rowView.getResources().getString(R.string.lbl_c02)));
			holder.points.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) +rowView.getResources().getString(R.string.lbl_c02)));
			holder.descr.setTextColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) +rowView.getResources().getString(R.string.lbl_fc02)));
			holder.points.setTextColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + rowView.getResources().getString(R.string.lbl_fc02)));
		}
		try
		{
			// The whole row gets the same pref_c02 background, with its own fallback.
			rowView.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_c02", rowView.getResources().getString(R.string.lbl_c02))));
		}
		catch (Exception e)
		{
			rowView.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + rowView.getResources().getString(R.string.lbl_c02)));
		}
		
		return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	return buildRowView(position, convertView, parent);
    }
}
