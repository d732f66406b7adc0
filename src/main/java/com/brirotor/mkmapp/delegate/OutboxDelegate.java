/*
 * Provider group for the outbox list, shown with OutboxListFragment and no bottom bar; only when
 * its context is CONTEXT_OUT does it return the complete-and-unsent item summaries, otherwise it
 * reports no items.
 */
package com.brirotor.mkmapp.delegate;

import com.brirotor.mkmapp.fragment.OutboxListFragment;
import com.brirotor.mkmapp.model.AppProviderGroup;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;

import java.util.ArrayList;
import java.util.List;

public class OutboxDelegate extends AppProviderGroup {
    @Override
    public Class<?> xibClass() {
        return OutboxListFragment.class;
    }
    @Override
    public boolean wantsBottomBar(){
        return false;
    }
    @Override
    public boolean hasItems(){
        if(this.context == ContentContext.CONTEXT.CONTEXT_OUT){
            return (numberOfNewItems()>0);
        }
        return false;
    }
    @Override
    public List<ItemSummary> items(){
        if(this.context == ContentContext.CONTEXT.CONTEXT_OUT){
            return ItemSummary.selectCompleteAndUnsentItems();
        }else{
            return new ArrayList<>();
        }
    }
    @Override
    public int numberOfNewItems(){
        if(this.context == ContentContext.CONTEXT.CONTEXT_OUT){
            return  this.items().size();
        }else{
            return 0;
        }

    }
    @Override
    public String titleIdentifier(){
        return "Outbox";
    }

    @Override
    public String titleIdentifierPlural(){
        return  "Outbox";
    }

}
