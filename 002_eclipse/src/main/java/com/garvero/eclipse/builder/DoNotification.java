/*
 * Wraps an element delta as a Runnable, so RMWModel listeners are notified on the display thread,
 * as DeltaBuilder does through syncExec.
 */
package com.garvero.eclipse.builder;

import com.garvero.eclipse.model.RMWElementDelta;
import com.garvero.eclipse.model.RMWModel;

public class DoNotification implements Runnable 
{
    RMWElementDelta elementdelta;
    public DoNotification(RMWElementDelta _elementdelta)
    {
    	elementdelta = _elementdelta;
    }
    	
    public void run() 
    {
    	RMWModel.notifyRMWElementListeners(elementdelta);
    }
}
