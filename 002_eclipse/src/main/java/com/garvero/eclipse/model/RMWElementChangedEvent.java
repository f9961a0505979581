/*
 * Event whose source is the delta passed in; getDelta casts that source back.
 */
package com.garvero.eclipse.model;

import java.util.EventObject;

public class RMWElementChangedEvent extends EventObject{

	public RMWElementChangedEvent(RMWElementDelta delta) {
		super(delta);
	}

	public RMWElementDelta getDelta() {
		return (RMWElementDelta) source;
	}

}
