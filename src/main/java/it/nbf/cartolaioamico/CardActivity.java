/*
 * Shows a customer's cards one at a time. The front and back images are fetched with Picasso and
 * rotated by 270 degrees, and a barcode is drawn onto the back. Up to three balance rows are built
 * from a per-card template whose placeholders are filled with values stored in SharedPreferences,
 * under keys ending in the two-digit card index. onCreate styles the screen, loads card 0, takes
 * the template string PARAM04 from the intent, the preferences or a built-in default, and fills
 * the rows. The arrows move currentCard and rerun refreshTitle, loadParams, loadCard and
 * populateCard, while host replies for PUSHREG, PDVLIST and CARDSALDO arrive in handleDocument.
 */
package it.nbf.cartolaioamico;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.nbf.applibrary.CardBalanceResponse;
import it.nbf.applibrary.CardData;
import it.nbf.applibrary.AppDefaults;
import it.nbf.applibrary.AppUtils;
import it.nbf.applibrary.GraphicUtility;
import it.nbf.applibrary.HostResponse;
import it.nbf.applibrary.InstallationId;
import it.nbf.applibrary.KeyValuePair;
import it.nbf.applibrary.PdvData;
import it.nbf.applibrary.PdvItem;
import it.nbf.applibrary.SignupTask;
import it.nbf.slidemenu.SlideMenu;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Relies on members inherited from BaseActivity, such as the connected flag, currentTask,
 * exitOnDoubleBack, renderBalanceImage and the colouring helpers, none of which are declared here.
 */
public class CardActivity extends BaseActivity 
{

	/**
	 * The header and main layouts receive the colours from pref_c01, pref_fc01 and pref_c02 in
	 * onCreate.
	 */
	private LinearLayout headerLayout;
	private LinearLayout mainLayout;
	private TextView titleText;
	
	/**
	 * The previous and next arrows get click handlers only when more than one card is stored.
	 */
	private ImageView nextButton;
	private ImageView prevButton;
	/**
	 * Each image replaces the matching value text when the balances are drawn compactly.
	 */
	private ImageView saldoImage1;
	private ImageView saldoImage2;
	private ImageView saldoImage3;
	
	/**
	 * Last parsed CARDSALDO reply; its error or message text is shown instead of refilling the
	 * rows.
	 */
	private CardBalanceResponse saldoResult;
	private Button addButton;
	private Button menuButton;
	private Button refreshButton;
	
	/**
	 * Holds the arrows and is made visible only when cardCount is above one.
	 */
	private LinearLayout bottomLayout;
	/**
	 * Row slots 1 to 3 show the balance entries at positions 2, 3 and 4 of params.
	 */
	private TextView labelSaldo1;
	private TextView labelSaldo2;
	private TextView labelSaldo3;
	private TextView valueText1;
	private TextView valueText2;
	private TextView valueText3;
	private TextView descrSaldo1;
	private TextView descrSaldo2;
	private TextView descrSaldo3;
	/**
	 * Cycles through the card's barcode formats; it is visible only when the card lists more than
	 * one format.
	 */
	private ImageView codeFormatButton;
	
	/**
	 * Copied by populateCard from the per-card preferences when connected, or from the stored card
	 * data otherwise; saldoPValue holds the stored number divided by 100, so "1250" gives 12.5.
	 */
	private Integer saldoR;
	private String saldoRText;
	private Float saldoPValue;
	private String saldoPText;
	private String serviceType;
	/**
	 * When this is anything other than "S" at the end of onCreate, the flip view is disabled.
	 */
	private String virtualCard;
	private String formatType;
	/**
	 * Scratch values for the row being built in populateCard: the value, the label and the
	 * description.
	 */
	private String valueText;
	private String labelText;
	private String secondValue;
	private String lastDateR;
	private String lastDateP;
	private String cardId;
	private String urlFront;
	private String urlBack;
	/**
	 * Decoded icon reused for the add and refresh buttons.
	 */
	private Bitmap bitmap;
	/**
	 * Per-card titles from the TITOLO extra split on '#', indexed by currentCard; stays null when
	 * the extra is missing.
	 */
	private String[] titles;
	private DisplayMetrics metrics;
	private PdvData pdvResult;
	private PdvItem selectedPdv;
	/**
	 * Index of the shown card, from 0 to cardCount - 1, used as a two-digit suffix for the
	 * preference keys, so card 3 reads keys ending in "03". populateCard declares a local with the
	 * same name, which is why it reads this.currentCard.
	 */
	private Integer currentCard;
	/**
	 * Number of stored cards, read from pref_clientecardnum, or 1 when that value cannot be
	 * parsed.
	 */
	private int cardCount;
	
	private SharedPreferences prefs;
	private BitmapDrawable logoDrawable;
	private SlideMenu slideMenu;
	
	/**
	 * The current card's fragment of PARAM04, split on '|'. An element 0 equal to "S" offers the
	 * refresh button. Each element from index 2 is a '*' separated entry made of a value template,
	 * a label, a description template and a format.
	 */
	private String[] params;
	
	private boolean firstTime = true;
	/**
	 * Recomputed by populateCard. It is true only while every row's value fits under maxChars and
	 * the currency preference equals the default lbl_euro string.
	 */
	private boolean compactValues = false;
	
	/**
	 * Set in onCreate to Italian digits with exactly two decimals.
	 */
	private DecimalFormat decimalFormat;
	
	
	/**
	 * Position in barcodeTypes and barcodeValues of the code drawn on the back; loadCard resets it
	 * to 0 for each card.
	 */
	private int codeIndex;
	/**
	 * Value length limit for compact rows. loadParams lowers it as the number of rows grows, and
	 * the built-in defaults chosen in onCreate set it directly.
	 */
	private Integer maxChars = 10;
	
	/**
	 * Add choices offered by the add button, keyed "01" or "02"; rebuilt in onCreate.
	 */
	private List<KeyValuePair> addOptions = new LinkedList<KeyValuePair>();
	/**
	 * Passed to PdvData when a PDVLIST reply is parsed.
	 */
	private List<PdvItem> pdvList = new LinkedList<PdvItem>();
	
	/**
	 * Parallel lists taken from the card's '*' separated preferences; the entry at index 0 is
	 * drawn when the back image first appears.
	 */
	String[] barcodeTypes;
	String[] barcodeValues;
	
	
	/**
	 * Shows the format toggle only when the card lists more than one barcode type. Each click
	 * advances codeIndex and wraps it with the modulo, so three types go 0, 1, 2, 0. The redraw
	 * starts from srcBitmap, the plain back image, so the new code replaces the previous one
	 * instead of being drawn on top of it. A later call replaces the listener with one bound to
	 * the new image.
	 */
	private void setFormatToggle(final ImageView im, final Bitmap srcBitmap)
	{
		if(barcodeTypes.length>1)
		{
			codeFormatButton.setVisibility(View.VISIBLE);
			codeFormatButton.setClickable(true);
			codeFormatButton.setEnabled(true);
			codeFormatButton.setOnClickListener(new View.OnClickListener ()
	        {
	            public void onClick(View view)
	            {
	            	codeIndex++;
	            	codeIndex = codeIndex % barcodeTypes.length;
	            	overlayBarcode(im, srcBitmap, barcodeTypes[codeIndex], barcodeValues[codeIndex]);
	            }
	        });
		}
		else
		{
			codeFormatButton.setVisibility(View.GONE);
			codeFormatButton.setClickable(false);
			codeFormatButton.setEnabled(false);
		}
	}
	
	/**
	 * Draws a barcode only when both type and value are non-empty. The code is rotated by 270
	 * degrees like the card images and centred on srcBitmap by GraphicUtility; otherwise srcBitmap
	 * is shown unchanged. The last argument to generateBarcode is true when pref_cardmostraid for
	 * the current card equals "S".
	 */
	private void overlayBarcode(final ImageView im, final Bitmap srcBitmap, final String type, final String value)
	{
		Bitmap resultBitmap = srcBitmap;
		Bitmap codeBitmap = null;
		if((type!=null)&&(!type.equals(""))&&(value!=null)&&(!value.equals("")))
		{
			codeBitmap = GraphicUtility.generateBarcode(CardActivity.this, type, value, prefs.getString("pref_cardmostraid" + AppUtils.formatTwoDigits(currentCard), "").equals("S"));
			codeBitmap = GraphicUtility.rotateBitmap(codeBitmap, 270.0F);
		}
		if(codeBitmap!=null)
		{
			resultBitmap = GraphicUtility.centerBitmaps(srcBitmap, codeBitmap);
		}
		im.setImageBitmap(resultBitmap);
	}
	
    /**
     * Reads the card's barcode lists and then starts the image chain. The front is loaded first,
     * and each path through it ends in loadBackImage, so the back and its barcode are drawn after
     * the front has been set. loadBackImage reads the currentCard field rather than index, so
     * callers pass currentCard.
     */
    private void loadCard(final Integer index)
    {
    	codeIndex = 0;
    	try
    	{
    		// The -1 limit keeps trailing empty fields, so "A*" splits into two entries, the
    		// second one empty. An empty first entry falls back to CODE128 for the type and to the
    		// card id preference for the value.
    		barcodeTypes = prefs.getString("pref_cardtipocod" + AppUtils.formatTwoDigits(index), "").split("\\*", -1);
    		barcodeValues = prefs.getString("pref_cardvaloricod" + AppUtils.formatTwoDigits(index), "").split("\\*", -1);
    		if(barcodeTypes[0].equals(""))
    			barcodeTypes[0] = "CODE128";
    		if(barcodeValues[0].equals(""))
    			barcodeValues[0] = prefs.getString("pref_clienteidcard" + AppUtils.formatTwoDigits(index), "");
    	}
    	catch(Exception e)
    	{
    		Log.d("SP_CardActivity", "errore nel parsare pref_cardtipocod e pref_cardvaloricod ");
    		// If reading the lists throws, a single CODE128 entry carrying the cardId field is
    		// used.
    		barcodeTypes = new String[] {"CODE128"};
    		barcodeValues = new String[] {cardId};
    	}
    	
		// Picasso loads into this off-screen view; its bitmap is then rotated before it goes to
		// the real front view.
		final ImageView loader = new ImageView(this);
    	String url = "";
    	try
    	{
    		url = prefs.getString("pref_urlf" + AppUtils.formatTwoDigits(index), "");
        	if(!url.equals(""))
        	{
	        	Picasso.with(this)
	            .load(url)
	            .into(loader, new Callback()
	            {
	              @Override
	              public void onSuccess()
	              {
	        		// If the loaded drawable has no bitmap, the bundled default front is used
	        		// instead.
	        		Bitmap srcBitmap = ((BitmapDrawable) loader.getDrawable()).getBitmap();
	        		if(srcBitmap==null)
	        			srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_fronte);
	        		Bitmap resultBitmap = GraphicUtility.rotateBitmap(srcBitmap, 270.0F);
					ImageView im = (ImageView) findViewById(R.id.cardfronte_imgCardFronte);
					im.setImageBitmap(resultBitmap);
					loadBackImage();
	              }

	              @Override
	              public void onError()
	              {
	                // A failed download also shows the default front and still continues to the
	                // back image.
	                Log.d("SP_CardActivity", "onError");
	                Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_fronte);
	                Bitmap resultBitmap = GraphicUtility.rotateBitmap(srcBitmap, 270.0F);
					ImageView im = (ImageView) findViewById(R.id.cardfronte_imgCardFronte);
					im.setImageBitmap(resultBitmap);
					loadBackImage();
	              }
	            });
        	}
        	else
        	{
        		// An empty URL skips the download and shows the default front.
        		Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_fronte);
                Bitmap resultBitmap = GraphicUtility.rotateBitmap(srcBitmap, 270.0F);
				ImageView im = (ImageView) findViewById(R.id.cardfronte_imgCardFronte);
				im.setImageBitmap(resultBitmap);
				loadBackImage();
        	}
    	}
    	catch(Exception e) 
    	{
    		// An exception while reading the URL or starting the request also ends in the default
    		// front, then the back.
    		Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_fronte);
            Bitmap resultBitmap = GraphicUtility.rotateBitmap(srcBitmap, 270.0F);
			ImageView im = (ImageView) findViewById(R.id.cardfronte_imgCardFronte);
			im.setImageBitmap(resultBitmap);
			Log.d("SP_CardActivity", e.toString());
    		loadBackImage();
    	}
    }
    
    /**
     * Follows the same flow as the front, with the default back picture. After the rotated back is
     * set, barcode entry 0 is overlaid and the format toggle is bound to the plain rotated bitmap,
     * so later clicks can redraw other codes on it.
     */
    private void loadBackImage()
    {
    	String url = "";
    	final ImageView loader = new ImageView(this);
    	try 
    	{
    		url = prefs.getString("pref_urlr" + AppUtils.formatTwoDigits(currentCard), "");
        	if(!url.equals(""))
        	{
        		Picasso.with(this)
	            .load(url)
	            .into(loader, new Callback()
	            {
	              @Override
	              public void onSuccess()
	              {
	        		Bitmap srcBitmap = ((BitmapDrawable) loader.getDrawable()).getBitmap();
	        		if(srcBitmap==null)
	        			srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_retro);
					Bitmap resultBitmap = GraphicUtility.rotateBitmap(srcBitmap, 270.0F);
					
					ImageView im = (ImageView) findViewById(R.id.cardretro_imgCardRetro);
					
					overlayBarcode(im, resultBitmap, barcodeTypes[0], barcodeValues[0]);
					setFormatToggle(im, resultBitmap);
	              }

	              @Override
	              public void onError()
	              {
	                Log.d("SP_CardActivity", "onError");
	                Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_retro);
					Bitmap resultBitmap = GraphicUtility.rotateBitmap(srcBitmap, 270.0F);
					ImageView im = (ImageView) findViewById(R.id.cardretro_imgCardRetro);
					im.setImageBitmap(resultBitmap);
					overlayBarcode(im, resultBitmap, barcodeTypes[0], barcodeValues[0]);
					setFormatToggle(im, resultBitmap);
	              }
	            });
        	}
        	else
        	{
        		Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_retro);
				Bitmap resultBitmap = GraphicUtility.rotateBitmap(srcBitmap, 270.0F);
				ImageView im = (ImageView) findViewById(R.id.cardretro_imgCardRetro);
				im.setImageBitmap(resultBitmap);
				overlayBarcode(im, resultBitmap, barcodeTypes[0], barcodeValues[0]);
				
				setFormatToggle(im, resultBitmap);
        	}
    	}
    	catch (Exception e) 
    	{
    		Log.d("SP_CardActivity", e.toString());
    		Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_retro);
			Bitmap resultBitmap = GraphicUtility.rotateBitmap(srcBitmap, 270.0F);
			ImageView im = (ImageView) findViewById(R.id.cardretro_imgCardRetro);
			im.setImageBitmap(resultBitmap);
			overlayBarcode(im, resultBitmap, barcodeTypes[0], barcodeValues[0]);
			setFormatToggle(im, resultBitmap);
		}
    }
	
	/**
	 * Fills one balance row. In compact mode the value is rendered as an image by
	 * renderBalanceImage, which also receives the connected flag; otherwise it is plain text. For
	 * the CUR format the symbol from pref_servimportovaluta is removed, commas become dots and the
	 * number is formatted again. With symbol S, "S 12,50" becomes "12.50", parses to 12.5 and is
	 * shown as "S 12,50". A value that still fails to parse throws out of this method.
	 */
	public void showBalance(TextView labelSaldo, ImageView saldoImage, TextView valueText, TextView descrSaldo, String currentLabel, String currentValue, String currentDescr, String currentFormat, Boolean compact)
	{
		labelSaldo.setVisibility(View.VISIBLE);
		labelSaldo.setText(currentLabel);
		try
		{
			if(compact)
			{
				saldoImage.setVisibility(View.VISIBLE);
				valueText.setVisibility(View.GONE);
				Bitmap renderedBitmap = renderBalanceImage(currentValue, connected, currentFormat);
				saldoImage.setImageBitmap(renderedBitmap);
			}
			else
			{
				saldoImage.setVisibility(View.GONE);
				valueText.setVisibility(View.VISIBLE);
				if(currentFormat.equals("CUR"))
				{
					Double d = Double.parseDouble(currentValue.replace(prefs.getString("pref_servimportovaluta", getString(R.string.lbl_euro)), "").replace(",", "."));
					currentValue = prefs.getString("pref_servimportovaluta", getString(R.string.lbl_euro)) + " " + decimalFormat.format(d);
				}
				valueText.setText(currentValue);
			}
		}
		catch(Exception e)
		{
			// If image rendering fails, the row falls back to the text form, with the same CUR
			// normalising.
			saldoImage.setVisibility(View.GONE);
			valueText.setVisibility(View.VISIBLE);
			if(currentFormat.equals("CUR"))
			{
				Double d = Double.parseDouble(currentValue.replace(prefs.getString("pref_servimportovaluta", getString(R.string.lbl_euro)), "").replace(",", "."));
				currentValue = prefs.getString("pref_servimportovaluta", getString(R.string.lbl_euro)) + " " + decimalFormat.format(d);
			}
			valueText.setText(currentValue);
		}
		// The description is shown in every mode, even when it is empty.
		descrSaldo.setVisibility(View.VISIBLE);
		descrSaldo.setText(currentDescr);
	}
	
	/**
	 * Receives host replies by code; an unsuccessful call returns without any message. Any
	 * exception while parsing or showing a reply ends in the generic lbl_erroreope dialog.
	 */
	@Override
	public void handleDocument(Boolean success, Document doc, String code, String error) 
	{
		try
		{
			if(!success)
			{
				return;
			}
			if(code.equals("PUSHREG"))
			{
				AlertDialog alert;
				// For PUSHREG an error message takes priority; otherwise a non-empty app
				// description is shown, and nothing happens when both are empty.
				HostResponse result = new HostResponse(doc, this); 
				if(!result.getErrorMessage().equals(""))
				{
					alert = new AlertDialog.Builder(this).create();
					alert.setMessage(result.getErrorMessage());
					alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
			        {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) 
	                    {
	                    	dialog.cancel();
	                    }
			        });
					alert.show();
				}
				else		
				{
					if(!result.getAppDescription().equals(""))
					{
						alert = new AlertDialog.Builder(this).create();
						alert.setMessage(result.getAppDescription());
						alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
				        {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) 
		                    {
		                    	dialog.cancel();
		                    }
				        });
						alert.show();
					}
				}
			}
			else if(code.equals("PDVLIST"))
			{
				AlertDialog alert;
				// Parses the shop list into pdvList. An error or a notice is shown as a dialog.
				// Without either, a shop is saved only when the list holds exactly one item; with
				// zero or several items nothing is stored.
				pdvResult = new PdvData(doc, this, pdvList);
				if(!pdvResult.getErrorMessage().equals(""))
				{
					alert = new AlertDialog.Builder(this).create();
					alert.setMessage(pdvResult.getErrorMessage());
					alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
			        {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) 
	                    {
	                    	dialog.cancel();
	                    }
			        });
					alert.show();
				}
				else		
				{
					if(!pdvResult.getNoticeMessage().equals(""))
					{
						alert = new AlertDialog.Builder(this).create();
						alert.setMessage(pdvResult.getNoticeMessage());
						alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
				        {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) 
		                    {
		                    	dialog.cancel();
		                    }
				        });
						alert.show();
					}
					else
					{
						if(pdvResult.getItems().size()==1)
						{
							selectedPdv = pdvResult.getItems().get(0);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("pref_pdv_idpdv", selectedPdv.getId());
							editor.putString("pref_pdv_ragsoc", selectedPdv.getRagSoc());
							// A non-empty address is saved with a trailing comma, so "abc" becomes
							// "abc,", while an empty one stays empty.
							editor.putString("pref_pdv_indirizzo", selectedPdv.getIndirizzo().equals("") ? selectedPdv.getIndirizzo() : selectedPdv.getIndirizzo() + ",");
							editor.putString("pref_pdv_indirizzopercorso", selectedPdv.getIndirizzoPercorso());
							editor.putString("pref_pdv_cap", selectedPdv.getCap());
							editor.putString("pref_pdv_citta", selectedPdv.getCitta());
							editor.putString("pref_pdv_prov", selectedPdv.getProv());
							editor.putString("pref_pdv_nazione", selectedPdv.getNazione());
							editor.putString("pref_pdv_tel", selectedPdv.getTel());
							editor.putString("pref_pdv_fax", selectedPdv.getFax());
							editor.putString("pref_pdv_email", selectedPdv.getEmail());
							editor.putString("pref_pdv_piva", selectedPdv.getPiva());
							editor.putString("pref_pdv_descragg", selectedPdv.getDescrAgg());
							editor.putString("pref_pdv_lat", selectedPdv.getLat());
							editor.putString("pref_pdv_lon", selectedPdv.getLon());
							editor.putString("pref_pdv_url", selectedPdv.getUrl());
							editor.putString("pref_pdv_facebook", selectedPdv.getFacebook());
							editor.putString("pref_pdv_twitter", selectedPdv.getTwitter());
							editor.putString("pref_pdv_instagram", selectedPdv.getInstagram());
							editor.putString("pref_pdv_youtube", selectedPdv.getYoutube());
							editor.putString("pref_pdv_pinterest", selectedPdv.getPinterest());
							editor.putString("pref_pdv_pref", selectedPdv.getPref());
							editor.putString("pref_pdv_immagine", selectedPdv.getImmagine());
							editor.putString("pref_pdv_immagini", selectedPdv.getImmagini());
							editor.putString("pref_pdv_galleria", selectedPdv.getGalleria());
							editor.putString("pref_pdv_pc01", selectedPdv.getPc01());
							// commit writes synchronously, so the shop fields are stored before
							// the method returns.
							editor.commit();
						}
						
					}
						
				}
			}
			else if(code.equals("CARDSALDO"))
			{
				AlertDialog alert;
				// A balance reply with neither an error nor a message makes populateCard refill
				// the rows from the preferences, using the current card's params.
				saldoResult = new CardBalanceResponse(doc, this); 
				if(!saldoResult.getErrorMessage().equals(""))
				{
					alert = new AlertDialog.Builder(this).create();
					alert.setMessage(saldoResult.getErrorMessage());
					alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
			        {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) 
	                    {
	                    	dialog.cancel();
	                    }
			        });
					alert.show();
				}
				else		
				{
					if(!saldoResult.getMessage().equals(""))
					{
						alert = new AlertDialog.Builder(this).create();
						alert.setMessage(saldoResult.getMessage());
						alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
				        {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) 
		                    {
		                    	dialog.cancel();
		                    }
				        });
						alert.show();
					}
					else
						populateCard(params, currentCard);
				}
			}
		}
		catch(Exception e1)
		{
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getString(R.string.lbl_erroreope));
			alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
	        {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.cancel();
                }
	        });
			alert.show();
		}
	}
	
	/**
	 * Builds the rows for the card at index from the entries in newParams. When connected, the
	 * card's values are read from the preferences, the offline_data file is deleted and an offline
	 * record is rebuilt for every stored card through addCardData. When not connected, the values
	 * come from the stored card data. Each entry from index 2 is read twice: first to decide
	 * compactValues, then to build and show the row, so every row is drawn in the same mode.
	 */
	public void populateCard(String[] newParams, int index)
	{
		// Shadows the currentCard field, which is why the field is read as this.currentCard below.
		CardData currentCard;
		if(connected)
		{
			cardId = prefs.getString("pref_clienteidcard" + AppUtils.formatTwoDigits(index), "");
			serviceType = prefs.getString("pref_servtipo", "");
			urlFront = prefs.getString("pref_urlf" + AppUtils.formatTwoDigits(this.currentCard), "");
			urlBack = prefs.getString("pref_urlr" + AppUtils.formatTwoDigits(this.currentCard), "");
			virtualCard = prefs.getString("pref_clientevirtuale" + AppUtils.formatTwoDigits(this.currentCard), "S");
			saldoPText = prefs.getString("pref_clientesaldop" + AppUtils.formatTwoDigits(index), "0");
			saldoRText = prefs.getString("pref_clientesaldor" + AppUtils.formatTwoDigits(index), "0");
			lastDateR = prefs.getString("pref_clientedatalastr" + AppUtils.formatTwoDigits(index), "");
			lastDateP = prefs.getString("pref_clientedatalastp" + AppUtils.formatTwoDigits(index), "");
	    	// A non-numeric stored balance throws NumberFormatException out of this method.
	    	saldoPValue = Float.parseFloat(saldoPText) / 100;
	    	saldoR = Integer.parseInt(saldoRText);
	    	try
	    	{
	    		// Removed so the loop below can write fresh offline records; a failure to delete
	    		// is ignored.
	    		deleteFile("offline_data");
	    	}
	    	catch(Exception e) {}
	    	try
	    	{
	        	// The keys use a two-digit suffix, so card 0 reads keys ending in "00". The bound
	        	// is parsed again on each pass.
	        	for(Integer i = 0; i < Integer.parseInt(prefs.getString("pref_clientecardnum", "0")); i++)
	        	{
	        		CardData offlineCard = new CardData(
	        				prefs.getString("pref_clienteidcard" + String.format("%02d", i), ""),
	                		Float.parseFloat(prefs.getString("pref_clientesaldop" + String.format("%02d", i), "0")) / 100,
	                		Integer.parseInt(prefs.getString("pref_clientesaldor" + String.format("%02d", i), "0")),
	                		prefs.getString("pref_clientedatalastr" + String.format("%02d", i), ""),
	                		prefs.getString("pref_clientedatalastp" + String.format("%02d", i), ""),
	                		prefs.getString("pref_servtipo" + String.format("%02d", i), ""),
	                		prefs.getString("pref_cardretro" + String.format("%02d", i), ""),
	                		prefs.getString("pref_urlf" + String.format("%02d", i), ""),
	                		prefs.getString("pref_urlr" + String.format("%02d", i), ""));
	        		addCardData(offlineCard);
	        	}	
	    	}
	    	catch(Exception e) 
	    	{
	    		// If any record fails to parse, only the current card is saved, through
	    		// setCardData, using the values already read above.
	    		currentCard = new CardData(cardId, saldoPValue, saldoR, lastDateR, lastDateP, serviceType, prefs.getString("pref_cardretro" + AppUtils.formatTwoDigits(this.currentCard), ""), urlFront, urlBack);
	    		setCardData(currentCard);
	    	}
	    	
		}
	    else
	    {
	    	// When connected is false, the refresh button is hidden while stored card data is shown.
	    	refreshButton.setVisibility(View.INVISIBLE);
	    	refreshButton.setClickable(false);
	    	refreshButton.setEnabled(false);
	    	
	    	// The stored record supplies every displayed field, and virtualCard takes its
	    	// card-back value.
	    	currentCard = loadCardData();
	    	saldoPValue = currentCard.getSaldoP();
			saldoR = currentCard.getSaldoR();
			cardId = currentCard.getIdCard();
			lastDateR = currentCard.getDataLastR();
			lastDateP = currentCard.getDataLastP();
			serviceType = currentCard.getServTipo();
			urlFront = currentCard.getUrlFront();
			virtualCard = currentCard.getCardRetro();
			urlBack = currentCard.getUrlBack();
			setCardData(currentCard);
	    }
		
		String value;
		metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
        // balances are drawn as images only while every value is short enough
        compactValues = true;
		// First pass: it substitutes [SALDOR] or [SALDOP] with the raw stored string, or leaves
		// the value empty when that string is empty. An entry with an empty template keeps the
		// previous entry's valueText.
		for(Integer i = 2; i < newParams.length; i++)
		{
			String[] parts = newParams[i].split("\\*", -1);
			if(!parts[0].equals(""))
			{
				if(parts[0].contains("[SALDOR]"))
					if(!prefs.getString("pref_clientesaldor" + AppUtils.formatTwoDigits(this.currentCard), "").equals(""))
						value = parts[0].replace("[SALDOR]", prefs.getString("pref_clientesaldor" + AppUtils.formatTwoDigits(this.currentCard), ""));
					else
						value = "";
				else if(parts[0].contains("[SALDOP]"))
					if(!prefs.getString("pref_clientesaldop" + AppUtils.formatTwoDigits(this.currentCard), "").equals(""))
						value = parts[0].replace("[SALDOP]", prefs.getString("pref_clientesaldop" + AppUtils.formatTwoDigits(this.currentCard), ""));
					else
						value = "";
				else
					value = parts[0];
				
				valueText = value;
			}
			
			// Once compactValues turns false it stays false for the rest of the pass. DEC adds 3
			// to the length, so with maxChars 8 a raw "1250" counts as 7 and keeps compact mode,
			// while "123456" counts as 9 and ends it. Each entry needs at least four '*' fields,
			// or the index throws out of this method.
			if(compactValues)
			{
				int n = 0;
				if(parts[3].equals("CUR"))
					n = valueText.length();
				else
				{
					if(parts[3].equals("DEC"))
						n = valueText.length()+3;
					else
						n = valueText.length();
				}
				compactValues = (n < maxChars) && (prefs.getString("pref_servimportovaluta", getString(R.string.lbl_euro)).equals(getString(R.string.lbl_euro)));
			}
		}
		// Second pass: the label is field 1. The description template in field 2 takes [DATALASTR]
		// or [DATALASTP] from the stored dates, and becomes empty when the stored date is empty.
		for(Integer i = 2; i < newParams.length; i++)
		{
			String[] parts = newParams[i].split("\\*", -1);
			labelText = parts[1];
			if(parts[2].equals(""))
				value = parts[2];
			else
			{
				if(parts[2].contains("[DATALASTR]"))
					if(!prefs.getString("pref_clientedatalastr" + AppUtils.formatTwoDigits(this.currentCard), "").equals(""))
						value = parts[2].replace("[DATALASTR]", prefs.getString("pref_clientedatalastr" + AppUtils.formatTwoDigits(this.currentCard), ""));
					else
						value = "";
				else if(parts[2].contains("[DATALASTP]"))
					if(!prefs.getString("pref_clientedatalastp" + AppUtils.formatTwoDigits(this.currentCard), "").equals(""))
						value = parts[2].replace("[DATALASTP]", prefs.getString("pref_clientedatalastp" + AppUtils.formatTwoDigits(this.currentCard), ""));
					else
						value = "";
				else
					value = parts[2];
			}	
			
			secondValue = value;
			try
			{
				formatType = parts[3].equals("") ? "" : parts[3];
			}
			catch(Exception e)
			{
				formatType = "";
			}
			
			// The value template replaces only the first placeholder kind found, [SALDOR] before
			// [SALDOP]. DEC divides the stored number by 100 and keeps two decimals, so "1250"
			// gives "12,50". CUR also prefixes the currency symbol, giving "S 12,50" for symbol S,
			// and any other format keeps the raw string. A stored value that cannot be parsed is
			// inserted raw.
			if(parts[0].equals(""))
				value = parts[0];
			else
			{
				if(parts[0].contains("[SALDOR]"))
				{
					try
					{
						Double d = Double.parseDouble(prefs.getString("pref_clientesaldor" + AppUtils.formatTwoDigits(this.currentCard), "0"));
						String string = prefs.getString("pref_clientesaldor" + AppUtils.formatTwoDigits(this.currentCard), "0");
						if(formatType.equals("DEC"))
						{
							d /= 100;
							string = decimalFormat.format(d);
						}
						else if(formatType.equals("CUR"))
						{
							d /= 100;
							string = prefs.getString("pref_servimportovaluta", getString(R.string.lbl_euro)) + " " + decimalFormat.format(d);
						}
						value = parts[0].replace("[SALDOR]", string);
					}
					catch(Exception e)
					{
						value = parts[0].replace("[SALDOR]", prefs.getString("pref_clientesaldor" + AppUtils.formatTwoDigits(this.currentCard), "0"));
					}
				}
				else if(parts[0].contains("[SALDOP]"))
				{
					try
					{
						Double d = Double.parseDouble(prefs.getString("pref_clientesaldop" + AppUtils.formatTwoDigits(this.currentCard), "0"));
						String string = prefs.getString("pref_clientesaldop" + AppUtils.formatTwoDigits(this.currentCard), "0");
						if(formatType.equals("DEC"))
						{
							d /= 100;
							string = decimalFormat.format(d);
						}
						else if(formatType.equals("CUR"))
						{
							d /= 100;
							string = prefs.getString("pref_servimportovaluta", getString(R.string.lbl_euro)) + " " + decimalFormat.format(d);
						}
						value = parts[0].replace("[SALDOP]", string);
					}
					catch(Exception e)
					{
						value = parts[0].replace("[SALDOP]", prefs.getString("pref_clientesaldop" + AppUtils.formatTwoDigits(this.currentCard), "0"));
					}
					
				}
				else 
					value = parts[0];
			}	
				
			valueText = value;
			// Entries at positions 2, 3 and 4 go to slots 1, 2 and 3, and later entries are
			// ignored. Errors from showBalance are swallowed, so the remaining rows are still
			// drawn.
			try
			{
				if(i==2)
				{
					showBalance(labelSaldo1, saldoImage1, valueText1, descrSaldo1, labelText, valueText, secondValue, formatType, compactValues);
				}
				else if(i==3)
				{
					showBalance(labelSaldo2, saldoImage2, valueText2, descrSaldo2, labelText, valueText, secondValue, formatType, compactValues);
				}
				else if(i==4)
				{
					showBalance(labelSaldo3, saldoImage3, valueText3, descrSaldo3, labelText, valueText, secondValue, formatType, compactValues);
				}
			}
			catch(Exception e)
			{

			}
		}
	}
	
	/**
	 * Prefers the card's fragment of the TITOLO extra. An empty fragment, a null titles array or a
	 * missing fragment falls back to pref_cardtitle for the card, defaulting to lbl_card, followed
	 * by a space and the card id. With one fragment and currentCard 1, the index throws and the
	 * fallback is used.
	 */
	public void refreshTitle()
	{
		try
    	{
    		if(!titles[currentCard].equals(""))
    			titleText.setText(titles[currentCard]);
    		else
    			titleText.setText(prefs.getString("pref_cardtitle" + AppUtils.formatTwoDigits(currentCard), getString(R.string.lbl_card)) + " " + prefs.getString("pref_clienteidcard" + AppUtils.formatTwoDigits(currentCard), ""));    		
    	}
    	catch(Exception e)
    	{
    		titleText.setText(prefs.getString("pref_cardtitle" + AppUtils.formatTwoDigits(currentCard), getString(R.string.lbl_card)) + " " + prefs.getString("pref_clienteidcard" + AppUtils.formatTwoDigits(currentCard), ""));
    	}	
	}
	
	/**
	 * Picks this card's fragment of PARAM04, where '#' separates cards and '|' separates the
	 * fields of one card. A missing extra makes getStringExtra return null, so the first test
	 * throws and the catch reads the saved PARAM04 instead. If that string has no fragment for
	 * currentCard either, params keeps its previous value.
	 */
	public void loadParams()
	{
		try
    	{
			if(!getIntent().getStringExtra("PARAM04").equals("")&&(getIntent().getStringExtra("PARAM04")!=null))
        	{
				String[] fragments = getIntent().getStringExtra("PARAM04").split("\\#", -1);
				String[] parts = fragments[currentCard].split("\\|", -1);
				params = parts;
        	}
			else
	        {
				if(!prefs.getString("PARAM04", "").equals("")&&(prefs.getString("PARAM04", "")!=null))
				{
					String[] fragments = prefs.getString("PARAM04", "").split("\\#", -1);
					String[] parts = fragments[currentCard].split("\\|", -1);
					params = parts;
				}
	        }	
    	}
    	catch(Exception e)
    	{
    		try
    		{
    			String[] fragments = prefs.getString("PARAM04", "").split("\\#", -1);
				String[] parts = fragments[currentCard].split("\\|", -1);
				params = parts;
    		}
    		catch(Exception e1)
    		{
    			
    		}
    	}
		
		try
		{
			// Fewer rows leave more room: up to three fields gives 10, four fields (two rows) give
			// 8 and five fields (three rows) give 4. More than five fields leave maxChars
			// unchanged, and a null params throws and sets 8.
			if (params.length <= 3)
				maxChars = 10;
			else if (params.length == 4)
				maxChars = 8;
			else if (params.length == 5)
				maxChars = 4;
		}
		catch(Exception e)
		{
			maxChars = 8;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
	    // Back presses go to exitOnDoubleBack instead of the default handling.
	    exitOnDoubleBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_layout);
		
		// With the Italian locale the separator is a comma, and the pattern forces two decimals,
		// so 3.5 becomes "3,50".
		decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ITALY);
		decimalFormat.applyPattern("0.00");
		
		metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Writes queued on this editor, such as the chosen PARAM04, are saved by the commit near
		// the end of onCreate.
		SharedPreferences.Editor editor = prefs.edit();
		
		addButton = (Button) findViewById(R.id.carddetail_btnAggiungi);
		menuButton = (Button) findViewById(R.id.carddetail_menuButton);
		refreshButton = (Button) findViewById(R.id.carddetail_btnRefresh);
		
		prevButton = (ImageView) findViewById(R.id.carddetail_btnIndietro);
		nextButton = (ImageView) findViewById(R.id.carddetail_btnAvanti);
		saldoImage1 = (ImageView) findViewById(R.id.carddetail_imgSaldo1);
		saldoImage2 = (ImageView) findViewById(R.id.carddetail_imgSaldo2);
		saldoImage3 = (ImageView) findViewById(R.id.carddetail_imgSaldo3);
		bottomLayout = (LinearLayout) findViewById(R.id.carddetail_bottomLayout);
		
		headerLayout = (LinearLayout) findViewById(R.id.carddetail_Header);
		mainLayout = (LinearLayout) findViewById(R.id.carddetail_Layout);
		
		labelSaldo1 = (TextView) findViewById(R.id.carddetail_lblSaldo1);
		labelSaldo2 = (TextView) findViewById(R.id.carddetail_lblSaldo2);
		labelSaldo3 = (TextView) findViewById(R.id.carddetail_lblSaldo3);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		titleText = (TextView) findViewById(R.id.carddetail_txtTitle);
		
		valueText1 = (TextView) findViewById(R.id.carddetail_txtSaldo1);
		valueText2 = (TextView) findViewById(R.id.carddetail_txtSaldo2);
		valueText3 = (TextView) findViewById(R.id.carddetail_txtSaldo3);
		descrSaldo1 = (TextView) findViewById(R.id.carddetail_lblDescrSaldo1);
		descrSaldo2 = (TextView) findViewById(R.id.carddetail_lblDescrSaldo2);
		descrSaldo3 = (TextView) findViewById(R.id.carddetail_lblDescrSaldo3);
		
		codeFormatButton = (ImageView) findViewById(R.id.cardretro_btnCodeFormat);
		// Hidden until setFormatToggle decides, once the back image has been drawn.
		codeFormatButton.setVisibility(View.INVISIBLE);
		
		
    	try
    	{
    		// A non-numeric count falls back to 1; "0" keeps 0, which hides the arrows.
    		cardCount = Integer.parseInt(prefs.getString("pref_clientecardnum", "0"));
    	}
    	catch(Exception e)
    	{
    		cardCount = 1;
    	}
    	currentCard = 0;
    	// Starts the asynchronous image loading for the first card while the rest of the screen is
    	// set up.
    	loadCard(currentCard);
    	
    	// A stored registration error is shown once; pressing OK clears it from the preferences.
    	if(!prefs.getString("pref_pushregerrdescr", "").equals("")&&(prefs.getString("pref_pushregerrdescr", "")!=null))
        {
    		AlertDialog alert;
    		alert = new AlertDialog.Builder(this).create();
			alert.setMessage(prefs.getString("pref_pushregerrdescr", ""));
			alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
	        {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	SharedPreferences.Editor editor = prefs.edit();
        			editor.putString("pref_pushregerrdescr", "");
        			editor.commit();
                	dialog.cancel();
                }
	        });
			alert.show();
        }
    	
		
		try
		{
			// Split without a limit, so trailing empty titles are dropped. A missing extra throws
			// and leaves titles null for refreshTitle's fallback.
			titles = getIntent().getStringExtra("TITOLO").split("\\#");
		}
		catch(Exception e)
		{
		}
    	
    	refreshTitle();
		
    	setLayoutAndTextColors(headerLayout, titleText, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
		setLayoutColor(mainLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
		// Every balance text uses pref_fc02, prefixed by lbl_prefcolor.
		labelSaldo1.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
		labelSaldo2.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
		labelSaldo3.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
		valueText1.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
		valueText2.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
		valueText3.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
		descrSaldo1.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
		descrSaldo2.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
		descrSaldo3.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))));
		
		setButtonColors(menuButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
		setButtonColors(refreshButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb09", getResources().getString(R.string.lbl_cb09)));
		
		setButtonColors(addButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
		
    	applyStyles();	
		
    	// The toggle icon is tinted with pref_bc02, and the background, when it is a
    	// GradientDrawable, gets a 1 pixel stroke of the same colour. A failure skips the
    	// remaining styling.
    	try
    	{
	    	Drawable d = getResources().getDrawable(R.drawable.ic_refreshcode);
			d = tintDrawable(d, prefs.getString("pref_bc02", getString(R.string.lbl_bc02)));
			codeFormatButton.setImageDrawable(d);
			GradientDrawable shape = (GradientDrawable) codeFormatButton.getBackground();
			shape.setStroke(1, Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
    	}
    	catch(Exception e)
    	{
    		
    	}
		
		if(cardCount>1)
	    {
    		// An unparsable pref_bc02 falls back to the default lbl_bc02 colour for the arrow
    		// icons.
    		try
    		{
    			getResources().getDrawable(R.drawable.ic_avanti).setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), android.graphics.PorterDuff.Mode.SRC_ATOP);
    		}
    		catch(Exception e)
    		{
    			getResources().getDrawable(R.drawable.ic_avanti).setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_bc02)), android.graphics.PorterDuff.Mode.SRC_ATOP);
    		}
    		try
    		{
    			getResources().getDrawable(R.drawable.ic_back).setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), android.graphics.PorterDuff.Mode.SRC_ATOP);
    		}
    		catch(Exception e)
    		{
    			getResources().getDrawable(R.drawable.ic_back).setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_bc02)), android.graphics.PorterDuff.Mode.SRC_ATOP);
    		}
	    }
		// Applied after the colours above, on the same menu button.
		AppHelper.applyMenuButtonStyle(this, menuButton);
		
		// Adding a card is offered only when pref_clientecardadd is "S" and connected is true.
		if(prefs.getString("pref_clientecardadd", "").equals("S")&&this.connected)
		{
			try
			{
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_nuovo);
				addButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(
						getResources(), bitmap), null, null, null);
				Drawable drawable = new BitmapDrawable(getResources(), bitmap);

				drawable = tintDrawable(drawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06)));

				addButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}
			catch(Exception e)
			{
				
			}
			try
			{
				// Each dialog row is centred at 18sp, with colours from pref_c11 and pref_fc11; a
				// colour that cannot be parsed is skipped.
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.customdialog_layout)
				{
					public View getView(int position, View convertView, ViewGroup parent)
					{
						View v = super.getView(position, convertView, parent);
						TextView text1 = (TextView) v.findViewById(R.id.customDialog_txtDescr);
						text1.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
						text1.setTextSize(18.0F);
						try
						{
							text1.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)
									+ prefs.getString("pref_c11",
											getString(R.string.lbl_c11))));
						}
						catch (Exception e)
						{
	
						}
						try
						{
							text1.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)
									+ prefs.getString("pref_fc11",
											getString(R.string.lbl_fc11))));
						}
						catch (Exception e)
						{
	
						}
	
						return v;
					}
				};
				// "01" is added when pref_clientecardvirtadd is "S" and "02" when
				// pref_clientecardphysadd is "S". Each is labelled by its custom message, or by a
				// default string when that message is empty.
				addOptions.clear();
				if(prefs.getString("pref_clientecardvirtadd", "").equals("S"))
					addOptions.add(new KeyValuePair("01", !prefs.getString("pref_clientecardvirtaddmessaggio01", "").equals("")?prefs.getString("pref_clientecardvirtaddmessaggio01", "") : getString(R.string.lbl_richiedicardvirtuale)));
				if(prefs.getString("pref_clientecardphysadd", "").equals("S"))
					addOptions.add(new KeyValuePair("02", !prefs.getString("pref_clientecardphysaddmessaggio01", "").equals("")?prefs.getString("pref_clientecardphysaddmessaggio01", "") : getString(R.string.lbl_aggiungicardfisica)));
				addButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							try
							{			
								// The adapter is refilled on each click from addOptions, so the
								// dialog positions match the list used by the click handler.
								adapter.clear();
								for(Integer i = 0; i < addOptions.size(); i++)
									adapter.add(addOptions.get(i).getValue());
								
								// With no options, clicking does nothing.
								if(addOptions.size()>0)
								{
									final AlertDialog.Builder builder1 = new AlertDialog.Builder(CardActivity.this);
									builder1.setAdapter(adapter, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											
											// The chosen key travels as TIPOCARDADD, with TITOLO
											// and PARAM04 forwarded; this screen is finished
											// before the add screen is started.
											Intent intent = new Intent(CardActivity.this, CardAddActivity.class);
											
											String value = addOptions.get(which).getKey();
											if(value.equals("01"))
												intent.putExtra("TIPOCARDADD", "01");
											else if(value.equals("02"))
												intent.putExtra("TIPOCARDADD", "02");
											
									        intent.putExtra("TITOLO", getIntent().getStringExtra("TITOLO"));
									        intent.putExtra("PARAM04", getIntent().getStringExtra("PARAM04"));
									        finish();
									        startActivity(intent);
										}
									});
									
									builder1.setNegativeButton(Html.fromHtml("<b>" + getString(R.string.btn_annulla) + "</b>"), new DialogInterface.OnClickListener() {
										   public void onClick(DialogInterface dialog, int id) 
										   {
											   dialog.dismiss();
										   }
									   });
									final AlertDialog selectAddAlert = builder1.create();
									selectAddAlert.show();
								}
							}
							catch(Exception e)
							{
							}
						}
					});
			}
			catch (Exception e)
			{
	
			}
		}
		else
		{
			// INVISIBLE keeps the button's space in the layout.
			addButton.setVisibility(View.INVISIBLE);
		}
	
		
		
		try
    	{
    		slideMenu = (SlideMenu) findViewById(R.id.carddetail_slideMenu);
    		try
        	{
    			// pref_tad03 is multiplied by 1000, so "0.3" becomes 300. An unparsable value uses
    			// AppDefaults.Menu.animationTime instead.
    			slideMenu.init(this, R.menu.activity_menu, this, (int) (Double.parseDouble(prefs.getString("pref_tad03", "")) * 1000), 
    				getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
    				getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
        	}
        	catch(Exception e)
        	{
        	    slideMenu.init(this, R.menu.activity_menu, this, AppDefaults.Menu.animationTime * 1000,
    				getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
    				getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
        	}
		    
			
			// The logo is read from an app-private file named by pref_menulogo; an empty name or a
			// missing file falls back to the bundled logo_menu.
			try (InputStream in = openFileInput(prefs.getString("pref_menulogo", "")))
			{
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				logoDrawable = new BitmapDrawable(getResources(), bitmap);
			}
			catch(Exception e)
			{
				logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
			}
			// The menu header takes the pref_c03 colour and the logo bitmap.
			setMenuHeader(slideMenu, getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());
			
			menuButton.setOnClickListener(new View.OnClickListener ()
	        {
	            public void onClick(View view)
	            {
	            	slideMenu.toggle(
					getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
					getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	            }
	        });
    	}
    	catch(Exception e)
    	{
    		// Without a usable slide menu, the menu button is hidden.
    		menuButton.setVisibility(View.INVISIBLE);
    	}
		
		

		try
    	{
    		// A non-empty PARAM04 extra is parsed for the current card, decides whether refresh is
    		// offered and is saved for later launches.
    		if(!getIntent().getStringExtra("PARAM04").equals("")&&(getIntent().getStringExtra("PARAM04")!=null))
        	{
    			
				loadParams();
				
	    		if(params[0].equals("S"))
				{
					// A first field of "S" offers the refresh button with the list_item_arrow
					// drawable.
					refreshButton.setVisibility(View.VISIBLE);
			        Drawable drawable = getResources().getDrawable(R.drawable.list_item_arrow);
			        refreshButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			        refreshButton.setClickable(true);
			        refreshButton.setEnabled(true);
				}
				else
				{
					refreshButton.setVisibility(View.INVISIBLE);
					refreshButton.setClickable(false);
					refreshButton.setEnabled(false);
				}
				
				try
				{
					// A later launch without the extra reaches the catch branch below, which reads
					// this saved value.
					editor.putString("PARAM04", getIntent().getStringExtra("PARAM04"));
				}
				catch(Exception e)
				{
					editor.putString("PARAM04", "");
				}
        	}
    		else
    		{
    			// For an empty extra, the saved PARAM04 is cleared first. A built-in template
    			// chosen by pref_servtipo is then used as this card's fields, with its own
    			// maxChars, and queued for the final commit. loadParams is not called, so the
    			// template is not split on '#'.
    			editor = prefs.edit();
    			editor.putString("PARAM04", "");
				editor.commit();
    			if(prefs.getString("pref_servtipo", "").equals("T"))
    			{
    				params = getString(R.string.lbl_default_paramcard_t).split("\\|", -1);
    				editor.putString("PARAM04", getString(R.string.lbl_default_paramcard_t));
    				maxChars = 8;
    			}
    			else if(prefs.getString("pref_servtipo", "").equals("E"))
    			{
    				params = getString(R.string.lbl_default_paramcard_e).split("\\|", -1);
    				editor.putString("PARAM04", getString(R.string.lbl_default_paramcard_e));
    				maxChars = 8;
    			}
    			else if(prefs.getString("pref_servtipo", "").equals("B") || prefs.getString("pref_servtipo", "").equals("P"))
    			{
    				params = getString(R.string.lbl_default_paramcard_p).split("\\|", -1);
    				editor.putString("PARAM04", getString(R.string.lbl_default_paramcard_p));
    				maxChars = 10;
    			}
    			else if(prefs.getString("pref_servtipo", "").equals("R"))
    			{
    				params = getString(R.string.lbl_default_paramcard_r).split("\\|", -1);
    				editor.putString("PARAM04", getString(R.string.lbl_default_paramcard_r));
    				maxChars = 10;
    			}
    			else
    			{
    				params = "N|0".split("\\|", -1);
    				editor.putString("PARAM04", "N|0");
    				maxChars = 10;
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// Refresh is always offered here. A saved PARAM04 gives the current card's fragment,
    		// chosen by loadParams.
    		refreshButton.setVisibility(View.VISIBLE);
	        refreshButton.setClickable(true);
	        refreshButton.setEnabled(true);
    		// When no PARAM04 is saved, the same built-in templates are chosen as in the branch
    		// above.
    		if(!prefs.getString("PARAM04", "").equals("")&&(prefs.getString("PARAM04", "")!=null))
        	{
    			loadParams();
        	}
    		else
    		{
    			if(prefs.getString("pref_servtipo", "").equals("T"))
    			{
    				params = getString(R.string.lbl_default_paramcard_t).split("\\|", -1);
    				editor.putString("PARAM04", getString(R.string.lbl_default_paramcard_t));
    				maxChars = 8;
    			}
    			else if(prefs.getString("pref_servtipo", "").equals("E"))
    			{
    				params = getString(R.string.lbl_default_paramcard_e).split("\\|", -1);
    				editor.putString("PARAM04", getString(R.string.lbl_default_paramcard_e));
    				maxChars = 8;
    			}
    			else if(prefs.getString("pref_servtipo", "").equals("B") || prefs.getString("pref_servtipo", "").equals("P"))
    			{
    				params = getString(R.string.lbl_default_paramcard_p).split("\\|", -1);
    				editor.putString("PARAM04", getString(R.string.lbl_default_paramcard_p));
    				maxChars = 10;
    			}
    			else if(prefs.getString("pref_servtipo", "").equals("R"))
    			{
    				params = getString(R.string.lbl_default_paramcard_r).split("\\|", -1);
    				editor.putString("PARAM04", getString(R.string.lbl_default_paramcard_r));
    				maxChars = 10;
    			}
    			else
    			{
    				params = "N|0".split("\\|", -1);
    				editor.putString("PARAM04", "N|0");
    				maxChars = 10;
    			}
    		}
    	}

		// A text label in pref_tb09 replaces the icon. Otherwise an icon from the app-private file
		// named by pref_refreshicon is scaled to the size of the bundled ic_refresh and tinted
		// with pref_cb09, falling back to ic_refresh itself.
		if(!prefs.getString("pref_tb09", "").equals(""))
		{
			refreshButton.setText(prefs.getString("pref_tb09", ""));
		}
		else
		{
			try (InputStream in = openFileInput(prefs.getString("pref_refreshicon", "ic_refresh")))
			{
				bitmap = BitmapFactory.decodeStream(in);
				refreshButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
				Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_refresh).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_refresh).getHeight(), true));
				drawable = tintDrawable(drawable, prefs.getString("pref_cb09", getString(R.string.lbl_cb09)));
				refreshButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}
			catch(Exception e)
			{
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_refresh);
				refreshButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
				Drawable drawable = new BitmapDrawable(getResources(), bitmap);
				drawable = tintDrawable(drawable, prefs.getString("pref_cb09", getString(R.string.lbl_cb09)));
				refreshButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}
		}
		refreshButton.setOnClickListener(new View.OnClickListener ()
        {
            public void onClick(View view)
            {
            	// The balance reply arrives in handleDocument under CARDSALDO.
            	currentTask = new SignupTask(CardActivity.this, "CARDSALDO").execute();
            }
        });
        
		if(cardCount>1)
	    {
	    	bottomLayout.setVisibility(View.VISIBLE);
	    	// Moving back from card 0 sets currentCard to cardCount before the decrement, so with
	    	// three cards 0 goes to 2; next wraps with the modulo, from 2 to 0.
	    	prevButton.setOnClickListener(new View.OnClickListener ()
	        {
	            public void onClick(View view)
	            {
	            	if(currentCard-1<0)
	            		currentCard = cardCount;
	            	currentCard--;
	            	// loadParams must run before populateCard, which reads params for the new
	            	// card, and loadCard resets the barcode position.
	            	refreshTitle();
	            	loadParams();
	            	loadCard(currentCard);
	            	if(!firstTime)
	            		firstTime = !firstTime;
	            	populateCard(params, currentCard);
	            }
	        });
	    	
	    	nextButton.setOnClickListener(new View.OnClickListener ()
	        {
	            public void onClick(View view)
	            {
	            	currentCard = (currentCard + 1) % cardCount;
	            	refreshTitle();
	            	loadParams();
	            	loadCard(currentCard);
	            	if(!firstTime)
	            		firstTime = !firstTime;
	            	populateCard(params, currentCard);
	            }
	        });
	    }
		else
		{
			// With one card or none, the arrows' layout takes no space.
			bottomLayout.setVisibility(View.GONE);
		}
		
		try
    	{
			// Errors from the first fill are swallowed so the screen still opens.
			populateCard(params, currentCard);
    	}
    	catch(Exception e)
    	{

    	}
		
		editor.commit();
		// virtualCard is set by populateCard.
		if(!virtualCard.equals("S"))
			findViewById(R.id.carddetail_easyFlipView).setEnabled(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Home toggles the slide menu; with a single case, no break is needed before the call to
		// super.
		case android.R.id.home:
			slideMenu.toggle(
					getString(R.string.lbl_prefcolor)
							+ prefs.getString("pref_cc03",
									getResources().getString(R.string.lbl_cc03)),
					getString(R.string.lbl_prefcolor)
							+ prefs.getString("pref_cbc03",
									getResources().getString(R.string.lbl_cbc03)));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// On the first connection after a login the device is registered for push messages and
		// the client's favourite shop is read.
		if(connected && AppHelper.isFirstConnection(this))
		{
			// Cleared before the calls so later resumes do not repeat them; handleDocument has
			// branches for both codes.
			AppHelper.setFirstConnection(this, false);
			HostCallHelper.executeHostCall(this, "PUSHREG", new String[] {InstallationId.getInstallationId(this)}, false, "SP_CardActivity");
			HostCallHelper.executeHostCall(this, "PDVLIST", new String[] {"", "", "", "S"}, false, "SP_CardActivity");
		}
	}
	

}
