/*
 * Row behavior for the color-box style: stacked, white separators, the second color from
 * getDisplayColor, its own description and add-button names, and a layout picked by the
 * agendastatusiconsabovetitle preference, false by default.
 */
package agenda.row;

import android.graphics.Color;

import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

public class ColorBoxesAgendaRow extends AgendaRow
{
	@Override
	public int getLayoutResource() {
		return Preferences.getBoolean("agendastatusiconsabovetitle", false) ? R.layout.eventagendarowcolorboxes_statusicons_top : R.layout.eventagendarowcolorboxes;
	}
	
	@Override
	public boolean isStacked() {
		return true;
	}
	
	@Override
	public String getDescriptionName() {
		return "agendacolordescriptioncb";
	}

	/**
	 * Returns -1 here and in getTimeLines instead of the preference values the base row reads.
	 */
	@Override
	public int getMaxLines() {
		return -1;
	}
	
	@Override
	public String getAddButtonName() {
		return "agendaaddbutton5";
	}
	
	@Override
	public int getDisplayColor(int calendarColor, int displayColor) {
		return displayColor;
	}
	
	@Override
	public int getSeparatorColor() {
		return Color.WHITE;
	}
	
	@Override
	public boolean isTimeShown() {
		return true;
	}
	
	@Override
	public String getRedLineName() {
		return "agendaredline";
	}

	@Override
	public int getTimeLines() {
		return -1;
	}
	
	/**
	 * Same preference key as the base row but a lighter red default, rgb(255, 128, 128).
	 */
	@Override
	public int getHcColor() {
		return Preferences.getInt("agendahccolor", Color.rgb(255, 128, 128));
	}
}
