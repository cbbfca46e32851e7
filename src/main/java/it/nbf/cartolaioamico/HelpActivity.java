/*
 * Requests HELPLIST when created and fills the list when the reply reaches handleDocument. Each
 * row shows an item title and an image read from the app's private files, or a default icon. A
 * failed call shows the generic error; otherwise the host error, or if there is none the
 * description, is shown when non-empty. Back returns to LoginActivity.
 */
package it.nbf.cartolaioamico;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.nbf.applibrary.AppUtils;
import it.nbf.applibrary.HelpItem;
import it.nbf.applibrary.HelpListResponse;
import it.nbf.applibrary.SignupTask;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

/*
 * HelpActivity
 *
 * List of the help items sent by the host (HELPLIST).
 */
public class HelpActivity extends BaseActivity {

	/**
	 * Passed to HelpListResponse; the adapter itself uses response.getHelpItems().
	 */
	private List<HelpItem> helpItems = new LinkedList<>();
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
		listView = (ListView) findViewById(R.id.help_lstHelp);
		Button backButton = (Button) findViewById(R.id.help_btnBack);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setButtonColors(backButton, prefs.getString("pref_c01", getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getString(R.string.lbl_fc01)));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		currentTask = new SignupTask(this, "HELPLIST").execute();
	}

	@Override
	public void handleDocument(Boolean result, Document outdoc, String method, String error) {
		String message = error;
		if (result) {
			HelpListResponse response = new HelpListResponse(outdoc, this, helpItems);
			// On success the host error takes priority over the description; an empty result shows
			// no message.
			message = !response.getErrorMessage().equals("") ? response.getErrorMessage() : response.getDescription();
			listView.setAdapter(new ArrayAdapter<HelpItem>(this, R.layout.helprow_layout, response.getHelpItems()) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses the recycled row when the list offers one, and inflates a new row
					// only when it does not.
					View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.helprow_layout, parent, false);
					HelpItem item = getItem(position);
					((TextView) row.findViewById(R.id.helprow_txtTitle)).setText(item.getTitle());
					ImageView image = (ImageView) row.findViewById(R.id.helprow_imgHelp);
					Bitmap bitmap = null;
					// Only the last path segment of the image value is used as a private file
					// name, so "img/help1.png" opens "help1.png". A missing file or a null image
					// value throws inside the resource spec and is caught below.
					try (InputStream in = openFileInput(item.getImage().substring(item.getImage().lastIndexOf('/') + 1))) {
						bitmap = BitmapFactory.decodeStream(in);
					} catch (Exception ex) {
					}
					// decodeStream returns null for data it cannot decode, which also falls back
					// to the default icon.
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					} else {
						image.setImageResource(R.drawable.ic_infologin);
					}
					return row;
				}
			});
		}
		if (!message.equals("")) {
			AppUtils.showMessage(this, message);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		startActivity(new Intent(this, LoginActivity.class));
	}
}
