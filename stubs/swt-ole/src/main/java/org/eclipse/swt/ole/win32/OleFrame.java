/*
 * Stand-in of SWT's Windows OLE class org.eclipse.swt.ole.win32.OleFrame, which only the SWT
 * fragment for Windows has. It holds no widget: the OLE servers it frames are plain Java objects
 * (see OleClientSite).
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.widgets.Composite;

public class OleFrame {

	public OleFrame(Composite parent, int style) {
	}

	public void dispose() {
	}
}
