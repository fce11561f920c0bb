/*
 * Read-only view of a forecast row; describe builds its text from calendar data and a Context.
 */
package app.weather;

import android.content.Context;

import com.prilelia.android.persistency.CalendarData;

import java.util.Date;

public interface ForecastItem {

	String getIconUrl();
	
	Date getDate();

	String describe(CalendarData calendarData, Context context);

    String getDescription(Context context);

    Double getMinTemp();

    Double getMaxTemp();


}
