/*
 * Vertical overlay that starts hidden and has two children: a header image (child 0) and a layout
 * of item rows (child 1). init fills the rows from a menu resource and stores the activity and
 * fade time that the click handlers and toggle use later, so init must run before either. toggle
 * shows the menu with a fade-in, or hides it at once. Both init and toggle re-apply the background
 * and text colours given as colour strings.
 */
package it.nbf.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.nbf.slidemenu.listener.ResultListener;

/**
 * Side menu that lists the items of a menu resource. A tap on an item closes the menu and hands
 * the item to the activity's onOptionsItemSelected.
 */
public class SlideMenu extends LinearLayout {

    /**
     * Receives the selected MenuItem through onOptionsItemSelected; it is set only in init.
     */
    private Activity activity;
    /**
     * Fade-in duration in milliseconds, passed to the view animator each time the menu opens.
     */
    private int animationTime;
    private ImageView header;
    private LinearLayout itemsLayout;

    /**
     * Child order matters: callers that reach the item rows take child index 1.
     */
    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        header = new ImageView(context);
        header.setPadding(20, 20, 20, 20);
        addView(header);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        addView(itemsLayout);
    }

    public void init(final Activity activity, int menuRes, ResultListener listener, int animationTime, String colour, String textColour) {
        this.activity = activity;
        this.animationTime = animationTime;
        // A PopupMenu is built only to get an empty Menu object that the resource can be inflated
        // into.
        Menu menu = new PopupMenu(activity, this).getMenu();
        activity.getMenuInflater().inflate(menuRes, menu);
        // Clearing first lets init run more than once without adding duplicate rows.
        itemsLayout.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(activity);
            row.setText(item.getTitle());
            row.setTextSize(18);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(30, 25, 30, 25);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is hidden before the item is dispatched, so a screen opened by the
                    // handler does not appear under an open menu.
                    setVisibility(GONE);
                    activity.onOptionsItemSelected(item);
                }
            });
            itemsLayout.addView(row);
        }
        applyColours(colour, textColour);
    }

    public void setHeader(int colour, Bitmap logo) {
        header.setBackgroundColor(colour);
        header.setImageBitmap(logo);
    }

    public void toggle(String colour, String textColour) {
        applyColours(colour, textColour);
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        } else {
            // Starting from alpha 0 makes each opening fade in. Hiding has no animation.
            setAlpha(0f);
            setVisibility(VISIBLE);
            bringToFront();
            animate().alpha(1f).setDuration(animationTime);
        }
    }

    /**
     * Color.parseColor throws on a string it cannot read, and the exception ends this method
     * silently. Because the background is parsed first, a bad background colour also leaves the
     * text colours unchanged.
     */
    private void applyColours(String colour, String textColour) {
        try {
            itemsLayout.setBackgroundColor(Color.parseColor(colour));
            for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                ((TextView) itemsLayout.getChildAt(i)).setTextColor(Color.parseColor(textColour));
            }
        } catch (Exception ignored) {
        }
    }
}
