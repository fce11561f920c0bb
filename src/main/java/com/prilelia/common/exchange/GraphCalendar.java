/*
 * Bean describing one calendar: identity and change key, name, two color fields, permission and
 * status flags, online-meeting provider settings, and an owner address. Each flag is a boxed
 * Boolean, so a missing value stays null rather than false, and it must be null-checked before
 * unboxing. Accessors only store and return, with no validation.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphCalendar {

	/**
	 * The array is stored and returned by reference, so changes made through it are seen by this
	 * object.
	 */
	private String[] allowedOnlineMeetingProviders;
	private Boolean canEdit;
	private Boolean canShare;
	private Boolean canViewPrivateItems;
	private String changeKey;
	private String color;
	private String defaultOnlineMeetingProvider;
	/**
	 * Held apart from color, with no conversion between the two here.
	 */
	private String hexColor;
	private String id;
	private Boolean isDefaultCalendar;
	private Boolean isRemovable;
	private Boolean isTallyingResponses;
	private String name;
	private GraphEmailAddress owner;

	public final String[] getAllowedOnlineMeetingProviders() {
		return this.allowedOnlineMeetingProviders;
	}

	public final Boolean getCanEdit() {
		return this.canEdit;
	}

	public final Boolean getCanShare() {
		return this.canShare;
	}

	public final Boolean getCanViewPrivateItems() {
		return this.canViewPrivateItems;
	}

	public final String getChangeKey() {
		return this.changeKey;
	}

	public final String getColor() {
		return this.color;
	}

	public final String getDefaultOnlineMeetingProvider() {
		return this.defaultOnlineMeetingProvider;
	}

	public final String getHexColor() {
		return this.hexColor;
	}

	public final String getId() {
		return this.id;
	}

	public final String getName() {
		return this.name;
	}

	public final GraphEmailAddress getOwner() {
		return this.owner;
	}

	/**
	 * Flag accessors keep the is prefix, while their setters drop it, as in setDefaultCalendar.
	 */
	public final Boolean isDefaultCalendar() {
		return this.isDefaultCalendar;
	}

	public final Boolean isRemovable() {
		return this.isRemovable;
	}

	public final Boolean isTallyingResponses() {
		return this.isTallyingResponses;
	}

	public final void setAllowedOnlineMeetingProviders(String[] value) {
		this.allowedOnlineMeetingProviders = value;
	}

	public final void setCanEdit(Boolean value) {
		this.canEdit = value;
	}

	public final void setCanShare(Boolean value) {
		this.canShare = value;
	}

	public final void setCanViewPrivateItems(Boolean value) {
		this.canViewPrivateItems = value;
	}

	public final void setChangeKey(String value) {
		this.changeKey = value;
	}

	public final void setColor(String value) {
		this.color = value;
	}

	public final void setDefaultCalendar(Boolean value) {
		this.isDefaultCalendar = value;
	}

	public final void setDefaultOnlineMeetingProvider(String value) {
		this.defaultOnlineMeetingProvider = value;
	}

	public final void setHexColor(String value) {
		this.hexColor = value;
	}

	public final void setId(String value) {
		this.id = value;
	}

	public final void setName(String value) {
		this.name = value;
	}

	public final void setOwner(GraphEmailAddress value) {
		this.owner = value;
	}

	public final void setRemovable(Boolean value) {
		this.isRemovable = value;
	}

	public final void setTallyingResponses(Boolean value) {
		this.isTallyingResponses = value;
	}

}
