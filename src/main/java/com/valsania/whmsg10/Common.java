/*
 * Gathers Android helpers for the app: finding the device's own phone number, reading the phone
 * contacts into contactItem objects and mapping a number back to a contact name, cropping a bitmap
 * to a circle, and downloading an image off the main thread into an ImageView. A Common instance
 * holds a Context, which the number and contact methods need for system services and the content
 * resolver. getNameFromNumber rereads the whole contact list through getAllContacts on each call.
 * DownloadImageTask calls roundBitmap when its round flag is set.
 */
package com.valsania.whmsg10;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

public class Common{
    public static final String LOG_PREFIX = "WHMSG";
    /**
     * The system property whmsg.server, when set, replaces the default URL; it is read once per
     * instance, at construction.
     */
    public String server = System.getProperty("whmsg.server", "http://chat-host.example:8081/whMsg/");
    public String userAgent = "whMsg/1.9 "+"Android "+ android.os.Build.VERSION.RELEASE;
    Context context;

    Common(Context context){
        this.context = context;
    }

    @SuppressLint("NewApi")
    String myNumber(){
        String number = null;
        try{
            // Attempt to get the user's number by getLine1Number() method
            TelephonyManager phonemgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            number = phonemgr.getLine1Number();
        }catch (Exception exc){
            Log.d(Common.LOG_PREFIX,"Impossibile ottenere il numero di telefono!");
        }

        if(number == null || number.compareTo("")==0){
            // Number not found, trying again from profile data
            final String[] main_data = {
                    ContactsContract.Data.DATA1,//number
                    ContactsContract.Data.IS_PRIMARY,
                    ContactsContract.Data.DATA3,
                    ContactsContract.Data.DATA2,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                    ContactsContract.Contacts.Data.MIMETYPE
            };

            // whereClause determines the WHERE condition statement text to apply to the set of rows to
            // return, optionally containing parameter placeholders
            final String whereClause = ContactsContract.Data.MIMETYPE + "=?";

            // Optional sorting.
            final String order = ContactsContract.Contacts.Data.IS_PRIMARY + " DESC";

            Cursor cursor;

            // Run query for profile data of user
            Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                    ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            // Queries the user's profile data rows whose MIME type is a phone number, with primary
            // rows sorted first.
            cursor = context.getContentResolver()
                    .query(uri, main_data, whereClause,
                           new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                           order);

            if (cursor != null) {
                // Index 4 of main_data is Phone.NUMBER, counting from 0.
                final int dataColumn = 4;
                // The break means only the first row, the primary one when present, is read; with
                // no rows, number keeps its null or empty value.
                while (cursor.moveToNext()) {
                    number = cursor.getString(dataColumn);
                    break;
                }
                cursor.close();
            }
        }

        // May be null or empty when neither source yields a number.
        return number;
    }

    public ArrayList<contactItem> getAllContacts(){
        try {
            ArrayList<contactItem> list = new ArrayList<contactItem>();
            ContentResolver contResv = context.getContentResolver();

            // A null projection returns all columns; a contact with several numbers gives one item
            // per number.
            Cursor c_contatti = contResv.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);

            String tmpNome, tmpNumero;
            while(c_contatti.moveToNext()){
                tmpNumero = c_contatti.getString(c_contatti.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                tmpNome = c_contatti.getString(c_contatti.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                contactItem item = new contactItem();
                item.name = tmpNome;
                // Strips formatting, so "(055) 123-45" becomes "05512345"; a leading plus sign is
                // kept.
                item.number = tmpNumero.replace(" ","").replace("-","").replace("(","").replace(")","");

                list.add(item);
            }
            c_contatti.close();

            return list;
        }catch (Exception e){
            Toast.makeText(context,"Impossibile ottenere i contatti!\n\n"+e.getMessage(), Toast.LENGTH_LONG).show();
            Log.d(Common.LOG_PREFIX,"Impossibile ottenere i contatti!\n"+e.getMessage());
            return null;
        }
    }

    public String getNameFromNumber(String number){
        // If contatti is null, size() throws inside the try below and the error string is
        // returned.
        ArrayList<contactItem> contatti = getAllContacts();

        try {
            for (int i = 0; i < contatti.size(); i++) {
                contactItem tmp = contatti.get(i);
                String tmpNumero=tmp.number;
                // Removes the contact's number from the given one and counts a match when under 3
                // characters remain: "39055123" against "055123" leaves "39", so it matches. The
                // first match in list order wins.
                if(number.replace(tmpNumero,"").length()<3) {
                    number = tmp.name;
                    break;
                }
            }
        }catch(Exception e){
            Toast.makeText(context,"Impossibile ottenere nome contatto!\n\n"+e.getMessage(), Toast.LENGTH_LONG).show();
            Log.d(Common.LOG_PREFIX,"Impossibile ottenere nome contatto!\n"+e.getMessage());
            number = "[ERROR RETRIEVING NAME]";
        }

        // Returns the contact name on a match, otherwise the number as given.
        return number;
    }

    public static Bitmap roundBitmap(Bitmap input){
        // creates a round bitmap and returns it
        Bitmap myBitmap;

        // The output is a square whose side is the smaller input dimension.
        if(input.getWidth() > input.getHeight()){
            myBitmap = Bitmap.createBitmap(input.getHeight(), input.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            myBitmap = Bitmap.createBitmap(input.getWidth(), input.getWidth(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(myBitmap);

        final Paint p = new Paint();
        p.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        p.setColor(0xff424242);

        // Source and destination rects are the same, so the input is drawn unscaled at the origin
        // and the part outside the square is cut off: a 200x100 input keeps its left 100x100
        // pixels.
        final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        float r;

        if(input.getWidth() > input.getHeight()){
            // Integer division, so an odd side such as 101 gives a radius of 50.
            r = input.getHeight()/2;
        } else {
            r = input.getWidth()/2;
        }

        canvas.drawCircle(r, r, r, p);

        // SRC_IN keeps input pixels only where the circle was drawn, so the gray paint only serves
        // as an alpha mask.
        p.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, p);

        return myBitmap;
    }

    // classe per utilizzare una AsyncTask
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        /**
         * Stays false with the one-argument constructor.
         */
        boolean round = false;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }
        public DownloadImageTask(ImageView bmImage, boolean round) {
            this.bmImage = bmImage;
            this.round = round;
        }

        /**
         * Runs on a background thread and reads only urls[0]; any failure is logged and yields
         * null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap picture = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                picture = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e(Common.LOG_PREFIX, "Error getting profile picture\n" + e.getMessage());
            }
            return picture;
        }

        /**
         * Runs on the UI thread, so rounding happens here; a null result is passed to
         * setImageBitmap as is.
         */
        protected void onPostExecute(Bitmap result) {
            if (round && result != null)
                result = Common.roundBitmap(result);
            bmImage.setImageBitmap(result);
        }
    }

}
