/*
 * Copies every row that CallLogHelper.getCallLogs returns into CallLogPojo objects, closes the
 * cursor and helper, and shows the list through CallLogAdapter. Tapping a row finishes with
 * RESULT_OK and that row's number.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.adapter.CallLogAdapter;
import com.selsafen.ui2.pojo.CallLogPojo;

import java.util.ArrayList;

/** The call log, newest first; a tapped row returns its number in the "result" extra. */
public class ListCallLogs extends ListActivity {

    /**
     * The adapter gets this same list, so a list position indexes it directly in onListItemClick.
     */
    private final ArrayList<CallLogPojo> callLogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallLogHelper helper = new CallLogHelper(this);
        Cursor cursor = helper.getCallLogs();
        while (cursor.moveToNext()) {
            CallLogPojo pojo = new CallLogPojo();
            // Columns are looked up by name and every value is read as a string; the number comes
            // from the contact_id column.
            pojo.setContactNo(cursor.getString(cursor.getColumnIndex("contact_id")));
            pojo.setContactName(cursor.getString(cursor.getColumnIndex("name")));
            pojo.setNoOfTimes(cursor.getString(cursor.getColumnIndex("no_of_times")));
            pojo.setTime(cursor.getString(cursor.getColumnIndex("time")));
            pojo.setDate(cursor.getString(cursor.getColumnIndex("date")));
            pojo.setTotalTime(cursor.getString(cursor.getColumnIndex("total_time")));
            pojo.setContactType(cursor.getString(cursor.getColumnIndex("contact_type")));
            callLogs.add(pojo);
        }
        // All rows are copied before the cursor and helper are closed, so the adapter needs
        // neither.
        cursor.close();
        helper.close();
        setListAdapter(new CallLogAdapter(this, callLogs));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("result", callLogs.get(position).getContactNo()));
        finish();
    }
}
