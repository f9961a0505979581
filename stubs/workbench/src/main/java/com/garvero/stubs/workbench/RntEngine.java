/*
 * Stand-in of the workbench's repository engine (ProgID RntApi.RntEngine): RntInit opens a
 * workspace's repository and makes it the current one (RntRep), which callers also set and read.
 */
package com.garvero.stubs.workbench;

public class RntEngine {

	private Object current;

	public Object rntRep() {
		return current;
	}

	public void setRntRep(Object repository) {
		current = repository;
	}

	public void rntInit(String mdb, String name, String user, Integer flags) throws Exception {
		current = new Repository(mdb);
	}
}
