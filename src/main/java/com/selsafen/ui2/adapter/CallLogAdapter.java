/*
 * Renders call-log rows showing the contact name with a repeat count, the number, and the call
 * time and date as right-aligned, reduced-size, dark-gray text, plus an avatar. getView reads the
 * CallLogPojo at the row position from the list it shares with the superclass. It then calls
 * openDisplayPhoto, which tries the contact photo through phone lookup, then a letter tile built
 * from the contact name, and finally the launcher icon.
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
import android.text.TextUtils;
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
import com.selsafen.ui2.LetterTileProvider;
import com.selsafen.ui2.pojo.CallLogPojo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class CallLogAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * This is the same list given to the superclass, and it must hold CallLogPojo items because
     * getView reads it by position.
     */
    ArrayList<CallLogPojo> callLogList;

    public CallLogAdapter(Context context, ArrayList callLogs) {
        super(context, R.layout.activity_callloglist, callLogs);
        this.context = context;
        this.callLogList = callLogs;
    }
    /**
     * Splits the text on ':' and labels the parts. For example, "01:02:03" becomes "01hh02mm03 ss
     * " and "02:03" becomes "02 mm 03 ss". With more than three parts only the first three are
     * used. Text with no colon yields one part, so times[1] throws ArrayIndexOutOfBoundsException.
     */
    private String parseTotalTime(String time)
    {
        String times[]=time.split(":");
        if(times.length>2)
        {
            time=times[0]+"hh"+times[1]+"mm"+times[2]+" ss ";
        }else
        {
            time=times[0]+" mm "+times[1]+" ss";
        }
        return time;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.activity_callloglist,
                parent, false);

        TextView name = (TextView) rowView.findViewById(R.id.name);
        TextView number = (TextView) rowView.findViewById(R.id.number);
        TextView callTime =(TextView)rowView.findViewById(R.id.call_Time);
        ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
        TextView callDate =(TextView)rowView.findViewById(R.id.call_date);
        CallLogPojo callLog = callLogList.get(position);
        // Any count other than exactly "1" is appended in parentheses, so name "Office" with count
        // "3" shows "Office(3)". A null count throws NullPointerException.
        if(!callLog.getNoOfTimes().equals("1")){
            name.setText(callLog.getContactName()+"("+callLog.getNoOfTimes()+")");
        }else{
            name.setText(callLog.getContactName());
        }

        // Each SpannableString below gets the same three whole-text spans: opposite alignment, 70%
        // size and dark gray.
        SpannableString s = new SpannableString(callLog.getTime());
        s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.7f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Change the color
        s.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString callTotalTime = new SpannableString(callLog.getTotalTime());
        callTotalTime.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, callTotalTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        callTotalTime.setSpan(new RelativeSizeSpan(0.7f), 0, callTotalTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Change the color
        callTotalTime.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, callTotalTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // TextUtils.concat with a single argument just yields that number as a CharSequence.
        number.setText( TextUtils.concat(callLog.getContactNo()));

        callTime.setText(s);

        SpannableString d = new SpannableString(callLog.getDate());
        d.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, d.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        d.setSpan(new RelativeSizeSpan(0.7f), 0, d.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Change the color
        d.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, d.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        callDate.setText(d);
            // Both the number and the name are passed so the fallback avatar can use the name when
            // the contact has no photo.
            logo.setImageBitmap(openDisplayPhoto(callLog.getContactNo(),callLog.getContactName()));


        return rowView;
    }
    /**
     * Avatars are tried in order: the contact photo found by phone lookup, then a letter tile when
     * contactName is non-empty, then the launcher icon. A null contactName throws at the
     * equalsIgnoreCase check. The lookup query is outside the try, so its exceptions propagate to
     * the caller.
     */
    public Bitmap openDisplayPhoto(String number,String contactName) {

        ContentResolver contentResolver = getContext().getApplicationContext().getContentResolver();

        String[] projection = new String[] {ContactsContract.PhoneLookup.PHOTO_URI};
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor =  contentResolver.query(contactUri, projection, null, null,null);

        if (cursor != null && cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI);
            String contactUtiString = cursor.getString(idx);
            cursor.close();

            // An empty or null photo URI skips decoding and goes straight to the letter-tile
            // fallback.
            if (contactUtiString != null && !contactUtiString.equals("") ) {

                Uri contactUri1 = Uri.parse(contactUtiString);

                try {

                    // Any failure while decoding the photo is swallowed and falls through to the
                    // letter tile.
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
        if(!contactName.equalsIgnoreCase("")) {
            LetterTileProvider tile=new LetterTileProvider(context);
            // The second argument is a string such as "0.0" to "9.0", because Math.floor returns a
            // double. It therefore changes on each call. The tile is letter_tile_size pixels in
            // both width and height.
            Bitmap letterBitmap = tile.getLetterTile(contactName,""+Math.floor(Math.random()*10), context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size), context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size));
          return letterBitmap;
        }
        // This point is reached only when no photo was loaded and contactName is empty.
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);
        return bitmap;
    }
}
