/*
 * Callback interface that receives an ItemSummary together with an int argument.
 */
package com.brirotor.mkmbase.adapter.interfaces;

import com.brirotor.mkmbase.model.base.ItemSummary;

public interface ISummaryListButtonListener {
   void didTriggerUtiliyButton(ItemSummary itemSummary, int i);
}
