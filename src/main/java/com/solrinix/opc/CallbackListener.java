/*
 * ItemGroup.fireDataChanged calls dataChanged on each registered listener with a CallbackEvent.
 */
package com.solrinix.opc;

import java.util.EventListener;

public interface CallbackListener extends EventListener
{
    public void dataChanged(CallbackEvent e);
}
