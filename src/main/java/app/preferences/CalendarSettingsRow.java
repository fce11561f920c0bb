/*
 * Builds one preferences row per calendar and writes each change the user makes straight to the
 * calendar and the database. getView inflates the row, tints the title with the calendar's color,
 * and shows captions and warnings from the account, the filter preferences and the data store.
 * Non-Google calendars get a visibility checkbox, while Google calendars pick a DownloadConfig
 * from a list dialog. Every handler follows the same order: change the calendar, save it through
 * DatabaseHelper, then call the optional changeListener so the owning screen can refresh. Long
 * presses open showActions, which offers delete, rename and recolor for local calendars and only
 * the color picker for others.
 */
package app.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.AlertDialogBuilder;
import com.prilelia.android.model.CachedWeblinkImage;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.DownloadConfig;
import com.prilelia.android.model.WeblinkImageCache;
import com.prilelia.android.model.lists.ColorPickerDialog;
import com.prilelia.android.model.lists.ColorPickerViewDragDrop;
import com.prilelia.android.model.lists.DataChangedListener;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Row for the selection of calendars in the preferences (in one row: Current calendar, visibility selector, change color option and list entry).
 * 
 */
public class CalendarSettingsRow extends DetailItem {


	/**
	 * The calendar represented by this row.
	 */
	protected Calendar calendar;


	/**
	 * Used to inform another object that data has changed.
	 */
	private DataChangedListener changeListener;
	/**
	 * Gives the account lookup, the hidden-calendar warning, the visibility hook and deletion; it
	 * is not null-checked before use.
	 */
	private CalendarData dataStore;


	/**
	 * Host activity, used for string lookups and as the launcher of activityClass from the image
	 * button.
	 */
	private Activity activity;
	private Class activityClass;
	/**
	 * When non-null, a warning button is shown that opens this text in a dialog.
	 */
	private String warningMessage;
	
	/**
	 * Creates a calendar driven preference row for the preferences.
	 * @param calendar The calendar represented by the row.
	 * @param changeListener Used to inform another object that data has changed.
	 */
	public CalendarSettingsRow(Calendar calendar, CalendarData dataStore, DataChangedListener changeListener, String warningMessage, Activity activity, Class activityClass) {
		// The row title is taken once here, but getText reads the calendar's title again on every
		// call.
		super(calendar.getDisplayTitleSettings());
		this.calendar = calendar;
		this.dataStore=dataStore;
		this.changeListener = changeListener;
		this.warningMessage=warningMessage;
		this.activity=activity;
		this.activityClass=activityClass;
	}
	
	/**
	 * Opens the picker seeded with the calendar's original color, not its current one. On each
	 * pick the RGB channels are stored, and customColor is set when any channel differs from the
	 * original. For example, choosing (255,0,0) for a calendar whose original is (255,0,0) stores
	 * customColor false. The calendar is then saved and the listener notified.
	 */
	private void showColorPicker(Context context) {
		ColorPickerDialog cpd = new ColorPickerDialog(context, 
				new ColorPickerViewDragDrop.ColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				calendar.setColorR(Color.red(color));
				calendar.setColorG(Color.green(color));
				calendar.setColorB(Color.blue(color));
				calendar.setCustomColor(calendar.getColorR()!=calendar.getOrigColorR() ||
						calendar.getColorG()!=calendar.getOrigColorG() ||
						calendar.getColorB()!=calendar.getOrigColorB());
				DatabaseHelper.getInstance().save(calendar);
				
				if (changeListener!=null) {
					changeListener.onDataChanged();
				}
			}
		}, Color.rgb(calendar.getOrigColorR(), calendar.getOrigColorG(), calendar.getOrigColorB()));
		cpd.show();
	}
	
	/**
	 * Prefills the field with the current name and saves the text exactly as typed, with no
	 * trimming or empty check, only on OK.
	 */
	private void showRenameDialog(Context context, int which) {
		AlertDialogBuilder renameBuilder = new AlertDialogBuilder(context);
		renameBuilder.setTitle(R.string.calendarname);
		final EditText input = new EditText(context);
		input.setText(calendar.getName());
		renameBuilder.setView(input);
		renameBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				calendar.setName(input.getText().toString());
		    	DatabaseHelper.getInstance().save(calendar);
		    	if (changeListener!=null) {
		    		changeListener.onDataChanged();
		    	}
			}
		});
		renameBuilder.setNegativeButton(R.string.cancel, null);
		renameBuilder.show();
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent, LayoutInflater inflater) {
			
		// Resolves the theme's text background color, with white as the default, into one state
		// drawable shared by the title and the row. The TypedArray is recycled right after its
		// single read.
		TypedArray ta = inflater.getContext().obtainStyledAttributes(new int[] { R.attr.text_background_color });
		StateListDrawable d = createStateListDrawable(ta.getColor(0, Color.WHITE));
		ta.recycle();
		
		View v = inflater.inflate(R.layout.calendarsettings,
				parent, false);
		
		v.setFocusable(true);
		v.setClickable(true);
		
		final View.OnLongClickListener longClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showActions(v.getContext(), 0);
				return true;
			}
		};

		v.setOnLongClickListener(longClick);
		
		final View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker(v.getContext());
			}
		};
		
		v.setOnClickListener(click);
		
		TextView title = (TextView) v.findViewById(R.id.settingsrow);
		TextView captionText = (TextView) v.findViewById(R.id.settingsrowcaption);
		Button combo = (Button) v.findViewById(R.id.settingsrowcombo);
		final CheckBox checkbox = (CheckBox) v.findViewById(R.id.settingsrowcheck);
		final TextView hint = (TextView) v.findViewById(R.id.settingsrowcheckhint);
		
		checkbox.setOnCheckedChangeListener(null);
		combo.setOnClickListener(null);
		v.setOnClickListener(null);
	
		// Uses the task checkbox style with the extra list icon and no black variant.
		int taskCheckDrawable = CheckBoxSettingsRow.getTaskCheckboxDrawable(inflater.getContext(), true, false);
		checkbox.setButtonDrawable(taskCheckDrawable);

		title.setTextColor(calendar.getColorInt());
		title.setBackgroundDrawable(d);
		title.setText(this.getText());
		title.setOnLongClickListener(longClick);
		title.setOnClickListener(click);

		String caption = "";
		// Captions appear only for calendars that have an access level other than OWNER and belong
		// to a Google Calendar account. FREEBUSY or READ gives a bracketed label, and every other
		// case leaves the caption empty so the view is hidden.
		if (calendar.getAccesslevel()!=null && calendar.getAccesslevel()!=Calendar.AccessLevel.OWNER) {
			Account account=dataStore.getAccountForCalendar(calendar);
			if (account!=null && account.getAccountType()==Account.AccountType.GOOGLE_CALENDAR) {
				switch (calendar.getAccesslevel()) {
				case FREEBUSY:
					caption="("+activity.getString(R.string.freebusyshared)+")";
					break;
				case READ:
					caption="("+activity.getString(R.string.readonly)+")";
					break;
				default:
					caption="";
				break;
				}
			}
		}
		if (StringUtils.isNotEmpty(caption)) {
			captionText.setVisibility(View.VISIBLE);
			captionText.setText(caption);
		} else {
			captionText.setVisibility(View.GONE);
		}
		
		ImageView icon=(ImageView) v.findViewById(R.id.calendaricon);
		if (icon!=null) {
			// The icon shows whenever an icon URL exists, but a drawable is set only if the image
			// cache already holds it.
			icon.setVisibility(calendar.getIconurl()!=null?View.VISIBLE:View.GONE);
			CachedWeblinkImage cached=WeblinkImageCache.getInstance(inflater.getContext().getApplicationContext()).getCachedImage(calendar.getIconurl());
			if (cached!=null) {
				icon.setImageDrawable(cached.getDrawable(inflater.getContext(), false));
			}
		}
		
		View warningButton=v.findViewById(R.id.warningbutton);
		warningButton.setVisibility(warningMessage!=null?View.VISIBLE:View.GONE);
		if (warningMessage!=null) {
			warningButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					final AlertDialog.Builder b = new AlertDialog.Builder(arg0.getContext());
					b.setTitle(R.string.warning);
					b.setMessage(CalendarSettingsRow.this.warningMessage);
					b.setPositiveButton(R.string.ok, null);
					// Posting the show defers the dialog until the current click has finished
					// dispatching.
					arg0.post(new Runnable() {
						@Override
						public void run() {
							b.show();
						}
					});

				}
			});
		}
		
		// Non-Google calendars use a single ellipsized title line and a checkbox that only
		// switches between DOWNLOAD_VISIBLE and DOWNLOAD_INVISIBLE.
		if (calendar.getCalendarType()!=Calendar.CalendarType.GOOGLE) {
			// Kalender in einer Zeile
			combo.setVisibility(View.GONE);
			
			title.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);

			checkbox.setVisibility(View.VISIBLE);
			hint.setVisibility(View.VISIBLE);

			checkbox.setChecked(calendar.isVisible());
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Nothing happens unless the mapped config differs from the stored one.
					// Otherwise the hint is refreshed, onCalendarMadeVisible runs only when the
					// calendar became visible, and then the calendar is saved and the listener
					// notified.
					DownloadConfig v=isChecked?DownloadConfig.DOWNLOAD_VISIBLE:DownloadConfig.DOWNLOAD_INVISIBLE;
					if (calendar.getDownloadconfig()!=v) {
						calendar.setDownloadconfig(v);
						hint.setText(calendar.isVisible()?R.string.visible_parentheses:R.string.hidden_parentheses);
						if (calendar.isVisible()) {
							dataStore.onCalendarMadeVisible(calendar);
						}
						DatabaseHelper.getInstance().save(calendar);
						if (changeListener!=null) {
							changeListener.onDataChanged();
						}

					}
				}
			});
			
			hint.setText(calendar.isVisible()?R.string.visible_parentheses:R.string.hidden_parentheses);
		} else {
			// Auswahl der Visibility-Option über eine Liste
			combo.setVisibility(View.VISIBLE);
			
			title.setSingleLine(false);
			checkbox.setVisibility(View.GONE);
			hint.setVisibility(View.GONE);

			// Each entry pairs a dialog label with the DownloadConfig it selects; the dialog index
			// maps straight back into this list.
			final List<VisibilityOption> l=new ArrayList<VisibilityOption>();
			final Context context=v.getContext();

			if (calendar.getCalendarType()==Calendar.CalendarType.GOOGLE) {
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_google), DownloadConfig.GOOGLE_VISIBILITY));
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_downvis), DownloadConfig.DOWNLOAD_VISIBLE));
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_downinvis), DownloadConfig.DOWNLOAD_INVISIBLE));
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_nodowninvis), DownloadConfig.NO_DOWNLOAD_INVISIBLE));
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_nodownvis), DownloadConfig.NO_DOWNLOAD_VISIBLE));
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_forcedownvis), DownloadConfig.FORCE_REDOWNLOAD_VISIBLE));
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_forcealwaysdownvis), DownloadConfig.FORCE_ALWAYS_REDOWNLOAD_VISIBLE));
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_forcealwaysdownvis_lastweek), DownloadConfig.FORCE_ALWAYS_REDOWNLOAD_LAST_WEEK_VISIBLE));
			} else {
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_visible), DownloadConfig.DOWNLOAD_VISIBLE));
				l.add(new VisibilityOption(context.getString(R.string.cal_vis_invisible), DownloadConfig.DOWNLOAD_INVISIBLE));
			}
			
			combo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					CharSequence[] items=new CharSequence[l.size()];
					for (int i=0; i<items.length; i++) {
						items[i]=l.get(i).toString();
					}
					
					AlertDialog.Builder b = new AlertDialog.Builder(context);
					b.setItems(items, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface adialog, int which) {
							DownloadConfig v=l.get(which).getVisibility();
							if (calendar.getDownloadconfig()!=v) {
								calendar.setDownloadconfig(v);
								
								// The visibility hook runs here only for ANDROID calendars and
								// only when the new config leaves the calendar visible.
								if (calendar.getCalendarType()==Calendar.CalendarType.ANDROID) {
									if (calendar.isVisible()) {
										dataStore.onCalendarMadeVisible(calendar);
									}
								}
								
								DatabaseHelper.getInstance().save(calendar);
								if (changeListener!=null) {
									changeListener.onDataChanged();
								}
								
								// Only the two forced re-download modes trigger a follow-up
								// warning, posted so it opens after the selection dialog has
								// closed. The last-week variant gets no warning.
								if (v==DownloadConfig.FORCE_REDOWNLOAD_VISIBLE || v==DownloadConfig.FORCE_ALWAYS_REDOWNLOAD_VISIBLE) {
									arg0.post(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder b = new AlertDialog.Builder(context);
											b.setTitle(R.string.warning);
											b.setMessage(v==DownloadConfig.FORCE_REDOWNLOAD_VISIBLE?R.string.forcereloadwarning:R.string.forcealwaysreloadwarning);
											b.setPositiveButton(R.string.ok, null);
											b.show();
										}
									});
								}

							}
							
						}
					});
					b.show();
				}
			});
			
			if (calendar.getCalendarType()==Calendar.CalendarType.GOOGLE) {
				// The label is found by the config's ordinal, so the order of the Google options
				// above must match the declaration order of DownloadConfig's constants.
				combo.setText(l.get(calendar.getDownloadconfig().ordinal()).toString());
			} else {
				// For the two-entry list, index 0 means visible and index 1 means hidden.
				combo.setText(l.get(calendar.isVisible()?0:1).toString());
			}
		}
		
	    View imageButton = v.findViewById(R.id.settingsimagebutton);
	    imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the configured activity for this calendar, passing its pk as "calendarPk"
				// with request code 0.
				Intent i=new Intent(activity, activityClass);
				i.putExtra("calendarPk", calendar.getPk());
				activity.startActivityForResult(i, 0);
			}
		});
	    
	    View warningbar=v.findViewById(R.id.warninghiddencalendarbar);
	    warningbar.setVisibility(dataStore.hasHiddenCalendarWarning(calendar)?View.VISIBLE:View.GONE);
	    
	    View warninghiddengoogle=v.findViewById(R.id.warninghiddengoogle);
	    // Shown only for calendars set to follow Google's own visibility that are not selected.
	    warninghiddengoogle.setVisibility(calendar.getDownloadconfig()==DownloadConfig.GOOGLE_VISIBILITY && !calendar.isSelected()?View.VISIBLE:View.GONE);
	    
		{
	    // Each filter preference is a comma-separated list of pks, and a calendar counts as hidden
	    // in a view when its pk is one of them (see isFilteredIn). A missing preference reads as
	    // empty, so the calendar is hidden nowhere.
	    Set<String> hiddenViews = new HashSet<>();
 	    final Context context=v.getContext();
	    if (isFilteredIn("dayfiltercalendars")) {
	    	hiddenViews.add(context.getString(R.string.dayview));
	    }
	    if (isFilteredIn("weekfiltercalendars")) {
	    	hiddenViews.add(context.getString(R.string.weekview));
	    }
	    if (isFilteredIn("monthfiltercalendars")) {
	    	hiddenViews.add(context.getString(R.string.monthview));
	    }
	    if (isFilteredIn("agendafiltercalendars")) {
	    	hiddenViews.add(context.getString(R.string.agendaview));
	    }
	    if (isFilteredIn("landfiltercalendars")) {
	    	hiddenViews.add(context.getString(R.string.landscapedayview));
	    }
	    
		TextView hiddenInViews = (TextView) v.findViewById(R.id.warninghiddenviews);
		// The view names come from a HashSet, so their joined order does not follow the order of
		// the checks above.
		if (hiddenViews.size()>0) {
			hiddenInViews.setVisibility(View.VISIBLE);
			hiddenInViews.setText(context.getString(R.string.thiscalendarishidden)+" "+com.prilelia.android.foundation.TextUtils.join(new ArrayList<String>(hiddenViews)));
		} else {
			hiddenInViews.setVisibility(View.GONE);
		}
		}
	    
	    v.setBackgroundDrawable(d);
	    
		return v;
	}
	
	/**
	 * Whether the filter setting's comma-separated list names this calendar's pk. Entries that are
	 * no pk, such as "work" in "3,work", match no calendar.
	 */
	private boolean isFilteredIn(String key) {
		// Entries are trimmed and compared as whole strings, so "1, 7" matches pk 7 but "17" does
		// not match pk 1.
		for (String entry : Preferences.getString(key, "").split(",")) {
			if (entry.trim().equals(String.valueOf(calendar.getPk()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void showActions(final Context context, int index) {
		// Only LOCAL calendars get the action menu. Its item indices 0, 1 and 2 stand for delete,
		// rename and change color in the order of the array, so the array and the switch cases
		// must stay aligned.
		if (calendar.getCalendarType()==Calendar.CalendarType.LOCAL) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.chooseaction);
			builder.setItems(new CharSequence[]{context.getString(R.string.delete), context.getString(R.string.rename), context.getString(R.string.changecolor)}, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	switch (which) {
			    	case 0:
						AlertDialogBuilder deleteBuilder = new AlertDialogBuilder(context);
						deleteBuilder.setTitle(R.string.warning);
						deleteBuilder.setMessage(R.string.reallydeletecalendar);
						// Deletion runs only after this confirmation, and the listener is notified
						// afterwards.
						deleteBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
						    	dataStore.deleteCalendar(calendar);
						    	
						    	if (changeListener!=null) {
						    		changeListener.onDataChanged();
						    	}
							}
						});
						deleteBuilder.setNegativeButton(R.string.cancel, null);
						deleteBuilder.show();
						break;
			    	case 1:
			    		showRenameDialog(context, which);
			    		break;
			    	case 2:
			    		showColorPicker(context);
			    		break;
			    	}
			    }
			});
			builder.show();
		} else {
			// Calendars of every other type can only be recolored.
			showColorPicker(context);
		}
	}
	
	@Override
	public String getText() {
		// Returns an empty title rather than null when no calendar is set.
		return (this.calendar!=null)?this.calendar.getDisplayTitleSettings():"";
	}
	
	/**
	 * Label and DownloadConfig pair for the visibility dialog; toString returns the label so it
	 * can serve directly as the item text.
	 */
	private class VisibilityOption {
		private String label;
		private DownloadConfig visibility;
		
		
		
		public VisibilityOption(String label, DownloadConfig visibility) {
			super();
			this.label = label;
			this.visibility = visibility;
		}

		public DownloadConfig getVisibility() {
			return visibility;
		}

		@Override
		public String toString() {
			return label;
		}
		
	}

}
