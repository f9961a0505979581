/*
 * A scrolling SWT canvas whose viewport shows a scalable freeform pane holding boxes, edges and
 * other figures. index is the insertion position: every add uses it and then increments it, every
 * remove decrements it, and eraseDiagram resets it. handleScale zooms the pane and stores the
 * zoom, which makeFigureVisible uses to convert figure bounds into scroll coordinates.
 */
package com.garvero.eclipse.frontend.util;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

public class TDiagram extends FigureCanvas {

	private ScalableFreeformLayeredPane view = null;
	private ScalableFigure sf = null;
	/**
	 * Multiplier from TBox units to pixels, separate from the zoom.
	 */
	public static final int scale = 6;
	int maxX = 0;
	int maxY = 0;
	int index = 0;
	private int zoom = 100;
	
	
	public TDiagram(Composite parent) {
		super(parent);
		setBackground(ColorConstants.white);
		setScrollBarVisibility(FigureCanvas.AUTOMATIC);

		view = new ScalableFreeformLayeredPane();
		view.setLayoutManager(new FreeformLayout());
		getViewport().setContents(view);
	}

	/**
	 * Puts the new layer first in the child list, so it is painted before the others, and later
	 * adds go right after it.
	 */
	public void addScalableFreeform() {	
		index = 0;
		sf = new ScalableFreeformLayeredPane();
		sf.setOpaque(false);
		view.add(sf, index++);
	}

	public void eraseDiagram() {
		if (view != null) {
			List children = view.getChildren();
			if (children != null) 
				children.clear();
			index = 0;
			view.erase();
		}
	}

	/**
	 * The zoom is stored even when the method returns early. For example, zoom 150 gives view
	 * scale 1.5 and layer scale 0.5, and zoom 50 gives 0.5 and 1.5; from 200 upward the layer
	 * scale stays 1.0.
	 */
	public void handleScale(int zoomLevel) {
		zoom = zoomLevel;
		
		if (view == null  || sf == null) return;
		double s = (double)zoomLevel / 100.0;
		double ref = 1.0;
		
		if(zoomLevel < 200) ref = 2.0 - s;

		view.setScale(s);
		sf.setScale(ref);
		Dimension dim = view.getPreferredSize();
		dim.scale(s);
	}

	/**
	 * Searches only the direct children of the view by key and returns the first match, or null if
	 * there is none.
	 */
	public TBox getBox(String id) {
		List children = view.getChildren();
		for (int i = 0; i < children.size(); ++i) {
			if (children.get(i) instanceof TBox) {
				TBox box = (TBox) children.get(i);
				if (box.getKey().equals(id))
					return box;
			}
		}
		return null;
	}

	public List getViewChildren() {
		return view.getChildren();
	}

	/**
	 * Needs addScalableFreeform to have run so that sf exists. Storing the bounds as a layout
	 * constraint keeps FreeformLayout from moving the layer.
	 */
	public void setNewBounds(Rectangle newBounds) {
		sf.setBounds(newBounds);
		view.getLayoutManager().setConstraint(sf, sf.getBounds());
	}

	public void addFigure(IFigure figure) {
		if (view == null || figure == null) return;
		view.add(figure, index++);
	}


	public void addBox(TBox box) {
		if (view == null || box == null) return;
		view.add(box, index++);
	}

	public boolean removeBox(String id) {
		if (view == null) return false;
		TBox box = getBox(id);
		if (box != null) {
			view.remove(box);
			index--;
			return true;
		}
		return false;
	}

	public void addEdge(TEdge edge) {
		if (view == null || edge == null) return;
		view.add(edge, index++);
	}

	public void removeEdge(TEdge edge) {
		if (view == null || edge == null) return;
		view.remove(edge);
		index--;
	}

	/**
	 * Scrolls only as far as needed, and -1 means no change in that direction. A figure before the
	 * current position, or one larger than the view, is brought to the left or top edge. One past
	 * the far edge is aligned to it: with a view 400 wide scrolled to 100, a figure from x 450 to
	 * 550 gives scrollH 150.
	 */
	public void makeFigureVisible(IFigure figure)
	{
		int scrollH = -1;
		int scrollV = -1;

		// zoom is 100 until handleScale runs, matching the unscaled pane.
		Rectangle bounds =
			figure.getBounds().getCopy().scale(zoom / 100.0);
		Rectangle clientArea = new Rectangle(getClientArea());

		ScrollBar sbh = getHorizontalBar();
		ScrollBar sbv = getVerticalBar();

		if (sbh == null  && sbv == null) return;

		if (sbh != null) {
			sbh.getMaximum();
			sbh.getMinimum();
			int currentH = sbh.getSelection();
			sbh.getThumb();

			if (bounds.getTopLeft().x > currentH) {
				if  (bounds.width > clientArea.width)
					scrollH = bounds.getTopLeft().x;
				else if (bounds.getTopRight().x > currentH + clientArea.width)
					scrollH = bounds.getTopRight().x - clientArea.width;
			} else
				scrollH = bounds.getTopLeft().x;
		}

		if (sbv != null) {
			sbv.getMaximum();
			sbv.getMinimum();
			int currentV = sbv.getSelection();
			sbv.getThumb();
	
			if  (bounds.getTopLeft().y > currentV) {
				if (bounds.height > clientArea.height)
					scrollV = bounds.getTopLeft().y;
				else if (bounds.getBottomLeft().y > currentV + clientArea.height)
					scrollV = bounds.getBottomLeft().y  - clientArea.height;
			} else
				scrollV = bounds.getTopLeft().y;
		}

		if (scrollH == -1 && scrollV == -1) return;

		if (scrollH != -1 && scrollV == -1)
			this.scrollToX(scrollH);
		else if (scrollH == -1 && scrollV != -1)
			this.scrollToY(scrollV);
		else
			this.scrollTo(scrollH, scrollV);
	}

}
