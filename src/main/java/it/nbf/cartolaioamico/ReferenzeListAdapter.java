/*
 * Binds ReferenceItem objects to rows of the referenzerow_layout layout, reusing recycled views
 * through a ViewHolder stored in the view tag. A valid item shows its description and a contact
 * line built from cell and email. Any other item becomes a placeholder with the lbl_aggiornalista
 * text. Text and backgrounds take their colors from the pref_c02 and pref_fc02 preferences, with
 * resource fallbacks. The arrow depends only on the item's status, for valid and placeholder rows
 * alike.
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

import it.nbf.applibrary.ReferenceItem;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class ReferenzeListAdapter extends ArrayAdapter<ReferenceItem> {

	/**
	 * Context used for preferences, resources and strings.
	 */
	Context context;
	
	public ReferenzeListAdapter(Context context, int textViewResourceId, List<ReferenceItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}
	
	/**
	 * Holds the row's child views so findViewById runs only once per inflated row.
	 */
	private class ViewHolder {
		public TextView email, description;
		public ImageView arrow;
	}

    @SuppressLint("InflateParams")
    public View buildRowView(int position, View convertView, ViewGroup parent) {
		ReferenceItem rowItem = getItem(position);
		ViewHolder holder = null;
		View rowView = convertView;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			rowView = inflater.inflate(R.layout.referenzerow_layout, null);
			holder.description = (TextView)rowView.findViewById(R.id.referenzerow_txtClienteDescr);
			holder.email = (TextView)rowView.findViewById(R.id.referenzerow_txtCellEmail);
			holder.arrow = (ImageView)rowView.findViewById(R.id.referenzerow_listItemArrow);
			// New rows start with all three children visible; later branches change this per item.
			holder.description.setVisibility(View.VISIBLE);
			holder.email.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.VISIBLE);
			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		// Only exactly "S" counts as valid.
		if (rowItem.getValid().equals("S"))
		{	

			String descr = "";
			// Resets the visibility, padding and gravity that a recycled placeholder row may have
			// changed.
			holder.email.setVisibility(View.VISIBLE);
			holder.description.setVisibility(View.VISIBLE);
			holder.email.setPadding(0, 0, 0, 0);
			holder.email.setGravity(Gravity.LEFT);
			holder.description.setText(rowItem.getDescription());
			// Contact line: cell C and email E give C, the lbl_minus string and E, separated by
			// spaces. With only one of them, that one stands alone. With neither, descr stays
			// empty.
			if (!rowItem.getCell().equals("") && !rowItem.getEmail().equals(""))
				descr = rowItem.getCell() + " " + rowView.getResources().getString(R.string.lbl_minus) + " " + rowItem.getEmail();
			else if (!rowItem.getCell().equals("") && rowItem.getEmail().equals(""))
				descr = rowItem.getCell();
			else if (rowItem.getCell().equals("") && !rowItem.getEmail().equals(""))
				descr = rowItem.getEmail();
			holder.email.setText(descr);
		}
		else {
			// Placeholder row: the description is hidden and the email field is widened to full
			// width, centered and padded, showing lbl_aggiornalista.
			holder.description.setVisibility(View.GONE);
			holder.email.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
			holder.email.setGravity(Gravity.CENTER_VERTICAL);
			holder.email.setPadding(20, 0, 20, 0);
			holder.email.setGravity(Gravity.CENTER);
			holder.email.setText(context.getString(R.string.lbl_aggiornalista));
		}
		
		// If any of the four colors fails to parse, all four fall back to the resource defaults
		// lbl_c02 and lbl_fc02.
		try
		{
			holder.description.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_c02", rowView.getResources().getString(R.string.lbl_c02))));
			holder.email.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_c02", rowView.getResources().getString(R.string.lbl_c02))));
			holder.description.setTextColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_fc02", rowView.getResources().getString(R.string.lbl_fc02))));
			holder.email.setTextColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_fc02", rowView.getResources().getString(R.string.lbl_fc02))));
		}
		catch (Exception e)
		{
			holder.description.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + rowView.getResources().getString(R.string.lbl_c02)));
			holder.email.setBackgroundColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) +rowView.getResources().getString(R.string.lbl_c02)));
			holder.description.setTextColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) +rowView.getResources().getString(R.string.lbl_fc02)));
			holder.email.setTextColor(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + rowView.getResources().getString(R.string.lbl_fc02)));
		}
		
		// Any status other than "0" hides the arrow while keeping its space; this runs for
		// placeholder rows too.
		if (!rowItem.getStatus().equals("0"))
		{
			holder.arrow.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.arrow.setVisibility(View.VISIBLE);
			try
			{
				// Puts a SRC_ATOP filter with the pref_fc02 color on a drawable loaded from
				// list_item_arrow; a value that cannot be parsed falls back to lbl_fc02.
				rowView.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + sp.getString("pref_fc02", rowView.getResources().getString(R.string.lbl_fc02))),PorterDuff.Mode.SRC_ATOP);
			}
			catch (Exception e)
			{
				rowView.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(rowView.getResources().getString(R.string.lbl_prefcolor) + rowView.getResources().getString(R.string.lbl_fc02)),PorterDuff.Mode.SRC_ATOP);
			}
			try
			{
				// API 16 and later use setBackground; older releases, or a failure of that call,
				// use setBackgroundDrawable.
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
		
		try
		{
			// The row background follows pref_c02, falling back to lbl_c02.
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
    	// The list calls this for each visible position; all the work happens in buildRowView.
    	return buildRowView(position, convertView, parent);
    }
}
