/*
 * Describes each agenda display style as a fixed set of layout flags, sizes, color preference keys
 * and colors, plus the AgendaRow subclass that supplies its row behavior. Constants pass their
 * values by position to the constructor, and the getters only return them. createRow builds the
 * row class once per style by reflection and caches it in a static map, so later calls for that
 * style return the same object.
 */
package agenda.row;

import android.graphics.Color;

import com.prilelia.androidtrial.R;

import java.util.HashMap;
import java.util.Map;

public enum AgendaStyle {
	/**
	 * NORMAL shows title and time but not location, uses IconLeftAgendaRow and a text start of 2;
	 * text size, title size and padding stay 0.
	 */
	NORMAL(R.drawable.agendapreview1, true, true, false, false, false, false, false, true, true, false, false, null, false, 0, true, 0, 0, false, true, true, false, "agendacolortitle", "agendacolortime", "agendacolorlocation", Color.DKGRAY, false, true, "agendacolorstatusicons", Color.GRAY, IconLeftAgendaRow.class, 0, 2, true, false),
	/**
	 * THREE_LINES turns on location, duration, divider and multiline, and uses the base AgendaRow
	 * with both starts at 0.
	 */
	THREE_LINES(R.drawable.agendapreview2, true, true, true, true, false, true, true, true, true, false, false, null, false, 0, true, 0, 0, false, true, true, false, "agendacolortitle", "agendacolortime", "agendacolorlocation", Color.DKGRAY, false, true, "agendacolorstatusicons", Color.GRAY, AgendaRow.class, 0, 0, true, false),
	/**
	 * COMPACT sets compact mode and location on the second line while its title, time, location,
	 * duration and description flags are off, and uses CompactAgendaRow.
	 */
	COMPACT(R.drawable.agendapreview3, false, false, false, false, true, false, true, true, true, true, false, null, false, 0, true, 0, 0, false, false, true, false, "agendacolortitle", "agendacolortime", "agendacolorlocation", Color.DKGRAY, false, true, "agendacolorstatusicons", Color.GRAY, CompactAgendaRow.class, 0, 0, true, false),
	/**
	 * COLORBOXES is the only style with color boxes, filled rounded boxes, title on the right and
	 * a border, and it uses the color keys ending in cb; title size 25, text size 75, icon start
	 * 14 and text start 19, with white divider color and icon tint.
	 */
	COLORBOXES(R.drawable.agendapreview4, false, false, true, false, false, false, true, false, false, false, true, null, true, 25, true, 75, 0, true, true, false, true, "agendacolortitlecb", "agendacolortimecb", "agendacolorlocationcb", Color.WHITE, true, false, "agendacolorstatusiconscb", Color.WHITE, ColorBoxesAgendaRow.class, 14, 19, true, true);
	
	// One shared row instance per style, created on first use.
	static Map<AgendaStyle, AgendaRow> rowInstances = new HashMap<AgendaStyle, AgendaRow>();
	private int previewResId;
	private boolean titleShown;
	private boolean timeShown;
	private boolean locationShown;
	private boolean locationOnSecondLine;
	private boolean colorBoxesEnabled;
	/**
	 * Every constant passes null here, so getLimit returns null; callers must check for null
	 * before unboxing it.
	 */
	private Integer maxCount;
	private boolean titleRight;
	private int titleSize;
	private boolean titleBold;
	private float textSize;
	private float padding;
	private boolean iconsBelowTitle;
	private boolean durationShown;
	private boolean compactMode;
	private final boolean dividerShown;
	private final boolean multiline;
	private boolean statusIconShown;
	private boolean thumbnailShown;
	private boolean descriptionShown;
	private boolean timeVisibleInline;
	private boolean roundedBoxes;
	private String titleKey;
	private String timeKey;
	private String locationKey;
	private int dividerColor;
	private boolean colorBoxFilled;
	private boolean iconsShown;
	private String statusIconsKey;
	private int iconTint;
	/**
	 * Instantiated by createRow through Class.newInstance, so each row class needs an accessible
	 * no-argument constructor.
	 */
	private Class<? extends AgendaRow> rowClass;
	private int iconStart;
	private int textStart;
	private boolean fixedHeight;
	private boolean bordered;
	
	/**
	 * Parameters arrive in a different order from the field declarations, e.g. durationShown is
	 * the fifth argument while locationOnSecondLine is the eleventh, so edit constants against
	 * this parameter list. textSize is taken as an int and stored in a float field.
	 */
	private AgendaStyle (final int previewResId, final boolean titleShown, final boolean timeShown, final boolean locationShown, final boolean durationShown, final boolean compactMode, final boolean dividerShown, final boolean multiline, final boolean statusIconShown, final boolean thumbnailShown, final boolean locationOnSecondLine, final boolean colorBoxesEnabled, final Integer maxCount, final boolean titleRight, final int titleSize, final boolean titleBold, final int textSize, final float padding, final boolean iconsBelowTitle, final boolean descriptionShown, final boolean timeVisibleInline, final boolean roundedBoxes, final String titleKey, final String timeKey, final String locationKey, final int dividerColor, final boolean colorBoxFilled, final boolean iconsShown, final String statusIconsKey, final int iconTint, final Class<? extends AgendaRow> rowClass, final int iconStart, final int textStart, final boolean fixedHeight, final boolean bordered) {
		this.previewResId = previewResId;
		this.titleShown = titleShown;
		this.timeShown = timeShown;
		this.locationShown = locationShown;
		this.locationOnSecondLine = locationOnSecondLine;
		this.colorBoxesEnabled = colorBoxesEnabled;
		this.maxCount = maxCount;
		this.titleRight = titleRight;
		this.titleSize = titleSize;
		this.titleBold = titleBold;
		this.textSize = textSize;
		this.padding = padding;
		this.iconsBelowTitle = iconsBelowTitle;
		this.descriptionShown = descriptionShown;
		this.timeVisibleInline = timeVisibleInline;
		this.roundedBoxes = roundedBoxes;
		this.durationShown = durationShown;
		this.compactMode = compactMode;
		this.dividerShown = dividerShown;
		this.multiline = multiline;
		this.statusIconShown = statusIconShown;
		this.thumbnailShown = thumbnailShown;
		this.titleKey = titleKey;
		this.timeKey = timeKey;
		this.locationKey = locationKey;
		this.dividerColor = dividerColor;
		this.colorBoxFilled = colorBoxFilled;
		this.iconsShown = iconsShown;
		this.statusIconsKey = statusIconsKey;
		this.iconTint = iconTint;
		this.rowClass = rowClass;
		this.iconStart = iconStart;
		this.textStart = textStart;
		this.fixedHeight = fixedHeight;
		this.bordered = bordered;
	}
	
	/**
	 * Looks up the cached row first; on a miss it creates one by reflection and stores it. If
	 * instantiation fails, the stack trace is printed, nothing is cached and null is returned, so
	 * the next call tries again.
	 */
	public AgendaRow createRow() {
		AgendaRow result = rowInstances.get(this);
		if (result == null) {
			try {
				result = rowClass.newInstance();
				rowInstances.put(this, result);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean isIconsBelowTitle()
	{
		return iconsBelowTitle;
	}

	public boolean isThumbnailShown()
	{
		return thumbnailShown;
	}

	public boolean isDividerShown()
	{
		return dividerShown;
	}

	public boolean isTitleBold()
	{
		return titleBold;
	}

	public boolean isTimeVisibleInline()
    {
		return timeVisibleInline;
	}

	public boolean isIconsShown()
	{
		return iconsShown;
	}

	public boolean isColorBoxFilled()
	{
		return colorBoxFilled;
	}

	public boolean isStatusIconShown()
	{
		return statusIconShown;
	}

	public Integer getLimit()
	{
		return maxCount;
	}

	public int getIconStart()
	{
		return iconStart;
	}

	/**
	 * Returns the int given as textSize widened to float, e.g. 75 becomes 75.0 for COLORBOXES.
	 */
	public float getTextSize()
	{
		return textSize;
	}

	public int getTitleSize()
	{
		return titleSize;
	}

	public float getPadding()
	{
		return padding;
	}

	public int getPreviewResId()
    {
		return previewResId;
	}

	public int getIconTint()
	{
		return iconTint;
	}

	public int getDividerColor()
	{
		return dividerColor;
	}

	public String getStatusIconsKey()
	{
		return statusIconsKey;
	}

	public String getLocationKey()
	{
		return locationKey;
	}

	public String getTimeKey()
	{
		return timeKey;
	}

	public String getTitleKey()
	{
		return titleKey;
	}

	public int getTextStart()
	{
		return textStart;
	}

	public boolean isMultiline()
	{
		return multiline;
	}

	public boolean isDescriptionShown()
	{
		return descriptionShown;
	}

	public boolean isFixedHeight()
	{
		return fixedHeight;
	}

	public boolean isBordered()
	{
		return bordered;
	}

	public boolean isDurationShown()
	{
		return durationShown;
	}

	public boolean isLocationOnSecondLine()
	{
		return locationOnSecondLine;
	}

	public boolean isTimeShown()
	{
		return timeShown;
	}

	public boolean isTitleShown()
	{
		return titleShown;
	}

	public boolean isColorBoxesEnabled()
	{
		return colorBoxesEnabled;
	}

	public boolean isRoundedBoxes()
	{
		return roundedBoxes;
	}

	public boolean isLocationShown()
	{
		return locationShown;
	}

	public boolean isTitleRight()
	{
		return titleRight;
	}
	
}
