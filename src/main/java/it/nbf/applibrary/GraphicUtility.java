/*
 * Bitmap helpers. overlayBitmaps and centerBitmaps composite two images onto a fresh canvas,
 * rotateBitmap and resizeBitmap transform one image with a Matrix, and downloadBitmap fetches and
 * decodes an image over HTTP on the calling thread. generateBarcode chains these steps: it sizes
 * the code from the screen width of the given activity, encodes the value with ZXing, copies the
 * matrix into a bitmap, can add the value as a caption below it through overlayBitmaps, and pads
 * 1D codes through centerBitmaps. No helper keeps state between calls.
 */
package it.nbf.applibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static bitmap helpers. Every helper returns a new bitmap, except resizeBitmap when it fails or
 * when the source is immutable and already has the requested size.
 */
public class GraphicUtility {
    /**
     * Draws bmp1 first and bmp2 over it; anything outside width x height is clipped, and pixels
     * neither image covers stay transparent.
     */
    public static Bitmap overlayBitmaps(int width,int height,Bitmap bmp1, float btmp1X, float btmp1Y,Bitmap bmp2, float btmp2X, float btmp2Y) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bmp1, btmp1X, btmp1Y, null);
        canvas.drawBitmap(bmp2, btmp2X, btmp2Y, null);
        return result;
    }

    /**
     * Returns null for a null source. The output takes the bounding box of the rotated image, so
     * 100x50 turned by 90 degrees gives 50x100; filtering smooths the result.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle){
        if(source==null){
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.preRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * On success the source is recycled and must not be used afterwards, unless it is returned
     * itself because it already has the requested size. On any exception the original bitmap is
     * returned unrecycled.
     */
    public static Bitmap resizeBitmap(Bitmap bmp,int newWidth,int newHeight){
        Bitmap resizedBitmap;
        try{
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(((float) newWidth) / width, ((float) newHeight) /height);

            // recreate the new Bitmap and set it back
            resizedBitmap=Bitmap.createBitmap(bmp, 0, 0,
                    width, height, matrix, false);
            // createBitmap can hand back the source itself when nothing changes, and recycling it
            // then would also destroy the result.
            if (resizedBitmap != bmp)
                bmp.recycle();
        }catch(Exception ex){
            Log.e("getResizedBitmap:",ex.getMessage());
            // A zero or negative target size makes createBitmap throw, so the caller gets its own
            // bitmap back.
            resizedBitmap=bmp;
        }
        return resizedBitmap;
    }

    public static Bitmap centerBitmaps(Bitmap bmp1,Bitmap bmp2){
        // The canvas takes the larger height and the larger width; 100x40 with 60x80 gives 100x80,
        // with bmp1 at (0,20) and bmp2 at (20,0) on top.
        int h = bmp1.getHeight()>bmp2.getHeight()?
                bmp1.getHeight():bmp2.getHeight();
        int w = bmp1.getWidth()>bmp2.getWidth()?
                bmp1.getWidth():bmp2.getWidth();

        // Integer division rounds down, so an odd difference leaves the extra pixel below or to
        // the right.
        int top1 = (h-bmp1.getHeight())/2;
        int top2 = (h-bmp2.getHeight())/2;
        return overlayBitmaps(w,h,bmp1,(w-bmp1.getWidth())/2,top1,bmp2,(w-bmp2.getWidth())/2,top2);
    }

    /**
     * Size follows the screen width. At 1080 px, the 1D formats are at least 629x231 and QRCODE at
     * least 421x421; a value that needs more room gets a larger code.
     * Unknown formats use CODE128. Any exception, including a value the format rejects, returns
     * null.
     */
    public static Bitmap generateBarcode(AppActivity activity,String barcodeformat,String barcodevalue,boolean addtext){
        Bitmap bitmap=null;
        try {
            final int WIDTH;
            final int HEIGHT ;
            Bitmap bmptext;
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // All three 1D formats and the default share one wide size; only QRCODE gets a square.
            switch (barcodeformat){
                case "EAN13":
                    WIDTH = (int)(displaymetrics.widthPixels * 0.583);
                    HEIGHT = (int) (displaymetrics.widthPixels *0.214);
                    break;
                case "CODE128":
                    WIDTH = (int)(displaymetrics.widthPixels * 0.583);
                    HEIGHT = (int) (displaymetrics.widthPixels *0.214);
                    break;
                case "CODE39":
                    WIDTH = (int)(displaymetrics.widthPixels * 0.583);
                    HEIGHT = (int)(displaymetrics.widthPixels * 0.214);
                    break;
                case "QRCODE":
                    WIDTH = (int)(displaymetrics.widthPixels * 0.39);
                    HEIGHT = (int) (displaymetrics.widthPixels * 0.39);
                    break;
                default:
                    WIDTH = (int)(displaymetrics.widthPixels * 0.583);
                    HEIGHT = (int) (displaymetrics.widthPixels * 0.214);
                    break;
            }

            com.google.zxing.Writer writer;
            com.google.zxing.BarcodeFormat format;
            switch (barcodeformat){
                case "EAN13":
                    writer = new com.google.zxing.oned.EAN13Writer();
                    format = com.google.zxing.BarcodeFormat.EAN_13;
                    break;
                case "CODE128":
                    writer = new com.google.zxing.oned.Code128Writer();
                    format = com.google.zxing.BarcodeFormat.CODE_128;
                    break;
                case "CODE39":
                    writer = new com.google.zxing.oned.Code39Writer();
                    format = com.google.zxing.BarcodeFormat.CODE_39;
                    break;
                case "QRCODE":
                    writer = new com.google.zxing.qrcode.QRCodeWriter();
                    format = com.google.zxing.BarcodeFormat.QR_CODE;
                    break;
                default:
                    writer = new com.google.zxing.oned.Code128Writer();
                    format = com.google.zxing.BarcodeFormat.CODE_128;
                    break;
            }

            // encode throws for a value the format cannot hold, for example non-digits for EAN13,
            // and the outer catch then returns null.
            com.google.zxing.common.BitMatrix bm = writer.encode(
                    barcodevalue,
                    format,
                    WIDTH,
                    HEIGHT);

            bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            // Copies the whole matrix one pixel at a time. It is larger than the requested size
            // when the value needs more room.
            for (int i = 0; i < bm.getWidth(); i++) {
                for (int j = 0; j < bm.getHeight(); j++) {
                    bitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }

            if(addtext) {
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                // The caption is 15 dp, converted to pixels with the display density.
                int textSizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F, activity.getResources().getDisplayMetrics());
                paint.setTextSize(textSizeInPx);
                paint.setFakeBoldText(true);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                // A failure while adding the caption is swallowed here, so the barcode comes back
                // without a caption instead of as null.
                try {
                    Rect bounds = new Rect();
                    paint.getTextBounds(barcodevalue, 0, barcodevalue.length(), bounds);
                    int hs = bounds.height();
                    int ws = bounds.width();

                    int tmp =60;
                    // The caption canvas is as wide as the barcode or the text width plus 60 px,
                    // whichever is larger; a 629 px barcode with 200 px text stays 629 wide and
                    // the text starts at (629-200)/2 = 214.
                    int dw = bitmap.getWidth()>ws+tmp?bitmap.getWidth():ws+tmp;
                    // Adds room below the code for the text height plus 15 px.
                    bmptext = Bitmap.createBitmap(dw,bitmap.getHeight()+hs+15, Bitmap.Config.ARGB_8888);
                    bmptext.eraseColor(Color.WHITE);
                    // The white canvas goes down first so the barcode, centered horizontally at
                    // the top, is drawn over an opaque background.
                    bmptext = overlayBitmaps(bmptext.getWidth(),bmptext.getHeight(),bmptext,0,0,bitmap,(bmptext.getWidth()-bitmap.getWidth())/2,0);

                    // drawText places the baseline at yPos, so for 1D codes the text sits on the
                    // bottom edge and any descenders are clipped; QR captions are lifted 30 px.
                    int yPos = barcodeformat.equals("QRCODE")?bmptext.getHeight()-30:bmptext.getHeight();

                    Canvas canvas = new Canvas(bmptext);

                    int xPos = (canvas.getWidth() - ws) / 2;

                    canvas.drawText(barcodevalue, xPos, yPos, paint);
                    bitmap=bmptext;
                }catch (Exception ex){

                }
            }

            // 1D codes get 60 px of white added in height; centerBitmaps splits it as 30 px above
            // and 30 px below the code.
            switch (barcodeformat){
                case "QRCODE":
                    break;
                default:
                    Bitmap bmpBlank = Bitmap.createBitmap(bitmap.getWidth(),(bitmap.getHeight()+60), Bitmap.Config.ARGB_8888);
                    bmpBlank.eraseColor(Color.WHITE);
                    bitmap = centerBitmaps(bmpBlank, bitmap);
            }

        } catch (Exception ex) {
            return null;
        }

        return bitmap;
    }

    public static Bitmap downloadBitmap(String url) {
        try {
            Bitmap bitmap=null;
            HttpURLConnection connection = null;

            // Lifts every StrictMode thread restriction on the calling thread so that the network
            // call below is not refused on the main thread; the relaxed policy stays in force
            // after this method returns.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            URL u=new URL(url);

            connection = (HttpURLConnection) u.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null when the body is not a decodable image, and that null
                // is returned.
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                // Runs whether decoding succeeds or throws, so the connection is always released.
                connection.disconnect();
            }

            return bitmap;
        } catch (IOException e) {
            Log.e("SP_GraphicUtility",e.getMessage());
            return null;
        }
    }

}
