/*
 * Stand-in of SWT's Windows OLE class org.eclipse.swt.ole.win32.OleClientSite, which only the SWT
 * fragment for Windows has.
 *
 * A ProgID names the plain Java object that stands in for that OLE server (SERVERS): Word.Application
 * and Excel.Application, the servers the Report view starts. Any other ProgID is unknown and throws
 * SWTException, as SWT does for a class that is not in the registry.
 */
package org.eclipse.swt.ole.win32;

import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.swt.SWTException;

public class OleClientSite {

	/** ProgID to the maker of the plain Java object that plays that server. */
	static final Map<String, Supplier<Object>> SERVERS = Map.of("Word.Application", WordApplication::new,
			"Excel.Application", ExcelApplication::new);

	final Object server;

	public OleClientSite(OleFrame frame, int style, String progId) {
		Supplier<Object> maker = SERVERS.get(progId);
		if (maker == null)
			throw new SWTException(1004, "Class ID not found in registry: " + progId); // OLE.ERROR_INVALID_CLASSID
		server = maker.get();
	}
}
