/*
 * Lets the user search a PDV list fetched by request and returns the chosen one to the calling
 * activity. onCreate styles the views from preferences, sets up two filter tabs, restores the last
 * tab and search text, and calls loadPdvList. loadPdvList sends the block number, the search text
 * and a tab flag through a SignupTask. The reply comes back to onDataLoaded under the tag PDVLIST,
 * which builds pdvResult and then either shows a message or fills the list through PdvRowAdapter.
 * The nearby tab needs the location permission; once it is granted, onRequestPermissionsResult
 * caches the last known position in s_lat/s_lon and reloads.
 */
package it.nbf.cartolaioamico;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.nbf.applibrary.NoScrollListView;
import it.nbf.applibrary.PdvItem;
import it.nbf.applibrary.PdvData;
import it.nbf.applibrary.AppUtils;
import it.nbf.applibrary.RequestParam;
import it.nbf.applibrary.SignupTask;
import it.nbf.slidemenu.SlideMenu;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Implements EasyPermissions' RationaleCallbacks so that a declined rationale can lead to the
 * location error alert.
 */
public class SignupPdvActivity extends BaseActivity implements pub.devrel.easypermissions.EasyPermissions.RationaleCallbacks {
    private SlideMenu slideMenu;

    private SharedPreferences prefs;
    private Button menuButton;
    private Button searchButton;
    private EditText searchText;
    private TextView titleView;
    private NoScrollListView pdvList;
    private RelativeLayout pdvLayout;
    private LinearLayout filterLayout;
    private LinearLayout headerLayout;
    private LinearLayout preBodyLayout;
    private TextView emptyView;
    private GradientDrawable filterBackground;

    /**
     * Sizes filterButtons to five slots, one for each filter button in the layout; the number of
     * active tabs comes from the length of filterCodes instead.
     */
    private final int filterCount = 5;
    private Boolean searchEnabled = false;

    private RequestParam requestParam;
    private List<RequestParam> requestParams;

    private Integer pageNumber = 1;
    private Integer pageOffset = 0;

    /**
     * Passed to every PdvData built in onDataLoaded; cleared in onCreate and before each new
     * search or tab change.
     */
    private List<PdvItem> pdvItems = new LinkedList<>();

    private SignupTask searchTask;
    private PdvData pdvResult;
    private PdvRowAdapter adapter;

    /**
     * Index into filterCodes and filterButtons, set only by selectFilterTab and read by
     * loadPdvList to choose the filter flag.
     */
    private int selectedFilter;
    /**
     * Passed to each PdvRowAdapter; keeps "01" unless the second part of the PARAM06 extra
     * replaces it.
     */
    private String filterParam = "01";
    private PdvItem selectedPdv;

    private LocationManager locationManager;
    private LocationListener locationListener;

    private Bitmap backIcon;

    Button[] filterButtons = new Button[filterCount];

    /**
     * One code per active tab, created in onCreate with two entries; its length limits both the
     * tab colouring loop and the click-handler loop.
     */
    String[] filterCodes;

    /**
     * Receives the outcome of the SignupTask started in loadPdvList, and acts only on the PDVLIST
     * tag. On success the checks run in a fixed order: a non-empty notice wins, then a non-empty
     * error, and the list is rebuilt only when both are empty. Any exception on this path
     * dismisses the dialog again, stops the task's progress and shows the generic lbl_erroreope
     * message.
     */
    @Override
    public void onDataLoaded(Boolean result, Document xmlDocument, String requestTag, String serviceError,ProgressDialog progress) {
        try {
            // Dismissed first so that every branch below ends with the dialog closed; each branch
            // also calls searchTask.stopProgress.
            progress.dismiss();
            if (result) {
                switch (requestTag) {
                    case "PDVLIST":
                        // Read PDVs
                        pdvResult = new PdvData (xmlDocument, SignupPdvActivity.this, pdvItems);
                        if(!pdvResult.getNoticeMessage().equals("")) {
                            // When a notice is present and the cached position is missing (s_lat
                            // or s_lon never stored, or stored empty by cacheLocation), the
                            // location error alert is shown instead of the notice text.
                            if(prefs.getString("s_lat", "").equals("") || prefs.getString("s_lon", "").equals("")) {
                                searchTask.stopProgress();
                                PermissionHelper.showLocationErrorAlert(SignupPdvActivity.this);
                            } else {
                                searchTask.stopProgress();
                                AppUtils.showMessage(SignupPdvActivity.this, pdvResult.getNoticeMessage());
                            }
                        } else {
                            if (!pdvResult.getErrorMessage().equals("")) {
                                searchTask.stopProgress();
                                AppUtils.showMessage(SignupPdvActivity.this, pdvResult.getErrorMessage());
                            } else {
                                // A new adapter is built on every successful reply, over
                                // pdvResult.getItems() and the current filterParam.
                                adapter = new PdvRowAdapter(SignupPdvActivity.this, R.layout.pdvrow_layout, pdvResult.getItems(), filterParam);

                                // Setting the adapter to the listView
                                pdvList.setAdapter(adapter);
                                searchTask.stopProgress();
                                // The click handler is attached only when there is at least one
                                // item; otherwise the empty-list label is shown.
                                if (pdvResult.getItems().size() > 0) {
                                    AdapterView.OnItemClickListener handlerMenu = new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id) {
                                            // Hide keyboard
                                            hideKeyboard();

                                            // Handle the selected PDV
                                            selectedPdv = (PdvItem) adapter.getItemAtPosition(position);
                                            // A row of type N is not a selectable PDV. It is
                                            // removed from the list and the next block is
                                            // requested, with nbloc taken from
                                            // pdvResult.getBlockNumber().
                                            if(selectedPdv.getRowType().equals("N")) {
                                                // Rows of type N reload the list
                                                pdvResult.getItems().remove(position);
                                                loadPdvList();
                                                // Offset step: with a block size of 20, block number
                                                // 2 adds 19 and any other block number adds 20. The
                                                // block number is read after loadPdvList has already
                                                // started the request.
                                                if (pdvResult.getBlockNumber() == 2) {
                                                    pageOffset += (pdvResult.getBlockSize() - 1);
                                                } else {
                                                    pageOffset += pdvResult.getBlockSize();
                                                }
                                            } else {
                                                // Any other row ends the activity with RESULT_OK,
                                                // returning the row's name under PDVSCELTO and its
                                                // id under IDPDVSCELTO.
                                                Intent i = new Intent();
                                                i.putExtra("PDVSCELTO", selectedPdv.getRagSoc());
                                                i.putExtra("IDPDVSCELTO", selectedPdv.getId());
                                                setResult(RESULT_OK, i);
                                                finish();
                                            }
                                        }
                                    };
                                    pdvList.setOnItemClickListener(handlerMenu);
                                } else {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                }
            } else {
                // A failed request shows the service error text unchanged.
                searchTask.stopProgress();
                AppUtils.showMessage(SignupPdvActivity.this, serviceError);
            }
        } catch(Exception ex) {
            progress.dismiss();
            searchTask.stopProgress();
            AppUtils.showMessage(SignupPdvActivity.this, getString(R.string.lbl_erroreope));
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // If the Permission is denied, show the PermissionDenied page
        PermissionHelper.showLocationErrorAlert(SignupPdvActivity.this);
    }

    /**
     * Builds the request parameters in a fixed order: nbloc always first, then v02 when the search
     * text is non-empty, then at most one filter flag with value "S", and starts the task. The
     * nearby tab without permission returns before any request is made. Any exception is logged
     * under SP_PdvActivity, and no request is sent.
     */
    public void loadPdvList() {
        try {
            requestParams = new ArrayList<>();
            try {
                // getBlockNumber() throws when pdvResult does not exist yet (first load) or has no
                // block. Both cases fall back to block 1.
                requestParam = new RequestParam("nbloc", pdvResult.getBlockNumber().toString());
            } catch (Exception e) {
                requestParam = new RequestParam("nbloc", "1");
            }
            requestParams.add(requestParam);
            // Search string
            if(!searchText.getText().toString().equals("")) {
                requestParam = new RequestParam("v02", searchText.getText().toString());
                requestParams.add(requestParam);
            }
            // Filter type
            String filterCode = "";
            // Maps tab codes to flags: "01" to v04, "02" to v03, and "03" to "07" to v05 to v09. A
            // code with no case, such as "00" on the first tab, adds no flag. Example: the nearby
            // tab with text "abc" on block 1 sends nbloc=1, v02=abc, v03=S.
            switch (filterCodes[selectedFilter]) {
                case "01":
                    filterCode = "v04";
                    break;
                case "02": // Nearby, needs the location permission
                    if(!PermissionHelper.hasLocationPermission(SignupPdvActivity.this)) {
                        // Request code 2000 is matched in onRequestPermissionsResult, which caches
                        // the location and calls this method again once the permission is granted.
                        PermissionHelper.requestLocationPermission(SignupPdvActivity.this, 2000);
                        return;
                    } else {
                        filterCode = "v03";
                    }
                    break;
                case "03":
                    filterCode = "v05";
                    break;
                case "04":
                    filterCode = "v06";
                    break;
                case "05":
                    filterCode = "v07";
                    break;
                case "06":
                    filterCode = "v08";
                    break;
                case "07":
                    filterCode = "v09";
                    break;
            }
            if(!filterCode.equals("")) {
                requestParam = new RequestParam(filterCode, "S");
                requestParams.add(requestParam);
            }
            searchTask = new SignupTask(SignupPdvActivity.this, "PDVLIST", requestParams, false);
            // The request runs through SignupTask, and the outcome arrives in onDataLoaded under
            // the tag PDVLIST.
            currentTask = searchTask.execute();
        } catch(Exception ex) {
            Log.e("SP_PdvActivity",ex.toString());
        }
    }

    /**
     * The selected tab gets the pref_bc02 colour as background and EDEDED as text; all other tabs
     * get the inverse. Only the first filterCodes.length buttons are touched. selectedFilter
     * changes only when buttonSelection is in range: with two codes, an index of 3 leaves every
     * tab unselected and keeps the old index. An exception, such as a colour string that
     * Color.parseColor rejects, silently stops the loop partway.
     */
    public void selectFilterTab(int buttonSelection) {
        try {
            for(int iterator = 0; iterator<filterCodes.length; iterator++) {
                if(iterator == buttonSelection) {
                    GradientDrawable bgShape = (GradientDrawable)filterButtons[iterator].getBackground();
                    bgShape.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
                    filterButtons[iterator].setTextColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + "EDEDED"));
                    selectedFilter = buttonSelection;
                } else {
                    GradientDrawable bgShape = (GradientDrawable)filterButtons[iterator].getBackground();
                    bgShape.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + "EDEDED"));
                    filterButtons[iterator].setTextColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
                }
            }
        } catch(Exception ex) {}
    }

    /**
     * Writes the last known position into s_lat/s_lon, or empty strings when none is available.
     * onDataLoaded reads that empty value as "no location".
     */
    protected void cacheLocation() {
        try {
            Double gpsLat;
            Double gpsLon;
            try {
                // Last known location, network first then GPS
                gpsLat = 0.0;
                gpsLon = 0.0;
                Location l = null;
                // The listener ignores every event; it exists so that updates can be requested
                // below and removed in onPause.
                locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                    }
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                    @Override
                    public void onProviderEnabled(String provider) {
                    }
                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                if (locationManager != null) {
                    try {
                        // The network provider's last fix is tried first, and GPS only if that
                        // returns null. Updates are then requested from the provider tried last,
                        // with zero time and distance limits.
                        l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        String providerId = LocationManager.NETWORK_PROVIDER;
                        if (l == null) {
                            providerId = LocationManager.GPS_PROVIDER;
                            l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        locationManager.requestLocationUpdates(providerId, 0, 0, locationListener);
                    } catch (SecurityException exceptionPos) {
                    }
                }
                if (l != null) {
                    gpsLat = l.getLatitude();
                    gpsLon = l.getLongitude();
                } else {
                    // 9999999.99 marks "no position" for both coordinates; the check below turns
                    // it into empty preference values.
                    gpsLat = 9999999.99;
                    gpsLon = 9999999.99;
                }
            } catch (Exception ex) {
                gpsLat = 9999999.99;
                gpsLon = 9999999.99;
            }
            // Preference
            SharedPreferences.Editor prefEditor = prefs.edit();
            // Only a real fix is stored, as decimal strings; the marker, reached when there is no
            // fix or an exception occurred, stores empty strings.
            if(gpsLat!=9999999.99 && gpsLon!=9999999.99) {
                prefEditor.putString("s_lat", gpsLat.toString());
                prefEditor.putString("s_lon", gpsLon.toString());
            } else {
                prefEditor.putString("s_lat", "");
                prefEditor.putString("s_lon", "");
            }
            // commit writes synchronously, so s_lat/s_lon are in place before
            // onRequestPermissionsResult calls loadPdvList.
            prefEditor.commit();
        } catch(Exception ex) {}
    }

    /**
     * The hardware back key goes to exitOnDoubleBack, while the on-screen menu button returns
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        exitOnDoubleBack();
    }

    /**
     * Setup runs in this order: views, colours from preferences, filter tabs, restored tab and
     * text, the first loadPdvList, PARAM06 parsing, then click handlers only when connected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdv_layout);
        // Get Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Menu Button
        menuButton = (Button) findViewById(R.id.pdv_menuButton);
        // Search Button
        searchButton = (Button) findViewById(R.id.pdv_btnSearch);
        // Search Text
        searchText = (EditText) findViewById(R.id.pdv_txtSearchText);
        // Adding listview
        pdvList = (NoScrollListView) findViewById(R.id.lst_pdv);
        // Title
        titleView = (TextView) findViewById(R.id.pdv_txtTitle);
        // Filter layout
        filterLayout = (LinearLayout) findViewById(R.id.pdv_lytFiltri);
        // PDV Layout
        pdvLayout = (RelativeLayout) findViewById(R.id.pdv_Layout);
        // PDV Header
        headerLayout = (LinearLayout) findViewById(R.id.pdv_Header);
        // Pre-body
        preBodyLayout = (LinearLayout) findViewById(R.id.pdv_preBody);
        //Empty Page Message
        emptyView = (TextView) findViewById(R.id.pdv_lblEmpty);
        // PDV List clear
        pdvItems.clear();
        // Root Layout
        LinearLayout llBackground = (LinearLayout) findViewById(R.id.pdv_llbackground);
        // Filter
        filterButtons[0] = (Button)findViewById(R.id.pdv_btnFiltro1);
        filterButtons[1] = (Button)findViewById(R.id.pdv_btnFiltro2);
        filterButtons[2] = (Button)findViewById(R.id.pdv_btnFiltro3);
        filterButtons[3] = (Button)findViewById(R.id.pdv_btnFiltro4);
        filterButtons[4] = (Button)findViewById(R.id.pdv_btnFiltro5);
        // Title
        try {
            // The title comes from the TITOLO extra when present; any failure falls back to
            // title_pdv.
            titleView.setText(getIntent().hasExtra("TITOLO") ? getIntent().getStringExtra("TITOLO") : getResources().getString(R.string.title_pdv));
        } catch(Exception exText) {
            titleView.setText(getResources().getString(R.string.title_pdv));
        }
        // Header color
        setLayoutAndTextColors(headerLayout,
                titleView,
                prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
        // Background Color
        setRelativeLayoutColor(pdvLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        setLayoutColor(llBackground, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        // Filter background color
        filterBackground = (GradientDrawable)filterLayout.getBackground();
        // Each colour is the lbl_prefcolor prefix followed by a six-digit preference value, with
        // the resource default used when the preference is unset.
        filterBackground.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
        // Button styles
        setButtonColors(menuButton,
                prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
        // Pre-body color
        try {
            preBodyLayout.setBackgroundColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02))));
        } catch(Exception ex) {}
        // Search icon color
        try {
            // Tints the search drawable; if the stored pref_bc02 value makes this fail, it retries
            // with the resource default.
            getResources().getDrawable(R.drawable.ic_btn_search).setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))), PorterDuff.Mode.SRC_ATOP);
        } catch(Exception ex) {
            getResources().getDrawable(R.drawable.ic_btn_search).setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_bc02)), PorterDuff.Mode.SRC_ATOP);
        }
        // Back icon
        backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
        menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), backIcon), null, null, null);
        // Replaces the untinted back icon set on the previous line with a copy tinted by
        // pref_cb06.
        menuButton.setCompoundDrawablesWithIntrinsicBounds(
                tintDrawable(new BitmapDrawable(getResources(), backIcon), prefs.getString("pref_cb06", getString(R.string.lbl_cb06))),
                null, null, null);
        // Back button press
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button works as back: it finishes with RESULT_CANCELED and an empty
                // intent, so the caller gets no PDV.
                try {
                    Intent i = new Intent();
                    setResult(RESULT_CANCELED, i);
                    finish();
                } catch (Exception ex) {
                }
            }
        });
        // Only two tabs get codes, so selectFilterTab and the click-handler loop cover only
        // buttons 0 and 1; buttons 3 to 5 get no code or handler here.
        filterCodes = new String[2];

        // All
        filterButtons[0].setVisibility(View.VISIBLE);
        filterButtons[0].setText(getString(R.string.lbl_pdvtutti));
        // "00" has no case in loadPdvList's switch, so this tab sends no filter flag.
        filterCodes[0] = "00";

        // Nearby
        filterButtons[1].setVisibility(View.VISIBLE);
        filterButtons[1].setText(getString(R.string.lbl_pdvvicini));
        // "02" maps to v03 and needs the location permission.
        filterCodes[1] = "02";

        // Select the Tab
        try {
            // LASTSEARCHEDTAB and LASTSEARCHEDTXT restore the previous tab and search text; any
            // exception resets to tab 0 and empty text.
            selectFilterTab(getIntent().hasExtra("LASTSEARCHEDTAB") ? getIntent().getExtras().getInt("LASTSEARCHEDTAB") : 0);
            searchText.setText(getIntent().hasExtra("LASTSEARCHEDTXT") ? getIntent().getStringExtra("LASTSEARCHEDTXT") : "");
        } catch(Exception exSelection) {
            selectFilterTab(0);
            searchText.setText("");
        }

        // Load the PDV List
        loadPdvList();

        // Info on PARAM06: search hint and list filter
        try {
            // PARAM06 is split on "|" with trailing empty parts kept. Part 0 becomes the hint when
            // non-empty, part 1 replaces filterParam, and later parts are ignored. Example:
            // "Name|03" sets hint "Name" and filterParam "03". When the extra is absent,
            // getStringExtra returns null, equals throws, and the catch keeps the defaults.
            String filteringItems = getIntent().getStringExtra("PARAM06");
            if(!filteringItems.equals("")) {
                String[] filtersArray = filteringItems.split("\\|", -1);
                for(int i=0; i<filtersArray.length; i++) {
                    if(i==0) {
                        if(!filtersArray[i].equals("")) {
                            searchText.setHint(filtersArray[i]);
                        }
                    } else if(i==1) {
                        filterParam = filtersArray[i];
                    }
                }
            }
        } catch(Exception e) {
            // Default Filter
        }
        // Text focus
        searchText.requestFocus();
        hideKeyboard();
        // Network check
        checkConnection();
        // Filter click event
        if (connected == true){
            for (int i = 0; i < filterCodes.length; i++ ) {
                // A final copy of the index lets each listener select its own tab.
                final int position = i;
                filterButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hide is visible
                        emptyView.setVisibility(View.GONE);
                        hideKeyboard();
                        // Clear the PDV List
                        pdvItems.clear();
                        pdvList.setAdapter(null);
                        // Reset Pag Ind
                        pageOffset = 0;
						// Reset to the first block
						try {
							// Before the first reply pdvResult is null; the exception is ignored,
							// and loadPdvList falls back to nbloc 1 anyway.
							pdvResult.setBlockNumber(1);
						} catch(Exception ex) {}
                        // Select the Tab
                        selectFilterTab(position);
                        // Reload the PDV List
                        loadPdvList();
                    }
                });
            }
            // Search button
            searchButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_btn_search), null, null, null);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hide is visible
                    emptyView.setVisibility(View.GONE);
                    hideKeyboard();
                    // Clear PDV List
                    pdvList.setAdapter(null);
                    // Clears the items and resets to block 1, but keeps the selected tab and does
                    // not reset pageOffset.
                    pdvItems.clear();
                    // Reset to the first block
					try {
						pdvResult.setBlockNumber(1);
					} catch(Exception ex) {}
					// finally load the PDV List
                    loadPdvList();
                }
            });
        } else {
            AlertDialog alert = new AlertDialog.Builder(SignupPdvActivity.this).create();
            alert.setMessage(getString(R.string.msg_alert_offline_ko));
            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        switch (menu.getItemId()) {
            case android.R.id.home:
                // Toggles slideMenu with two colours built from pref_cc03 and pref_cbc03, each
                // with the lbl_prefcolor prefix.
                slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03",getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03",getResources().getString(R.string.lbl_cbc03)));
                break;
        }
        return super.onOptionsItemSelected(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Removes the updates registered by cacheLocation; when cacheLocation has not run,
            // locationManager is null and the exception is ignored.
            locationManager.removeUpdates(locationListener);
        } catch(Exception e) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2000 is the code used by loadPdvList for the nearby tab.
        if (requestCode == 2000) {
            // redo the request
            if (PermissionHelper.hasLocationPermission(this)) {
                cacheLocation();
                // load the pdv list
                loadPdvList();
            } else {
                // When Android reports that a rationale should be shown, the permission is
                // requested again; otherwise the location error alert is shown.
                if (PermissionHelper.shouldShowLocationRationale(SignupPdvActivity.this)) {
                    PermissionHelper.requestLocationPermission(this, 2000);
                } else {
                    PermissionHelper.showLocationErrorAlert(SignupPdvActivity.this);
                }
            }
        }
        // Results for every request code are also forwarded to EasyPermissions.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Checks connectivity on each resume; click handlers are attached only in onCreate, so
     * regaining connectivity here does not add them.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Network check
        checkConnection();
    }

    /**
     * Touches that no child consumes close the keyboard, and returning true consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideKeyboard();
        return true;
    }
}
