/*
 * Lists every contact event of type "other" from the device contacts as a debug-style text row
 * showing the raw date string, the parsed Date, its month-day form and whether the contact's group
 * filter would hide it. onCreate hands loadContactDates to the permission helper as its callback,
 * and loadContactDates returns early unless READ_CONTACTS is held. Rows go into the inherited
 * items list, and the adapter is told to refresh after the cursor is closed.
 */
package com.prilelia.android.controller;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.prilelia.android.model.ContactsFilter;
import com.prilelia.android.model.lists.ContactTextItem;
import com.prilelia.android.model.lists.ListEntryAdapter;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import app.permission.PermissionHelper;

import org.apache.commons.lang3.StringUtils;

public class OtherContactDatesActivity extends DbAccessListEmailMenuCompatActivity {

	@Override
	protected void onItemClicked(ListView l, View v, int position, long id) {
		// The position doubles as the request code below, so a result can be matched back to the
		// row that started it.
		DetailItem item = (DetailItem) getListView().getItemAtPosition(position);
		item.onClick(OtherContactDatesActivity.this, position);
		Intent intent = item.getIntent(OtherContactDatesActivity.this);
		if (intent != null) {
			startActivityForResult(intent, position);
		}
	}
	
	@Override
	protected void loadContactDates() {
		// Only the permission is checked here; nothing is requested, so without it the list is
		// left as it was.
		if (!PermissionHelper.INSTANCE.hasPermissions(this, "android.permission.READ_CONTACTS")) {
			// Check permissions.
			return;
		}
		
			// Cleared first so that repeated callbacks replace the rows instead of appending
			// duplicates.
			items.clear();
			List<ContactTextItem> birthdays = new ArrayList<>();
			Uri uri = ContactsContract.Data.CONTENT_URI;
			String[] projection = new String[] { 
			     ContactsContract.CommonDataKinds.Event.DISPLAY_NAME, 
			     ContactsContract.CommonDataKinds.Event.CONTACT_ID, 
			     ContactsContract.CommonDataKinds.Event.START_DATE, 
			}; 
			// Selects data rows whose mime type is the contact event type and whose event type is
			// TYPE_OTHER; the projection order fixes the column indexes 0 to 2 read below.
			Cursor cur = getContentResolver().query(uri, 
			      projection,
			      ContactsContract.Data.MIMETYPE + "= ? AND " + 
			      ContactsContract.CommonDataKinds.Event.TYPE + "=" + 
			      ContactsContract.CommonDataKinds.Event.TYPE_OTHER, 
			      new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}, 
			      null); 
			
			// All three formats use the calendar data's time zone, so a date-only string parses to
			// midnight in that zone rather than in the device default.
			String dbPattern = "yyyy-MM-dd";
			SimpleDateFormat format = new SimpleDateFormat(dbPattern);
			format.setTimeZone(BackgroundSync.getCalendarData(this).getTimeZone());
			
			DateFormat df2 = new SimpleDateFormat("yyyyMMdd");
			df2.setTimeZone(BackgroundSync.getCalendarData(this).getTimeZone());
			DateFormat dfmmdd = new SimpleDateFormat("MMdd");
			dfmmdd.setTimeZone(BackgroundSync.getCalendarData(this).getTimeZone());

			
			// When contactsFilter is null, no row is marked as filtered.
			Set<Integer> groupFilter = Preferences.getIntegerSet("displaycontactsfiltergroups", "");
			Set<Integer> contactsFilter = ContactsFilter.getInstance().getContactIdsInGroups(getContentResolver(), groupFilter);
			

			while (cur.moveToNext()) { 
				try {
				     String name = cur.getString(0);
				     String contactId = cur.getString(1);
				     String birthdayStr = cur.getString(2); 

				     if (birthdayStr != null) 
				     {

				    	 // Example: "1604-05-12" becomes "--05-12" here, then "1900-05-12" in the
				    	 // next step.
				    	 if (birthdayStr.startsWith("1604-")) {
				    		 // treat the year 1604 as "no year"
				    		 birthdayStr = "-" + birthdayStr.substring(4);
				    	 }
				    	 // A year-less "--MM-dd" gets the placeholder year 1900, so it has the
				    	 // 10-character form the dashed pattern expects.
				    	 if (birthdayStr.startsWith("--")) {
				    		 birthdayStr = "1900" + birthdayStr.substring(1);
				    	 }
				    	 Date date;
				    	 // Eight characters means the compact "yyyyMMdd" form, for example
				    	 // "19900512"; any other length goes to the dashed pattern.
				    	 if (birthdayStr.length() == 8) {
				    		 date = df2.parse(birthdayStr);
				    	 } else {
				    		 date = format.parse(birthdayStr);
				    	 }
				    	 String filtered = "";
				    	 // Marks only contacts outside the selected groups; the row is still
				    	 // listed.
				    	 if (contactsFilter != null && !contactsFilter.contains(Integer.parseInt(contactId))) {
				    		 filtered += " (filtered)";
				    	 }
				    	 // Text reads as "id: name: rawDate=parsedDate=>MMdd", for example "7:
				    	 // Ann: 1900-05-12=...=>0512", with " (filtered)" appended when marked.
				    	 items.add(new ContactTextItem(contactId + ": " + StringUtils.trimToEmpty(name) + ": " + birthdayStr + "=" + date + "=>" + 
				    			 dfmmdd.format(date) + filtered, contactId));
				     }
				} catch (ParseException e) {
					// An unparsable date skips just this row; the loop continues with the next
					// one.
					e.printStackTrace();
				}
			} 
			cur.close();

			((ListEntryAdapter) getListAdapter()).notifyDataSetChanged();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadContactDates is passed as the callback, and it checks the permission itself again
		// before reading.
		PermissionHelper.INSTANCE.requestWithCallback(this, R.string.permissionsContactsBirthdays, this::loadContactDates, "android.permission.READ_CONTACTS");
	}
}
