/*
 * Paints selection handles around a figure. For a TEdge it places one small square at the start
 * point, chosen by the edge's direction, and one at the end point; for any other figure it places
 * a square inside each of the four corners of its bounds. Every handle comes from one shared
 * static square that is moved into place, filled, outlined and then moved back to the origin. Each
 * following translation assumes the square starts at the origin again, so every move needs its
 * matching move back.
 */
package com.garvero.eclipse.frontend.util;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A simple border that surrounds the existing graphic and consists of four
 * black connectors
 *
 */
public class TSelectionBorder extends AbstractBorder {
    /**
     * Handle size in pixels. The insets and the square below are built from it once, when the
     * class loads, so assigning a new value later does not resize them.
     */
    public static int offset = 6;

    /**
     * Space reserved on every side of the figure for the handles.
     */
    protected static Insets insets = new Insets(offset);

    /**
     * The one square used for every handle. It is moved temporarily during painting and is always
     * returned to the origin afterwards.
     */
    private static PointList connector = new PointList();

    private static Insets fi = new Insets(offset / 2);
    static {
        // Square from (0,0) to (6,6), with its top-left corner at the origin.
        connector.addPoint(0, 0);
        connector.addPoint(offset, 0);
        connector.addPoint(offset, offset);
        connector.addPoint(0, offset);
    }

    /**
     * @see org.eclipse.draw2d.Border#getInsets(org.eclipse.draw2d.IFigure)
     */
    public Insets getInsets(IFigure figure) {
        // Return the insets with the according dimension
        return insets;
    }

    /**
     * @see org.eclipse.draw2d.Border#paint(org.eclipse.draw2d.IFigure,
     *      org.eclipse.draw2d.Graphics, org.eclipse.draw2d.geometry.Insets)
     */
    public void paint(IFigure figure, Graphics g, Insets in) {
        // Bounds shrunk by the given insets. Only the corner handles use them; edge handles use
        // the edge's own points.
        Rectangle r = figure.getBounds().getCropped(in);

        // Handles are filled black and outlined in white.
        g.setForegroundColor(ColorConstants.white);
        g.setBackgroundColor(ColorConstants.black);
        // If we are dealing with an edge,
        if (figure instanceof TEdge) {
            Point first = ((TEdge)figure).getFirstExtremity();
            Point last  = ((TEdge)figure).getLastExtremity();
            
            // Start handle: for 's' the square spans from first.x-3 to first.x+3 and extends 6
            // pixels down from the point. For 'e' it spans first.y-3 to first.y+3 and extends
            // right. Any other direction gets no start handle.
            switch (((TEdge)figure).getDirection()) {
                case 's':
        		    connector.translate(first.x - offset/2, first.y)  ;
        		    g.fillPolygon(connector);
        		    g.drawPolygon(connector);
        		    connector.translate(-first.x + offset/2, -first.y);
        			break;
                case 'e':
            		connector.translate(first.x, first.y - offset/2)  ;
            		g.fillPolygon(connector);
            		g.drawPolygon(connector);
            		connector.translate(-first.x, -first.y + offset/2);
            		break;
                default:
                    break;
            };
            
            // The end handle is always drawn. It ends at last.x and is centred vertically on the
            // point, from last.y-3 to last.y+3.
            connector.translate(last.x - offset, last.y - offset/2);
            g.fillPolygon(connector);
            g.drawPolygon(connector);
            connector.translate(-last.x + offset, -last.y + offset/2);
            
        } else {
            // For all other figures, paint four Black squares to the edges of
            // the
            // calling figure
            // top left
            connector.translate(r.x, r.y);
            g.fillPolygon(connector);
            g.drawPolygon(connector);
            connector.translate(-r.x, -r.y);

            // top right
            connector.translate(r.x + r.width - offset, r.y);
            g.fillPolygon(connector);
            g.drawPolygon(connector);
            connector.translate(-(r.x + r.width - offset), -r.y);

            // bottom left
            connector.translate(r.x, r.y + r.height - offset);
            g.fillPolygon(connector);
            g.drawPolygon(connector);
            connector.translate(-r.x, -(r.y + r.height - offset));

            // bottom right
            connector.translate(r.x + r.width - offset, r.y + r.height - offset);
            g.fillPolygon(connector);
            g.drawPolygon(connector);
            // The final move back leaves the square at the origin for the next paint.
            connector.translate(-(r.x + r.width - offset), -(r.y + r.height
                    - offset));
        }
    }
}
