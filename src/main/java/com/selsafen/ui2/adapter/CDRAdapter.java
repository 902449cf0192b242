/*
 * Builds one list row per call record, showing its name, number, duration and a contact photo.
 * getView reads the CDRListPojo at the row position from the list passed to the constructor and
 * turns its duration in seconds into a right-aligned, smaller, dark-gray HH:MM:SS string. It then
 * calls openDisplayPhoto, which looks the number up in the contacts phone-lookup table and returns
 * the bundled unknown drawable when no photo can be loaded.
 */
package com.selsafen.ui2.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ringcallvoip.R;
import com.selsafen.ui2.pojo.CDRListPojo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class CDRAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Holds the same list object that was handed to the superclass, and getView reads items from
     * it by position. It must therefore contain CDRListPojo instances, even though the constructor
     * accepts a raw ArrayList.
     */
    ArrayList<CDRListPojo> cdrList;

    public CDRAdapter(Context context, ArrayList cdr_List) {
        super(context, R.layout.activity_cdrlist, cdr_List);
        this.context = context;
        this.cdrList = cdr_List;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convertView is ignored, so every call inflates and fills a new row view.
        View rowView = inflater.inflate(R.layout.activity_cdrlist,
                parent, false);

        TextView name = (TextView) rowView.findViewById(R.id.name);
        TextView number = (TextView) rowView.findViewById(R.id.number);
        ImageView logo = (ImageView) rowView.findViewById(R.id.contact_logo);
        rowView.findViewById(R.id.call_amt);
        TextView call_Duration = (TextView) rowView.findViewById(R.id.call_sec);
        CDRListPojo cdr = cdrList.get(position);
        number.setText(cdr.getNumber());
        name.setText(cdr.getName());


        // The duration must be a decimal integer string of seconds, and parseInt throws
        // NumberFormatException on null, empty or non-numeric text. Example: 3725 gives sec 5,
        // mints 62, mins 2 and hours 1, which prints as 01:02:05.
        int secs = Integer.parseInt(cdr.getDuration());
        int sec = secs % 60;
        int mints = secs / 60;
        int mins = mints % 60;
        // Hours are not wrapped at 24, so 100000 seconds gives hours 27 and prints as 27:46:40.
        int hours = mints / 60;

        // %02d pads single digits to two places. Values of 100 or more print every digit, so the
        // string grows wider.
        String minutes =String.format("%02d",mins);
        String second =String.format("%02d",sec);
        String hour =String.format("%02d",hours);

        SpannableString s = new SpannableString(hour+":"+minutes+":"+second);
        // All three spans cover the whole text: opposite alignment (right-aligned in a
        // left-to-right layout), 70% of the normal size, and dark gray.
        s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.7f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Change the color
        s.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            call_Duration.setText(s);


        SpannableString s1 = new SpannableString(cdr.getAmount());
        s1.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s1.setSpan(new RelativeSizeSpan(0.7f), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Change the color
        s1.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);



             // The contact lookup and image decode run inside getView for every row that is drawn.
             logo.setImageBitmap(openDisplayPhoto(cdr.getNumber()));




        return rowView;
    }
    /**
     * Returns the contact photo for the number. It falls back to the unknown drawable when the
     * cursor is null or empty, when the photo URI is null or empty, or when loading the image
     * throws. The query sits outside the try, so an exception thrown by it propagates to getView.
     */
    public Bitmap openDisplayPhoto(String number) {

        ContentResolver contentResolver = getContext().getApplicationContext().getContentResolver();

        String[] projection = new String[] {ContactsContract.PhoneLookup.PHOTO_URI};
        // Uri.encode escapes the number so that characters such as + or # stay inside one path
        // segment of the lookup URI.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor =  contentResolver.query(contactUri, projection, null, null,null);

        // Only the first matching contact is used. The cursor is closed on both the match and
        // no-match branches.
        if (cursor != null && cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI);
            String contactUtiString = cursor.getString(idx);
            cursor.close();

            if (contactUtiString != null && !contactUtiString.equals("") ) {

                Uri contactUri1 = Uri.parse(contactUtiString);

                try {

                    // Any exception while opening or decoding the image is swallowed, and control
                    // falls through to the default drawable below.
                    Bitmap img = MediaStore.Images.Media.getBitmap(contentResolver, contactUri1);

                    return img;

                } catch (FileNotFoundException e) {

                } catch (IOException e) {

                }

                catch (Exception e) {

                }

            }

        } else if (cursor != null) {
            cursor.close();
        }
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.unknown);
        return bitmap;
    }
}
