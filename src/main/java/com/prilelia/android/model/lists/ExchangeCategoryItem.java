/*
 * Joins an event's categories into one text line with KotlinUtils and keeps the list for
 * getCategories.
 */
package com.prilelia.android.model.lists;

import android.content.Context;

import com.prilelia.android.model.ExchangeCategory;
import com.prilelia.android.model.KotlinUtils;

import java.util.List;

/** The Exchange categories of an event or task. */
public class ExchangeCategoryItem extends DetailItem {

    private final List<String> categories;

    public ExchangeCategoryItem(List<String> categories, int color, ExchangeCategory.AccountType type, Context context) {
        super(KotlinUtils.INSTANCE.joinCategories(categories));
        // The same list instance that was passed in is stored.
        this.categories = categories;
    }

    public List<String> getCategories() {
        return categories;
    }
}
