/*
 * Caches SWT colors by RGB so that each RGB value gets a single Color, created on the current
 * display the first time it is asked for, and disposes all cached colors in dispose.
 */
package com.garvero.eclipse.frontend.editors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Keeps one Color per RGB until dispose.
 */
public class ColorManager {

	protected Map fColorTable = new HashMap(10);

	public void dispose() {
		Iterator e = fColorTable.values().iterator();
		while (e.hasNext())
			((Color) e.next()).dispose();
	}

	public Color getColor(RGB rgb) {
		// RGB compares by value, so equal triples from different callers share one Color.
		Color color = (Color) fColorTable.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			fColorTable.put(rgb, color);
		}
		return color;
	}
}
