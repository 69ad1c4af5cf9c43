/*
 * Event object carrying an item count, with its source exposed as an ItemGroup.
 */
package com.solrinix.opc;

import java.util.EventObject;

public class CallbackEvent extends EventObject
{
    private int cntItems;

    public CallbackEvent(Object source, int cntItems)
    {
        super(source);
        this.cntItems = cntItems;
    }
    
    public ItemGroup getTarget()
    {
        // Non-ItemGroup sources throw ClassCastException here.
        return (ItemGroup)source;
    }
    
    public int getCntItems()
    {
        return cntItems;
    }
}
