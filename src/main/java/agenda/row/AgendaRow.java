/*
 * Base agenda row settings: a fixed layout, time and location shown, not stacked, the first color
 * passed to getDisplayColor, and fixed name strings, with separator color, time lines, max lines
 * and the agendahccolor value read from Preferences. Subclasses override single methods, and
 * AgendaStyle.createRow hands out one shared instance per style.
 */
package agenda.row;

import android.graphics.Color;

import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

public class AgendaRow {

	public boolean isTimeShown() {
		return true;
	}
	
	public int getLayoutResource() {
		return R.layout.eventagendarowthreelines;
	}
	
	public boolean isStacked() {
		return false;
	}

	public boolean isLocationShown() {
		return true;
	}
	
	public int getSeparatorColor() {
		// Read on every call, so a changed preference reaches the shared instance without
		// recreating it.
		return Preferences.useDarkSeparator() ? Color.DKGRAY : Color.LTGRAY;
	}
	
	public String getAddButtonName() {
		return "agendaaddbutton";
	}

	public String getDescriptionName() {
		return "agendacolordescription";
	}
	
	// Picks which of the two colors the row uses; the base row keeps the first one.
	public int getDisplayColor(int calendarColor, int displayColor) {
		return calendarColor;
	}
	
	public int getTimeLines() {
		return Preferences.getAgendaTimeLines();
	}

	public String getRedLineName() {
		return "agendaredline";
	}
	
	public String getLocationName() {
		return "agendalocation";
	}
	
	public int getHcColor() {
		return Preferences.getInt("agendahccolor", Color.RED);
	}
	
	public int getMaxLines() {
		return Preferences.getAgendaMaxLines();
	}
}
