/*
 * Compact row variant: its own layout and location name, with location reported as hidden;
 * everything else comes from AgendaRow.
 */
package agenda.row;

import com.prilelia.androidtrial.R;

public class CompactAgendaRow extends AgendaRow {
	@Override
	public int getLayoutResource() {
		return R.layout.eventagendarowcompact;
	}
	
	@Override
	public boolean isLocationShown() {
		return false;
	}	
	
	@Override
	public String getLocationName() {
		return "agendalocationcompact";
	}
}
