/*
 * Stand-in of SWT's Windows OLE class org.eclipse.swt.ole.win32.OleAutomation, which only the SWT
 * fragment for Windows has.
 *
 * It dispatches to a plain Java object: getIDsOfNames hands out one id per member name, the same for
 * every object (the Report view uses an id got from one Excel range on another, as COM allows for
 * objects of one interface), and a member is the public method of that name, ignoring case, that
 * takes as many arguments;
 * getProperty reaches get<name> and setProperty set<name>. As in SWT, a call that fails returns
 * null (setProperty false).
 */
package org.eclipse.swt.ole.win32;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OleAutomation {

	private final Object server;

	/** The member names of all objects; an id is an index in this list. */
	private static final List<String> names = new ArrayList<>();

	public OleAutomation(OleClientSite clientSite) {
		this(clientSite.server);
	}

	OleAutomation(Object server) {
		this.server = server;
	}

	Object getServer() {
		return server;
	}

	public int[] getIDsOfNames(String[] names) {
		int[] ids = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			if (!OleAutomation.names.contains(names[i]))
				OleAutomation.names.add(names[i]);
			ids[i] = OleAutomation.names.indexOf(names[i]);
		}
		return ids;
	}

	public Variant getProperty(int dispIdMember) {
		return call("get", dispIdMember, new Variant[0]);
	}

	public Variant getProperty(int dispIdMember, Variant[] rgvarg) {
		return call("get", dispIdMember, rgvarg);
	}

	public boolean setProperty(int dispIdMember, Variant rgvarg) {
		return call("set", dispIdMember, new Variant[] { rgvarg }) != null;
	}

	public Variant invoke(int dispIdMember) {
		return call("", dispIdMember, new Variant[0]);
	}

	public Variant invoke(int dispIdMember, Variant[] rgvarg) {
		return call("", dispIdMember, rgvarg);
	}

	public void dispose() {
	}

	public void invokeNoReply(int dispIdMember) {
		invoke(dispIdMember);
	}

	public void invokeNoReply(int dispIdMember, Variant[] rgvarg) {
		invoke(dispIdMember, rgvarg);
	}

	private Variant call(String prefix, int id, Variant[] args) {
		if (id < 0 || id >= names.size())
			return null;
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = args[i].getValue();
		for (Method m : server.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase(prefix + names.get(id)) && m.getParameterCount() == values.length) {
				try {
					return new Variant(m.invoke(server, values));
				} catch (ReflectiveOperationException | IllegalArgumentException e) {
					return null;
				}
			}
		}
		return null;
	}
}
