/*
 * Supplies, for a given ItemSummary, the list of UtilityButtonDefinition objects returned by its
 * single rightButtons method.
 */
package com.brirotor.mkmbase.adapter.interfaces;

import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.ItemSummary;

import java.util.List;

public interface ISummaryListButtonProvider {
   List<UtilityButtonDefinition> rightButtons(ItemSummary itemSummary);
}
