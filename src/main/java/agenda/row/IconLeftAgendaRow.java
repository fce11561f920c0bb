/*
 * Row variant whose layout follows the agendastatusiconspos preference: 1, also the default, gives
 * eventagendarow and any other value eventagendarowiconleft; it has its own red line name.
 */
package agenda.row;

import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

public class IconLeftAgendaRow extends AgendaRow {

	@Override
	public int getLayoutResource() {
		return Preferences.getInteger("agendastatusiconspos", 1) == 1 ? R.layout.eventagendarow : R.layout.eventagendarowiconleft;
	}
	
	@Override
	public boolean isStacked() {
		return false;
	}
	
	@Override
	public String getRedLineName() {
		return "agendaredlinen";
	}
	
}
