/*
 * Provides static helpers for three jobs: reading a string resource in a chosen locale, keeping a
 * first-connection flag in the default SharedPreferences, and styling a menu button from stored
 * preferences.
 */
package it.nbf.cartolaioamico;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Button;

import it.nbf.applibrary.AppActivity;

import java.io.InputStream;
import java.util.Locale;

public class AppHelper {
	
	/**
	 * Returns the text of resourceId under currentLoc without leaving the app's configuration
	 * changed. Before API 17 it swaps the locale on the shared Resources and then swaps it back.
	 * From API 17 it builds a separate configuration context instead.
	 */
	public static String getLocalizedString(Locale currentLoc, int resourceId, Context context)
	{
		String resString = "";
		Configuration config;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
	        Resources res = context.getResources();
	        config = res.getConfiguration();
	        Locale savedLocale = config.locale;
	        config.locale = currentLoc;
	        res.updateConfiguration(config, null);
	        resString = res.getString(resourceId);
	        // Restores the saved locale, because the Resources object is shared and later lookups
	        // would otherwise use currentLoc.
	        config.locale = savedLocale; 
	        res.updateConfiguration(config, null);
		}
		else
		{
            // This works on a copy of the configuration, so the app's own Resources keep their
            // locale.
            config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(currentLoc);
            Context localizedContext = context.createConfigurationContext(config);
            // getText may return styled text; toString keeps only the characters.
            resString = localizedContext.getText(resourceId).toString();
		}
        return resString;
	}
	
	public static void setFirstConnection(Context ctx, boolean value)
    {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("pref_firstconnection", value);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// isFirstConnection sees the new value immediately.
		editor.apply();
    }
	
	public static boolean isFirstConnection(Context ctx)
	{
		boolean isFirst;
		try
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
			// A missing key reads as true, so a fresh install counts as a first connection; any
			// exception, such as the key holding a non-boolean, also yields true.
			isFirst = sp.getBoolean("pref_firstconnection", true);
		}
		catch (Exception e)
		{
			isFirst = true;
		}
		return isFirst;
	}
	
	public static void applyMenuButtonStyle(AppActivity act, Button button)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
		// A non-empty pref_tb06 puts text on the button and leaves its drawable alone; only an
		// empty one leads to the icon path.
		if (!sp.getString("pref_tb06", "").equals(""))
			button.setText(sp.getString("pref_tb06", ""));
		else {
			Bitmap btmMenuIcon;
			// The icon is a file in the app's private storage named by pref_menuicon (default
			// ic_menu); try-with-resources closes the stream.
			try (InputStream in = act.openFileInput(sp.getString("pref_menuicon", "ic_menu")))
			{
				btmMenuIcon = BitmapFactory.decodeStream(in);
				button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(act.getResources(), btmMenuIcon), null, null, null);
				// Scales the stored icon to the bundled ic_menu size before tinting it with
				// pref_cb06 (default lbl_cb06).
				Bitmap scaledMenuIcon = Bitmap.createScaledBitmap(btmMenuIcon, BitmapFactory.decodeResource(act.getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(act.getResources(), R.drawable.ic_menu).getHeight(), true);
				Drawable menuResource;
				menuResource = new BitmapDrawable(act.getResources(), scaledMenuIcon);
				Drawable menuTinted = act.tintDrawable(menuResource, sp.getString("pref_cb06", act.getString(R.string.lbl_cb06)));
				button.setCompoundDrawablesWithIntrinsicBounds(menuTinted, null, null, null);
			}
			catch (Exception e)
			{
				// Missing or undecodable file: the bundled ic_menu bitmap is used, with the same
				// tint.
				btmMenuIcon = BitmapFactory.decodeResource(act.getResources(), R.drawable.ic_menu);
				button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(act.getResources(), btmMenuIcon), null, null, null);
				Drawable menuResource;
				menuResource = new BitmapDrawable(act.getResources(), btmMenuIcon);
				Drawable menuTinted = act.tintDrawable(menuResource, sp.getString("pref_cb06", act.getString(R.string.lbl_cb06)));
				button.setCompoundDrawablesWithIntrinsicBounds(menuTinted, null, null, null);
			}
		}
	}
}
