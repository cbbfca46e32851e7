/*
 * Shows a paged, filterable list of points of sale, fetched with a "PDVLIST" request, and opens a
 * detail screen for the chosen row. onCreate colours the screen from preferences, builds the
 * filter tabs from the PARAM02/PARAM03 extras (or three default tabs), restores the last tab and
 * search text, and calls loadPdvList. loadPdvList turns the block number, search text and selected
 * tab code into request parameters and starts a SignupTask, and onDataLoaded handles the reply.
 * The tab with code "02" needs location permission, so onRequestPermissionsResult stores the last
 * known position in s_lat/s_lon and reloads. State shared across these steps is pdvData's block
 * number, pdvItems, selectedTab and scrollPosition.
 */
package it.nbf.cartolaioamico;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import it.nbf.applibrary.AppDefaults;
import it.nbf.applibrary.NoScrollListView;
import it.nbf.applibrary.PdvItem;
import it.nbf.applibrary.PdvData;
import it.nbf.applibrary.AppUtils;
import it.nbf.applibrary.RequestParam;
import it.nbf.applibrary.SignupTask;
import it.nbf.applibrary.KeyValuePair;
import it.nbf.slidemenu.SlideMenu;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Besides BaseActivity, it takes the EasyPermissions rationale callbacks; of these, only the
 * denial path does anything.
 */
public class PdvActivity extends BaseActivity implements pub.devrel.easypermissions.EasyPermissions.RationaleCallbacks {

    //region VARIABILI
    private SignupTask requestTask;
    /**
     * Rebuilt from scratch on every loadPdvList call, so parameters never pile up between
     * requests.
     */
    private List<RequestParam> requestParams;
    /**
     * Scratch holder reused for each parameter before it is added to requestParams.
     */
    private RequestParam requestParam;
    private LinearLayout headerLayout, preBodyLayout, filterLayout;
    private RelativeLayout rootLayout;
    private TextView titleText, emptyLabel;
    private Button menuButton, searchButton;
    private EditText searchText;
    private NoScrollListView listView;

    private Bitmap menuIcon;
    private BitmapDrawable logoDrawable;
    private SharedPreferences prefs;
    private PdvRowAdapter adapter;
    /**
     * Number of filter buttons in the layout; filterButtons is sized by it, while filterCodes is
     * sized by the number of tabs actually configured.
     */
    private final int filterCount = 5; //numero di filtri presenti in lista
    private GradientDrawable filterBackground;
    /**
     * Parsed form of the last PDVLIST reply; it stays null until the first reply, which is why its
     * uses are wrapped in try blocks.
     */
    private PdvData pdvData;
    private PdvItem selectedPdv;
    private Boolean navigating = false;
    /**
     * scrollPosition is the list row reselected after each reload; a tab change sets it back to 0.
     */
    private Integer startPage = 1, scrollPosition = 0;
    /**
     * Handed to every new PdvData and cleared whenever a tab change or search restarts from block
     * 1.
     */
    private List<PdvItem> pdvItems = new LinkedList<PdvItem>();
    /**
     * Parallel to filterButtons by index; each code from "00" to "07" picks the request parameter
     * in loadPdvList.
     */
    String[] filterCodes; //matrice con i codici filtri in ogni scheda di ricerca
    /**
     * Passed to PdvRowAdapter; it starts as "01" and is replaced by the second pipe field of
     * PARAM06 when one is present.
     */
    private String filterCode = "01";
    Button[] filterButtons = new Button[filterCount]; //array di Button per i filtri della lista PDV
    /**
     * Index into filterCodes and filterButtons; it only changes inside selectFilter.
     */
    private int selectedTab = 0; //indice del pulsante filtro selezionato
    /**
     * Both are created in saveLocation and used by onPause to stop location updates.
     */
    private LocationListener locationListener;
    private LocationManager locationManager;
    private SlideMenu slideMenu;
    //endregion

    //region METODI INTERFACE
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    /**
     * Runs when the user rejects the permission rationale; it shows the same location alert used
     * when no position is stored.
     */
    @Override
    public void onRationaleDenied(int requestCode) {

        PermissionHelper.showLocationErrorAlert(this);
    }

    /**
     * Handles the outcome of the PDVLIST request. A notice message takes priority over the list,
     * an error message replaces the list, and an empty reply shows the empty label. On success it
     * binds a fresh adapter and click listener on each call. Any exception ends in the generic
     * error message.
     */
    @Override
    public void onDataLoaded(Boolean result, Document xmlRoot, String request, String errorMessage, ProgressDialog progress) {

        try {
            // The progress dialog is dismissed first, so every branch below starts with it closed.
            progress.dismiss();

            if (result) {
                // Only the PDVLIST tag is handled; a successful reply to any other request is
                // dropped silently.
                if (request.equals("PDVLIST")) {
                    pdvData = new PdvData(xmlRoot, PdvActivity.this, pdvItems);

                    String s = "";

                    // When the server sends a notice and s_lat or s_lon is empty, the location
                    // alert is shown in its place and s stays "", so no second message follows.
                    if (!pdvData.getNoticeMessage().equals("")) {

                        if (prefs.getString("s_lat", "").equals("") || prefs.getString("s_lon", "").equals("")) {
                            requestTask.stopProgress();
                            PermissionHelper.showLocationErrorAlert(PdvActivity.this);
                        } else {
                            requestTask.stopProgress();
                            s = pdvData.getNoticeMessage();
                        }
                    } else {

                        if (pdvData.getErrorMessage().equals("")) {

                            // The adapter gets the whole item list held by pdvData, plus
                            // filterCode, which PdvRowAdapter uses for row display.
                            adapter = new PdvRowAdapter(PdvActivity.this, R.layout.pdvrow_layout, pdvData.getItems(), filterCode);
                            listView.setAdapter(adapter);

                            requestTask.stopProgress();

                            // Moves the list back to the row reached before a block reload; a bad
                            // index is ignored, not reported.
                            try {
                                //posiziono a video l'ultima riga visualizzata
                                listView.setSelection(scrollPosition);
                            } catch (Exception ignored) {
                            }

                            //se ho almeno una riga abilito l'apertura del dettaglio pdv
                            if (pdvData.getItems().size() > 0) {
                                // A new listener is set on every successful load, replacing the
                                // one bound to the previous pdvData.
                                AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                                        hideKeyboard();

                                        // Rows come from the adapter, so the position matches
                                        // pdvData.getItems() only while that list backs the
                                        // adapter.
                                        selectedPdv = (PdvItem) parent.getItemAtPosition(position);

                                        //riga di tipo N: la rimuovo dall'elenco e ricarico
                                        if (selectedPdv.getRowType().equals("N")) {
                                            // A row of type "N" is not a point of sale: it is
                                            // dropped and the next block is requested. For
                                            // example, with a block size of 20, scrollPosition
                                            // grows by 19 when the block number is 2 and by 20
                                            // otherwise.
                                            pdvData.getItems().remove(position);

                                            //ricarico
                                            loadPdvList();

                                            //aggiorno la posizione di scorrimento in base al blocco
                                            if (pdvData.getBlockNumber() == 2)
                                                scrollPosition += pdvData.getBlockSize() - 1;
                                            else
                                                scrollPosition += pdvData.getBlockSize();

                                        } else {
                                            //passa alla form dettaglio pdv
                                            Intent det = new Intent(PdvActivity.this, PdvDetailActivity.class);

                                            //parametri scheda di dettaglio pdv
                                            det.putExtra("IDPDV", selectedPdv.getId());
                                            // Every field of the chosen row is copied into a
                                            // string-keyed extra, so the detail screen needs no
                                            // access to this list.
                                            det.putExtra("RAGSOC", selectedPdv.getRagSoc());
                                            det.putExtra("INDIRIZZO", selectedPdv.getIndirizzo());
                                            det.putExtra("INDIRIZZOPERCORSO", selectedPdv.getIndirizzoPercorso());
                                            det.putExtra("CAP", selectedPdv.getCap());
                                            det.putExtra("CITTA", selectedPdv.getCitta());
                                            det.putExtra("PROV", selectedPdv.getProv());
                                            det.putExtra("NAZIONE", selectedPdv.getNazione());
                                            det.putExtra("TEL", selectedPdv.getTel());
                                            det.putExtra("FAX", selectedPdv.getFax());
                                            det.putExtra("EMAIL", selectedPdv.getEmail());
                                            det.putExtra("PIVA", selectedPdv.getPiva());
                                            det.putExtra("DESCRAGG", selectedPdv.getDescrAgg());
                                            det.putExtra("RIGATESTO03", selectedPdv.getRigaTesto03());

                                            //coordinate PDV
                                            det.putExtra("LAT", selectedPdv.getLat());
                                            det.putExtra("LON", selectedPdv.getLon());

                                            det.putExtra("URL", selectedPdv.getUrl());
                                            det.putExtra("FACEBOOK", selectedPdv.getFacebook());
                                            det.putExtra("TWITTER", selectedPdv.getTwitter());
                                            det.putExtra("INSTAGRAM", selectedPdv.getInstagram());
                                            det.putExtra("YOUTUBE", selectedPdv.getYoutube());
                                            det.putExtra("PINTEREST", selectedPdv.getPinterest());
                                            det.putExtra("WHATSAPP", selectedPdv.getWhatsapp());

                                            //tag se pdv preferito
                                            det.putExtra("PREF", selectedPdv.getPref());

                                            det.putExtra("IMMAGINE", selectedPdv.getImmagine());
                                            det.putExtra("IMMAGINI", selectedPdv.getImmagini());
                                            det.putExtra("GALLERIA", selectedPdv.getGalleria());
                                            det.putExtra("PC01", selectedPdv.getPc01());

                                            // Marks this list as the screen the detail was opened
                                            // from.
                                            det.putExtra("PREVACT", "P");

                                            try {
                                                // Forwards the incoming PARAM06 unchanged, with ""
                                                // as a fallback if reading it throws.
                                                det.putExtra("PARAM06", getIntent().getStringExtra("PARAM06"));
                                            } catch (Exception ex) {
                                                det.putExtra("PARAM06", "");
                                            }

                                            //titolo della scheda selezionata
                                            det.putExtra("TITOLO", getIntent().getStringExtra("TITOLO"));

                                            //titolo scheda di provenienza
                                            try {
                                                // The source title falls back to the detail-screen
                                                // title string if reading the extra throws.
                                                det.putExtra("PARAM01", getIntent().getStringExtra("PARAM01"));
                                            } catch (Exception e) {
                                                det.putExtra("PARAM01", getResources().getString(R.string.title_pdvdett));
                                            }

                                            // PARAM02 to PARAM05 are passed on untouched, so the
                                            // tab layout can be rebuilt if the list is opened
                                            // again with them.
                                            det.putExtra("PARAM02", getIntent().getStringExtra("PARAM02"));
                                            det.putExtra("PARAM03", getIntent().getStringExtra("PARAM03"));
                                            det.putExtra("PARAM04", getIntent().getStringExtra("PARAM04"));
                                            det.putExtra("PARAM05", getIntent().getStringExtra("PARAM05"));

                                            // The search text is forwarded only when not empty,
                                            // and the tab index always is. These are the
                                            // LASTSEARCHEDTXT/LASTSEARCHEDTAB extras that onCreate
                                            // restores.
                                            if (!searchText.getText().toString().equals(""))
                                                det.putExtra("LASTSEARCHEDTXT", searchText.getText().toString());

                                            det.putExtra("LASTSEARCHEDTAB", selectedTab);

                                            navigating = false;
                                            startActivity(det);
                                            // The list closes itself, so its search state survives
                                            // only through the extras just set.
                                            finish();
                                        }
                                    }

                                };

                                listView.setOnItemClickListener(listener);
                            } else {
                                // Shown only on a successful empty reply; tab and search clicks
                                // hide it again before reloading.
                                emptyLabel.setVisibility(View.VISIBLE);
                            }
                        } else {
                            //se ho un messaggio di errore
                            requestTask.stopProgress();
                            // A server-side error text goes through the same message step at the
                            // end as a notice.
                            s = pdvData.getErrorMessage();
                        }
                    }

                    // s stays "" on a normal load or when the location alert was shown, so no
                    // message box appears then.
                    if (!s.equals("")) {
                        AppUtils.showMessage(PdvActivity.this, s);
                    }
                }
            } else {
                // The request itself failed, so the error text comes from the task and not from
                // the XML.
                requestTask.stopProgress();
                AppUtils.showMessage(PdvActivity.this, errorMessage);
            }
        } catch (Exception ex) {
            // Any exception while parsing or binding ends here, with both progress indicators
            // stopped and a generic error message.
            progress.dismiss();
            requestTask.stopProgress();
            AppUtils.showMessage(PdvActivity.this, getString(R.string.lbl_erroreope));
        }
    }
    //endregion

    //region METODI PRINCIPALI ACTIVITY
    public PdvActivity() {
    }

    /**
     * Builds the request for the current block, search text and tab, then starts it. For example,
     * on the first load with tab code "02", search text "roma" and permission granted, the
     * parameters are nbloc=1, v02=roma and v03=S.
     */
    public void loadPdvList() {
        try {

            requestParams = new ArrayList<>();

            //blocco da caricare
            try {
                // Before any reply pdvData is null, so the exception path sends block 1.
                requestParam = new RequestParam("nbloc", pdvData.getBlockNumber().toString());
            } catch (Exception ex) {
                requestParam = new RequestParam("nbloc", "1");
            }

            requestParams.add(requestParam);

            //recupero filtro testo
            if (!searchText.getText().toString().equals("")) {
                // The search text is sent as v02 only when the field is not empty.
                requestParam = new RequestParam("v02", searchText.getText().toString());
                requestParams.add(requestParam);
            }

            String paramName;

            //aggiungo il parametro relativo al tipo di filtro da caricare nella ricerca elenco PDV
            switch (filterCodes[selectedTab]) {
                // Codes "00" and any unknown code add no filter parameter; each other code maps to
                // one fixed parameter name.
                case "00":
                    paramName = "";
                    break;
                case "01":
                    paramName = "v04";      //v04
                    break;
                case "02":

                    // Without location permission, nothing is sent: the request under code 2000 is
                    // made, and onRequestPermissionsResult calls this method again once the
                    // permission is granted.
                    if (!PermissionHelper.hasLocationPermission(this)) {
                        PermissionHelper.requestLocationPermission(this, 2000);
                        return;
                    }

                    paramName = "v03";      //v03
                    break;
                case "03":
                    paramName = "v05";      //v05
                    break;
                case "04":
                    paramName = "v06";      //v06
                    break;
                case "05":
                    paramName = "v07";      //v07
                    break;
                case "06":
                    paramName = "v08";      //v08
                    break;
                case "07":
                    paramName = "v09";      //v09
                    break;
                default:
                    paramName = "";
                    break;
            }

            //se è stato impostato un filtro
            if (!paramName.equals("")) {
                // A chosen filter is always sent with the value "S".
                requestParam = new RequestParam(paramName, "S");
                requestParams.add(requestParam);
            }

            // The "PDVLIST" tag is the string onDataLoaded checks; currentTask keeps a reference
            // to the running request.
            requestTask = new SignupTask(this, "PDVLIST", requestParams, false);
            currentTask = requestTask.execute();

        } catch (Exception ex) {
            // Failures while building the request are only logged, so the list just stays as it
            // was.
            Log.e("SP_PdvActivity", ex.toString());
        }
    }

    /**
     * The order matters: views are bound, then coloured, then the tabs and saved search are set
     * before the first load. The login and connection checks come after that load has been
     * started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdv_layout);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        menuButton = findViewById(R.id.pdv_menuButton);
        searchButton = findViewById(R.id.pdv_btnSearch);
        searchText = findViewById(R.id.pdv_txtSearchText);
        listView = findViewById(R.id.lst_pdv);
        emptyLabel = findViewById(R.id.pdv_lblEmpty);
        titleText = findViewById(R.id.pdv_txtTitle);
        filterLayout = findViewById(R.id.pdv_lytFiltri);
        rootLayout = findViewById(R.id.pdv_Layout);
        headerLayout = findViewById(R.id.pdv_Header);
        preBodyLayout = findViewById(R.id.pdv_preBody);

        // Clears rows kept in the field before the first block is requested.
        pdvItems.clear();

        filterButtons[0] = findViewById(R.id.pdv_btnFiltro1);
        filterButtons[1] = findViewById(R.id.pdv_btnFiltro2);
        filterButtons[2] = findViewById(R.id.pdv_btnFiltro3);
        filterButtons[3] = findViewById(R.id.pdv_btnFiltro4);
        filterButtons[4] = findViewById(R.id.pdv_btnFiltro5);

        //Colore header
        try {
            // The title comes from the TITOLO extra, with the default title string used if reading
            // it throws.
            titleText.setText(getIntent().getStringExtra("TITOLO"));
        } catch (Exception ex) {
            titleText.setText(getResources().getString(R.string.title_pdv));
        }

        // Colour preferences are hex strings without a prefix; lbl_prefcolor is put in front
        // before Color.parseColor. Each one falls back to its resource default when not set.
        setLayoutAndTextColors(headerLayout, titleText, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
        setRelativeLayoutColor(rootLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        setLayoutColor((LinearLayout) findViewById(R.id.pdv_llbackground), prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));

        // The filter bar background must be a GradientDrawable for this cast and colour change to
        // work.
        filterBackground = (GradientDrawable) filterLayout.getBackground();
        filterBackground.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));

        setButtonColors(menuButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));

        try {
            preBodyLayout.setBackgroundColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02))));
        } catch (Exception ignored) {
        }

        try {
            // Tints the search icon with the pref_bc02 colour. If that value does not parse, the
            // resource default lbl_bc02 is used.
            getResources().getDrawable(R.drawable.ic_btn_search)
                    .setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {
            getResources().getDrawable(R.drawable.ic_btn_search)
                    .setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_bc02)), PorterDuff.Mode.SRC_ATOP);
        }

        //TESTO MENU
        if (!prefs.getString("pref_tb06", "").equals("")) {
            // Text set in pref_tb06 replaces the menu icon completely.
            menuButton.setText(prefs.getString("pref_tb06", ""));
        } else {
            //ICONA menu
            try (InputStream in = openFileInput(prefs.getString("pref_menuicon", "ic_menu"))) {
                // A custom icon is read from the app's private file named in pref_menuicon and
                // scaled to the size of the built-in ic_menu. Any failure falls back to the
                // built-in icon, tinted the same way.
                menuIcon = BitmapFactory.decodeStream(in);
                BitmapDrawable d = new BitmapDrawable(getResources(),
                        Bitmap.createScaledBitmap(menuIcon,
                                BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(),
                                BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(),
                                true));

                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);

            } catch (Exception ex) {
                menuIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                //menu di default
                menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), menuIcon), null, null, null);
                BitmapDrawable d = new BitmapDrawable(getResources(), menuIcon);
                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
            }
        }

        //menu laterale
        try {

            // pref_tad03 holds seconds as a decimal string. For example, "0.3" gives 300 ms, while
            // an empty or unparsable value falls back to AppDefaults.Menu.animationTime times
            // 1000.
            slideMenu = findViewById(R.id.pdv_slideMenu);
            try {
                slideMenu.init(this, R.menu.activity_menu, this, (int) (Double.parseDouble(prefs.getString("pref_tad03", "")) * 1000),
                        getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                        getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
            } catch (Exception ex) {
                slideMenu.init(this, R.menu.activity_menu, this, AppDefaults.Menu.animationTime * 1000,
                        getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                        getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
            }

            // The menu logo is read from a private file named in pref_menulogo, with logo_menu as
            // the fallback.
            try (InputStream in = openFileInput(prefs.getString("pref_menulogo", ""))) {
                Bitmap b = BitmapFactory.decodeStream(in);
                logoDrawable = new BitmapDrawable(getResources(), b);
            } catch (Exception ex) {
                logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
            }

            setMenuHeader(slideMenu, getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());

            //apertura del menu laterale
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                            getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }
            });
        } catch (Exception ex) {

            // If any part of the slide menu setup throws, the menu button is hidden, so the user
            // cannot open a half-built menu.
            menuButton.setVisibility(View.INVISIBLE);
        }

        //filtri ricerca pdv
        if (getIntent().getStringExtra("PARAM02") == null || getIntent().getStringExtra("PARAM02").equals("") ||
                getIntent().getStringExtra("PARAM03") == null || getIntent().getStringExtra("PARAM03").equals("")) {

            // With PARAM02 or PARAM03 missing or empty, three fixed tabs are used: codes "00",
            // "01" and "02".
            filterCodes = new String[3];

            //Tutti
            filterButtons[0].setVisibility(View.VISIBLE);
            filterButtons[0].setText(getString(R.string.lbl_pdvtutti));
            filterCodes[0] = "00";

            filterButtons[1].setVisibility(View.VISIBLE);
            filterButtons[1].setText(getString(R.string.lbl_pdvpref));
            filterCodes[1] = "01";

            //vicini a me
            filterButtons[2].setVisibility(View.VISIBLE);
            filterButtons[2].setText(getString(R.string.lbl_pdvvicini));
            filterCodes[2] = "02";

        } else {
            // PARAM03 holds the tab codes and PARAM02 the labels, each separated by pipes;
            // splitting with -1 keeps trailing empty fields, so positions stay aligned. For
            // example, "00|02" with "All|Near" gives two tabs.
            KeyValuePair[] p;

            //creo i pair con codice e descrizione funzione
            p = KeyValuePair.zipPairs(getIntent().getStringExtra("PARAM03").split("\\|", -1), getIntent().getStringExtra("PARAM02").split("\\|", -1));

            //imposto un array di stringhe con il numero di elementi recuperati dai parametri
            filterCodes = new String[p.length];

            try {
                for (int i = 0; i < p.length; i++) {

                    // A pair past the fifth button throws and is skipped, leaving its filterCodes
                    // slot null.
                    try {

                        //visualizzo e recupero il filtro pdv
                        filterButtons[i].setVisibility(View.VISIBLE);
                        filterButtons[i].setText(p[i].getValue());
                        filterCodes[i] = p[i].getKey();

                    } catch (Exception ignored) {

                    }
                }
            } catch (Exception ex) {

            }
        }

        //ripristino l'ultima ricerca
        try {
            // Restores the tab and search text passed back in by the detail screen; by default
            // these are tab 0 and an empty field.
            selectFilter(getIntent().hasExtra("LASTSEARCHEDTAB") ? getIntent().getExtras().getInt("LASTSEARCHEDTAB") : 0);
            searchText.setText(getIntent().hasExtra("LASTSEARCHEDTXT") ? getIntent().getStringExtra("LASTSEARCHEDTXT") : "");
        } catch (Exception ex) {
            selectFilter(0);
            searchText.setText("");
        }

        // The first load starts here, before PARAM06 sets the hint and filterCode and before the
        // login check.
        loadPdvList();

        try {

            // PARAM06 reads as "hint|filterCode". For example, "Cerca|03" sets the hint to "Cerca"
            // and filterCode to "03"; an empty first field keeps the layout hint, and fields after
            // the second are ignored.
            if (!getIntent().getStringExtra("PARAM06").equals("")) {

                String[] param6 = getIntent().getStringExtra("PARAM06").split("\\|", -1);

                for (int i = 0; i < param6.length; i++) {

                    if (i == 0) {

                        if (!param6[i].equals(""))
                            searchText.setHint(param6[i]);
                    } else if (i == 1) {
                        filterCode = param6[i];
                    }

                }
            }

        } catch (Exception ex) {
        }

        searchText.requestFocus();

        //nasconde la tastiera
        hideKeyboard();

        // The password is read from pref_password, falling back to pref_pwd. If the login or the
        // password is empty, the settings screen opens and this activity closes.
        if (prefs.getString("pref_login", "").equals("") || prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals("")) {
            Intent intent = new Intent(this, PreferenceActivity.class);
            startActivity(intent);
            finish();
        } else {

            // checkConnection updates the inherited connected flag; the tab and search buttons get
            // listeners only when it is true.
            checkConnection();

            if (connected) {

                // One listener per configured tab code; position is copied into a final local so
                // each listener keeps its own index.
                for (int i = 0; i < filterCodes.length; i++) {
                    final int position = i;
                    filterButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tab change resets everything tied to the previous result: the
                            // empty label, the rows, the adapter, the scroll row and the block
                            // number. After that it selects the new tab and reloads.
                            emptyLabel.setVisibility(View.GONE);
                            hideKeyboard();

                            pdvItems.clear();

                            listView.setAdapter(null);

                            scrollPosition = 0;

                            try {

                                //riparto dal primo blocco
                                pdvData.setBlockNumber(1);
                            } catch (Exception ignored) {
                            }

                            selectFilter(position);

                            loadPdvList();
                        }
                    });
                }

                searchButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_btn_search), null, null, null);
                // A new search keeps the current tab and resets rows, adapter and block number
                // before reloading.
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emptyLabel.setVisibility(View.GONE);
                        hideKeyboard();
                        listView.setAdapter(null);
                        pdvItems.clear();

                        try {
                            //riparto dal primo blocco
                            pdvData.setBlockNumber(1);
                        } catch (Exception ignored) {
                        }

                        loadPdvList();
                    }
                });

            } else {
                //imposto l'avviso relativo all'offline non riuscito
                AlertDialog alert = new AlertDialog.Builder(PdvActivity.this).create();
                // Offline: the tabs and search stay inert, and the user only gets an alert to
                // dismiss.
                alert.setMessage(getString(R.string.msg_alert_offline_ko));
                alert.setButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alert.show();
            }
        }
    }

    /**
     * Colours the chosen tab with the pref_bc02 colour and light text, and every other tab the
     * other way round. selectedTab changes only when the index falls inside filterCodes, and any
     * colour error leaves the buttons as they were.
     */
    public void selectFilter(int selectedButton) {
        try {

            for (int i = 0; i < filterCodes.length; i++) {
                if (i == selectedButton) {
                    //cambia colore button in base al fatto sia selezionato o meno
                    ((GradientDrawable) filterButtons[i].getBackground()).setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
                    filterButtons[i].setTextColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + "EDEDED"));
                    selectedTab = selectedButton;
                } else {
                    //cambia colore button in base al fatto sia selezionato o meno
                    ((GradientDrawable) filterButtons[i].getBackground()).setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + "EDEDED"));
                    filterButtons[i].setTextColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Reads the last known network position, falling back to GPS, and registers the listener on
     * whichever provider was tried last. It stores the coordinates as strings in s_lat/s_lon, or
     * empty strings when no position was found.
     */
    protected void saveLocation() {

        try {

            Double lat = 0.00, lon = 0.00;

            try {
                String provider = "";

                Location location = null;
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {

                    }

                    public void onProviderDisabled(String provider) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onStatusChanged(String provider, int status,
                                                Bundle extras) {
                    }
                };

                if (locationManager != null) {

                    try {
                        provider = LocationManager.NETWORK_PROVIDER;
                        location = locationManager.getLastKnownLocation(provider);

                        if (location == null) {
                            provider = LocationManager.GPS_PROVIDER;
                            location = locationManager.getLastKnownLocation(provider);
                        }

                        // Zero time and zero distance ask for every update; onPause removes this
                        // registration.
                        locationManager.requestLocationUpdates(provider, 0, 0.0f, locationListener);

                    } catch (SecurityException ignored) {
                    }
                }

                if (location != null) {
                    lat = location.getLatitude();
                    lon = location.getLongitude();
                } else {
                    // This fixed value marks "no position" and is checked below.
                    lat = 9999999.99;
                    lon = 9999999.99;
                }
            } catch (Exception ignored) {
                lat = 9999999.99;
                lon = 9999999.99;
            }

            SharedPreferences.Editor edit = prefs.edit();

            // If either coordinate still holds the marker value, both keys are cleared, and
            // onDataLoaded then shows the location alert for a notice reply.
            if (lat != 9999999.99 && lon != 9999999.99) {
                edit.putString("s_lat", lat.toString());
                edit.putString("s_lon", lon.toString());
            } else {
                edit.putString("s_lat", "");
                edit.putString("s_lon", "");
            }

            // commit writes synchronously, so the stored position is in place before loadPdvList
            // runs right after in the permission callback.
            edit.commit();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button opens or closes the side menu with the same colours as the
        // menu button.
        if (item.getItemId() == android.R.id.home) {
            slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                    getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity only close the keyboard and are reported as consumed.
        hideKeyboard();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the connection flag on each return to the screen; button listeners are not
        // re-wired here.
        checkConnection();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to exitOnDoubleBack and does not close the screen directly.
        exitOnDoubleBack();
    }

    @Override
    public void onPause() {
        super.onPause();

        //disattivo l'aggiornamento della posizione
        try {
            // Stops location updates; if saveLocation never ran, the null manager throws and the
            // exception is ignored.
            locationManager.removeUpdates(locationListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2000 is the one used in loadPdvList. When granted, it stores the position and then
        // reloads; when a rationale is due, it asks again; otherwise it shows the location alert.
        if (requestCode == 2000) {

            if (PermissionHelper.hasLocationPermission(this)) {
                saveLocation();
                loadPdvList();
            } else if (PermissionHelper.shouldShowLocationRationale(this)) {
                PermissionHelper.requestLocationPermission(this, 2000);
            } else {
                PermissionHelper.showLocationErrorAlert(this);
            }
        }

        // Also passes the result to EasyPermissions, which can lead to the rationale callbacks
        // above.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    //endregion
}
