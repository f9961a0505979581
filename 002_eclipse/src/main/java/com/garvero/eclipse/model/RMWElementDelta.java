/*
 * Growable list of changed elements. Capacity starts at 5 on the first add and doubles when full.
 * getDelta returns null if nothing was added.
 */
package com.garvero.eclipse.model;

public class RMWElementDelta{

	private IRMWElement[] delta 	= null;
	private int deltaCounter		= 0;

	public IRMWElement[] getDelta(){
		
		if(delta == null) 
			return null;

		// The trimmed array replaces the backing array; e.g. after three adds getDelta returns
		// length 3, and the next add doubles it to 6.
		if (delta.length != deltaCounter) {
			IRMWElement[] temp = new IRMWElement[deltaCounter];
			System.arraycopy(delta, 0, temp, 0, deltaCounter);
			delta = temp;		 	
		} 
		return delta;
	}

	public void addElement(IRMWElement elem){

		if( delta == null){
			delta = new IRMWElement[5];
			delta[deltaCounter++] = elem;
			return;
		}
		// expand Array if necessary
		if( delta.length == deltaCounter )			{
			IRMWElement[] temp = new IRMWElement[deltaCounter*2];
			System.arraycopy(delta, 0, temp, 0, deltaCounter);
			delta = temp;		 	
		}
		delta[deltaCounter++] = elem;
	}

}
