/*
 * Shows the most recent logged errors from the local database, newest first. GetCursor queries the
 * errors table, and GetItem converts each row into an ErrorItem, reformatting its stored UTC
 * timestamp into local time. OnBindRow writes the message, type and time into the row's text
 * views.
 */
package com.calrazo.homedj.Adapters;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.ErrorItem;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedjlib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ErrorListAdapter extends ListAdapterBase<ErrorItem> {

	public ErrorListAdapter () {
		super(0);
		set_Title("Error Log");
	}
	
	@Override
	public String get_Title2() {
		return String.format("%d ERRORS", getTotalCount());
	}
	
	@Override
	protected Cursor GetCursor(final int offset, final int limit,
			final int orderId) throws ServerDataRequestException, Exception {

		return DB.<Cursor>GetCursor(null, new OnDbExecute<Cursor>() {
			@Override
			public Cursor run(SQLiteDatabase db) {
				// GetItem reads these columns by index in this order; rows are sorted by
				// descending error_id and capped at 100, so older errors never appear.
				return db.query(DB.TABLE_ERRORS, new String[] { 
					"error_id",			//0
					"type_s",			//1
					"message_s",		//2
					"trace_s",			//3
					"created_d",		//4
				}, null, null, null, null, "error_id DESC", "100");
			}
		});
	}

	@Override
	protected long OnGetCount() {
		return -1;
	}

	@Override
	protected ErrorItem GetItem(Cursor cur) {
		ErrorItem i = new ErrorItem();
		i.ErrorId = cur.getLong(0);
		i.Type = cur.getString(1);
		i.Message = cur.getString(2);
		i.CallStack = cur.getString(3);
		// A stored time that fails to parse is shown as the raw text prefixed with "GMT: ".
		try {
			i.TimeStamp = getLocalTime(cur.getString(4));
		} catch (ParseException e) {
			i.TimeStamp = "GMT: " + cur.getString(4);
		}
		return i;
	}

	@SuppressLint("SimpleDateFormat")
	private static String getLocalTime(String inputText) throws ParseException {
		// Stored times are parsed as UTC text in yyyy-MM-dd HH:mm:ss with a US locale, so the
		// digits and separators parse the same on any device.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

		// The output pattern uses the device's default locale and time zone, giving local time as
		// month abbreviation, day, year and a 12-hour clock.
		SimpleDateFormat output = new SimpleDateFormat("MMM dd, yyyy h:mm a");

		Date d;
		d = sdf.parse(inputText);
		String formattedTime = output.format(d);
		return formattedTime;
	}

	@Override
	protected long GetItemId(ErrorItem item) {
		return item.ErrorId;
	}

	@Override
	protected LetterResponse OnGetLetters(String letter) {
		return null;
	}

	@Override
	protected View OnBindRow(LayoutInflater inflater, View row, ErrorItem item) {
		if (row == null) {
			row = inflater.inflate(R.layout.error_list_item, null);
		}
		TextView errorText = (TextView) row.findViewById(R.id._error_text);
		TextView errorType = (TextView) row.findViewById(R.id._error_type);
		TextView errorTime = (TextView) row.findViewById(R.id._error_time);

		errorText.setText(item.Message);
		errorType.setText(item.Type);
		errorTime.setText(item.TimeStamp);
		
		// The tag holds the ErrorItem itself rather than a view holder, so the text views are
		// looked up again on every bind.
		row.setTag(item);
		return row;
	}

	@Override
	public IAlphabetizedAdapter getNext(String startWith) {
		return null;
	}

}
