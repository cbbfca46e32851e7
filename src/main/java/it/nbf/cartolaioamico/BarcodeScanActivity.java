/*
 * Screen that returns one value to the activity that started it for a result, under one of three
 * extra keys. Scan opens the camera app with request code 1. onActivityResult then decodes the
 * thumbnail bitmap from the "data" extra with ZXing, limited to the formats listed in
 * SCAN_FORMATS, and finishes with SCAN_RESULT; a failure shows an error text and keeps the screen
 * open. The manual entry field and its confirm button appear only when DIGITA is "S", and the
 * register button only when IDSERVIZIO is present.
 */
package it.nbf.cartolaioamico;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/*
 * BarcodeScanActivity
 *
 * Takes a picture through the camera app and reads the code in it (SCAN_RESULT), or lets the
 * user type the code (INPUTVALUE) or register with the given service (IDSERVIZIOREG).
 */
public class BarcodeScanActivity extends BaseActivity {

	private TextView errorView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcodescan_layout);
		errorView = (TextView) findViewById(R.id.barcodescan_txtErrors);
		((TextView) findViewById(R.id.barcodescan_txtInfo)).setText(getIntent().getStringExtra("INFOTESTATA"));
		Button scanButton = (Button) findViewById(R.id.barcodescan_btnScan);
		Button confirmButton = (Button) findViewById(R.id.barcodescan_btnConferma);
		Button registerButton = (Button) findViewById(R.id.barcodescan_btnRegistra);
		final EditText codeField = (EditText) findViewById(R.id.barcodescan_txtCode);
		for (Button button : new Button[]{scanButton, confirmButton, registerButton}) {
			// All three buttons take the BC02 extra as background colour and white text.
			setButtonColors(button, getIntent().getStringExtra("BC02"), "FFFFFF");
		}

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
			}
		});

		if ("S".equals(getIntent().getStringExtra("DIGITA"))) {
			codeField.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Blank or whitespace-only input is ignored; otherwise the trimmed text is
					// returned.
					if (!codeField.getText().toString().trim().equals("")) {
						finishWith("INPUTVALUE", codeField.getText().toString().trim());
					}
				}
			});
		}

		if (getIntent().hasExtra("IDSERVIZIO")) {
			registerButton.setVisibility(View.VISIBLE);
			registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWith("IDSERVIZIOREG", getIntent().getStringExtra("IDSERVIZIO"));
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture does nothing and shows no error.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			try {
				// Any failure lands in the catch and is shown as an invalid code: no extras, no
				// bitmap, a missing SCAN_FORMATS extra or no code found.
				finishWith("SCAN_RESULT", decode((Bitmap) data.getExtras().get("data")));
			} catch (Exception ex) {
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(getString(R.string.lbl_codicenonvalido));
			}
		}
	}

	// Reads the picture, accepting only the formats of SCAN_FORMATS
	private String decode(Bitmap bitmap) throws Exception {
		// Holds one ARGB int per pixel, row by row, with the row stride equal to the width.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		List<BarcodeFormat> formats = new ArrayList<>();
		for (String format : getIntent().getStringExtra("SCAN_FORMATS").split(",")) {
			// Each entry is trimmed, upper-cased and stripped of underscores, so "qr_code" and
			// "QRCODE" both match, and "code_128" becomes "CODE128". Unknown names are dropped
			// without notice.
			switch (format.trim().toUpperCase().replace("_", "")) {
				case "QRCODE":
					formats.add(BarcodeFormat.QR_CODE);
					break;
				case "CODE128":
				case "CODE128CODE":
					formats.add(BarcodeFormat.CODE_128);
					break;
				case "CODE39":
				case "CODE39CODE":
					formats.add(BarcodeFormat.CODE_39);
					break;
				case "EAN13":
				case "EAN13CODE":
					formats.add(BarcodeFormat.EAN_13);
					break;
			}
		}
		// TRY_HARDER makes ZXing spend more time looking, which helps with the small thumbnail
		// image.
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		// MultiFormatReader throws when it finds no code, and the exception reaches the catch in
		// onActivityResult.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), hints).getText();
	}

	/**
	 * The result intent carries a single key, so the caller tells which path was taken by the key
	 * that is present.
	 */
	private void finishWith(String key, String value) {
		Intent result = new Intent();
		result.putExtra(key, value);
		setResult(RESULT_OK, result);
		finish();
	}
}
