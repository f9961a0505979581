/*
 * Draws a connector between two TBox figures of a TDiagram as a draw2d Polyline made of
 * axis-parallel segments. Each end is a DiagramEdgeEnd holding its box and an attach point
 * relative to that box. autoAttach places both points from the boxes' geometry and moves them off
 * points used by other ends. fixAttach snaps them onto a side, and navigate turns them into a
 * string of compass steps. The drawn line comes from such a string: initializePath turns it into
 * points, addArrow or addOne may add end marks, and finalizePath appends the path reversed and
 * hands the list to setPoints.
 */
package com.garvero.eclipse.frontend.util;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class TEdge extends Polyline {

    // Ends'style
    public static final int eesNone = 0;
    public static final int eesArrow = 1;
    public static final int eesOne = 2;
    public static final int eesMany = 3;

    /**
     * dirVert marks an end on the left or right side of its box (a vertical side) and dirHorz one
     * on the top or bottom; findIntersect writes these into Intersection.dir and autoAttach
     * compares against them.
     */
    private static final int crnLow = 0, crnHigh = 1, dirHorz = 0, dirVert = 1;

    /**
     * Position names passed to addArrow and addOne; any string other than FIRST_POINT selects the
     * last point.
     */
    public static final String FIRST_POINT = "first_point";
    public static final String LAST_POINT = "last_point";
    /**
     * getObjectToSelect returns the part of the tag after the first occurrence of this marker.
     */
    public static final String SEPARATOR = "&#0013;";

    private static final String FALL_THROUGH = "follows";
    private static final String PERFORM = "calls";
    private static final String GOTO = "jumps";

    /**
     * Static, so italic caption fonts are shared by every edge; addCaption1 keys them by base font
     * name and height only.
     */
    private static final HashMap<String, Font> fontCache = new HashMap<String, Font>();

    /**
     * A point on a box side plus dirHorz or dirVert; findIntersect writes it only when the attach
     * point lies outside the box, so callers seed it with fallback values.
     */
    class Intersection {
        public int x, y, dir;
    }

    /**
     * One end of the edge: the box it touches, the owning edge, an end style and an attach point
     * relative to the box's top-left corner, which may lie outside the box to mark the side the
     * edge leaves from.
     */
    class DiagramEdgeEnd {

        public TBox box;
        public TEdge edge;
        private int style = 0;
        /**
         * attachX and attachY are offsets from box.getLeft() and box.getTop(); a negative value,
         * or one beyond the width or height, places the end past that side.
         */
        private int index, attachX, attachY;

        public int getAttachX() {
            return attachX;
        }

        public void setAttachX(int _attachX) {
            if (attachX == _attachX)
                return;
            attachX = _attachX;
        }

        public int getAttachY() {
            return attachY;
        }

        public void setAttachY(int _attachY) {
            if (attachY == _attachY)
                return;
            attachY = _attachY;
        }

        public int getStyle() {
            return style;
        }

        public void setStyle(int _style) {
            style = _style;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int _index) {
            index = _index;
        }

        /**
         * Projects the attach point onto the side it lies beyond, testing left, right, top, then
         * bottom in that order. Example: a box at left 10, top 20 and width 100 with attach (-1,
         * 30) gives (10, 50) and dirVert. An attach point within the box's bounds, edges included,
         * matches no branch and leaves every field of intersection as passed in.
         */
        public void findIntersect(Intersection intersection) {
            if (attachX < 0) {
                intersection.y = attachY + box.getTop();
                intersection.x = box.getLeft();
                intersection.dir = dirVert;
            } else if (attachX > box.getWidth()) {
                intersection.y = attachY + box.getTop();
                intersection.x = box.getLeft() + box.getWidth();
                intersection.dir = dirVert;
            } else if (attachY < 0) {
                intersection.x = attachX + box.getLeft();
                intersection.y = box.getTop();
                intersection.dir = dirHorz;
            } else if (attachY > box.getHeight()) {
                intersection.x = attachX + box.getLeft();
                intersection.y = box.getTop() + box.getHeight();
                intersection.dir = dirHorz;
            }
        }

        /**
         * Moves the attach point onto the nearest side by splitting the box along its two
         * diagonals into top, bottom, left and right triangles. The side coordinate keeps a value
         * already beyond that side and otherwise becomes the side itself. The other coordinate is
         * clamped to the box. Example: a 100 by 40 box with attach (90, 5) falls in the right
         * triangle and becomes (100, 5).
         */
        public void fixAttach() {

            boolean up1, up2;
            int centerX, centerY;
            int X, Y;

            X = (attachX * 4) / 4;
            Y = (attachY * 4) / 4;
            centerX = box.getLeft() + box.getWidth() / 2;
            centerY = box.getTop() + box.getHeight() / 2;

            // With y growing downward, up1 is true above the diagonal from bottom-left (0, h) to
            // top-right (w, 0), and up2 is true above the diagonal from (0, 0) to (w, h).
            up1 = box.getHeight() * X + box.getWidth() * (Y - box.getHeight()) < 0;
            up2 = -box.getHeight() * X + box.getWidth() * Y < 0;

            // The four sign combinations select the top, bottom, left and right triangles, in that
            // order.
            if (up1 && up2) {
                attachX = (X < 0 ? 0 : (X > box.getWidth() - 0 ? box.getWidth() - 0 : X));
                // Double(-0.5).intValue() truncates toward zero to 0, so attachY stays as is when
                // already negative and otherwise becomes 0, the top side; the + 0.5 forms below
                // likewise truncate to exactly the height or width.
                attachY = new Double(Y < -0.5 ? Y : -0.5).intValue();
            } else if (!up1 && !up2) {
                attachX = (X < 0 ? 0 : (X > box.getWidth() - 0 ? box.getWidth() - 0 : X));
                attachY =
                        new Double(Y > box.getHeight() + 0.5 ? Y : box.getHeight() + 0.5)
                                .intValue();
            } else if (up1 && !up2) {
                attachX = new Double(X < -0.5 ? X : -0.5).intValue();
                attachY = (Y < 0 ? 0 : (Y > box.getHeight() - 0 ? box.getHeight() - 0 : Y));
            } else {
                attachX =
                        new Double(X > box.getWidth() + 0.5 ? X : box.getWidth() + 0.5).intValue();
                attachY = (Y < 0 ? 0 : (Y > box.getHeight() - 0 ? box.getHeight() - 0 : Y));
            }
        }
    };

    /**
     * The constructor registers the edge with this diagram; addCaption1 adds labels to it, and
     * selection asks it to reveal the edge.
     */
    private TDiagram diagram = null;

    /**
     * The path built by navigate starts at ee1 and ends at ee2. setBox1 and setBox2 must give both
     * ends a box before autoAttach, navigate or fixAttach run, since those dereference box.
     */
    public DiagramEdgeEnd ee1 = new DiagramEdgeEnd();
    public DiagramEdgeEnd ee2 = new DiagramEdgeEnd();

    private Color color = ColorConstants.black;

    /**
     * Points handed to setPoints by finalizePath: the path from initializePath, then any end
     * marks, then the reversed copy.
     */
    private PointList nonselection = new PointList();
    private PointList selection = null;
    /**
     * Copies of the path points from last to first, taken in initializePath before any end mark is
     * added.
     */
    private PointList reverse = new PointList();
    /**
     * First and last path points from initializePath, used to place captions; they stay null until
     * initializePath runs.
     */
    private Point firstExtremity = null;
    private Point lastExtremity = null;

    /**
     * Compass letters of the first and last step tokens read by initializePath; they orient
     * arrows, the one mark and the caption.
     */
    private char startingDirection;
    private char endingDirection;

    /**
     * Shown only while selected; setFigureSelected installs and removes it.
     */
    protected Border border = new TSelectionBorder();

    private String key = "";
    private String tag = "";
    /**
     * Step string built by navigate in the colon-separated form initializePath reads, with amounts
     * in box coordinates rather than multiplied by six.
     */
    private String path = "";

    /**
     * Pen position after the last step appended by startPath or lineTo.
     */
    int prevX, prevY;
    private boolean navigating = false;

    /**
     * The edge joins the diagram as soon as it is created, before any box or path is set.
     */
    public TEdge(TDiagram parent) {
        super();
        diagram = parent;
        diagram.addEdge(this);
    }

    /**
     * Parses a path such as "2:3:e4:s1". The first two tokens are the start x and y, and each
     * later token is a compass letter plus a length, every number multiplied by six and truncated.
     * That example yields (12, 18), (36, 18) and (36, 24). Points accumulate in nonselection, so a
     * second call appends a second path.
     */
    public void initializePath(String _path) {

        StringTokenizer st = new StringTokenizer(_path, ":");
        Point start = new Point();

        int c = 0, x = 0, y = 0;
        char tempDirection = 'u';

        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            c++;
            if (c == 1) {
                // x and y keep the running pen position; each step moves one coordinate and adds
                // the new point. A malformed number makes Double.valueOf throw
                // NumberFormatException, leaving the points parsed so far in place.
                x = (int) (Double.valueOf(s) * 6.0);
                start.x = x;
            } else if (c == 2) {
                y = (int) (Double.valueOf(s) * 6.0);
                start.y = y;
                nonselection.addPoint(start);
            } else {
                // A letter other than e, n, s or w adds no point but still counts as a step, so it
                // can set startingDirection and becomes endingDirection if it is last.
                tempDirection = s.charAt(0);
                switch (tempDirection) {
                    case 'e':
                        x += (int) (Double.valueOf(s.substring(1)) * 6.0);
                        nonselection.addPoint(x, y);
                        break;
                    case 'n':
                        y -= (int) (Double.valueOf(s.substring(1)) * 6.0);
                        nonselection.addPoint(x, y);
                        break;
                    case 's':
                        y += (int) (Double.valueOf(s.substring(1)) * 6.0);
                        nonselection.addPoint(x, y);
                        break;
                    case 'w':
                        x -= (int) (Double.valueOf(s.substring(1)) * 6.0);
                        nonselection.addPoint(x, y);
                        break;
                }
                if (c == 3)
                    startingDirection = s.charAt(0);
            }
        }

        // With only the two coordinate tokens no step runs, so endingDirection becomes 'u' while
        // startingDirection keeps its previous value.
        endingDirection = tempDirection;

        // retrieving the first and last point of all the points (the starting and
        // ending point)
        firstExtremity = nonselection.getFirstPoint();
        lastExtremity = nonselection.getLastPoint();

        // building the list of points in reverse order
        for (int i = nonselection.size() - 1; i >= 0; i--)
            reverse.addPoint(nonselection.getPoint(i).getCopy());

    } // endInitializePath

    /**
     * Must follow initializePath and any addArrow or addOne call. Appending the reversed points
     * makes the list walk the path out and back, so the polygon filled by fillShape closes with a
     * zero-length edge instead of cutting from the last point to the first.
     */
    public void finalizePath() {

        nonselection.addAll(reverse);

        setPoints(nonselection);
        setForegroundColor(color);
        setBackgroundColor(color);
        // Colour is applied only here and on deselection, so a later setColor shows only after
        // setFigureSelected(false).
        setOpaque(true);

    } // endFinalizePath

    /**
     * Resets path to "X:Y:" and moves the pen there, discarding earlier steps; navigate calls it
     * at most once per run.
     */
    private void startPath(int X, int Y) {
        path = String.valueOf(X) + ":" + String.valueOf(Y) + ":";
        prevX = X;
        prevY = Y;
    }

    private void contPath(String stepDir, int amount) {
        path = path + stepDir + String.valueOf(amount) + ":";
    } // contPath

    // assumes that there is a straight line between prevX, prevY and X, Y
    private void lineTo(int X, int Y) {
        // Only one axis is recorded: equal x gives a south or north step, otherwise an east or
        // west step of the x difference. Example: from (10, 10), lineTo(10, 40) appends "s30:",
        // and a call to the current position appends "n0:".
        if (prevX == X) {
            if (prevY < Y)
                contPath("s", Y - prevY);
            else if (prevY >= Y)
                contPath("n", prevY - Y);
        } else if (prevX < X)
            contPath("e", X - prevX);
        else if (prevX >= X)
            contPath("w", prevX - X);

        prevX = X;
        prevY = Y;
    }

    /**
     * navigating is set here and cleared on every return, so only a nested call returns at once
     * and later calls rebuild path.
     */
    public void navigate() {

        if (navigating)
            return;
        navigating = true;

        // Attach points become absolute here as x1e, y1e and x2e, y2e; the box rectangles span
        // x11..x12, y11..y12 and x21..x22, y21..y22.
        TBox b1 = ee1.box;
        TBox b2 = ee2.box;

        // Coordinate dei box da connettere
        int x11 = b1.getLeft(), x12 = b1.getLeft() + b1.getWidth();
        int y11 = b1.getTop(), y12 = b1.getTop() + b1.getHeight();

        int x1e = b1.getLeft() + ee1.getAttachX(), y1e = b1.getTop() + ee1.getAttachY();

        int x21 = b2.getLeft(), x22 = b2.getLeft() + b2.getWidth();
        int y21 = b2.getTop(), y22 = b2.getTop() + b2.getHeight();

        int x2e = b2.getLeft() + ee2.getAttachX(), y2e = b2.getTop() + ee2.getAttachY();

        // Coordinate direzioni da seguire
        int x1d, y1d, x2d, y2d;

        // Picks the side end 1 leaves from and its outward unit direction: beyond a side, or
        // exactly on it, with each side owning one corner so a corner matches a single side. The
        // path starts where the attach point projects onto that side, e.g. (-5, 10) on a box at
        // the origin starts at (x11, y1e).
        if (x1e < x11 || y1e > y11 && y1e <= y12 && x1e == x11) {
            x1d = -1;
            y1d = 0;
            startPath(x11, y1e);
        } else if (x1e > x12 || y1e >= y11 && y1e < y12 && x1e == x12) {
            x1d = 1;
            y1d = 0;
            startPath(x12, y1e);
        } else if (y1e < y11 || x1e >= x11 && x1e < x12 && y1e == y11) {
            x1d = 0;
            y1d = -1;
            startPath(x1e, y11);
        } else if (y1e > y12 || x1e > x11 && x1e <= x12 && y1e == y12) {
            x1d = 0;
            y1d = 1;
            startPath(x1e, y12);
        } else {
            // An attach point strictly inside box 1 yields no route: path and both attach points
            // stay as they were.
            navigating = false;
            return;
        }

        // Same side test for end 2; its side point is reached by the closing step after the middle
        // route.
        if (x2e < x21 || y2e > y21 && y2e <= y22 && x2e == x21) {
            x2d = -1;
            y2d = 0;
        } else if (x2e > x22 || y2e >= y21 && y2e < y22 && x2e == x22) {
            x2d = 1;
            y2d = 0;
        } else if (y2e < y21 || x2e >= x21 && x2e < x22 && y2e == y21) {
            x2d = 0;
            y2d = -1;
        } else if (y2e > y22 || x2e > x21 && x2e <= x22 && y2e == y22) {
            x2d = 0;
            y2d = 1;
        } else {
            // startPath has already run here, so an end 2 strictly inside its box leaves path
            // holding only the start coordinates.
            navigating = false;
            return;
        }

        // A zero dot product means one end leaves horizontally and the other vertically. When both
        // attach points coincide, the route is a single step to that point.
        if (x1d * x2d + y1d * y2d == 0) {
            if (x1e == x2e && y1e == y2e)
                lineTo(x1e, y1e);
            else if (y1d != 0)
                if (y1e == y2e) {
                    // When the attach points share a row or column, one end's attach coordinate is
                    // rewritten in its box's frame to match the other end, and one step is taken.
                    // The local x1e, y1e, x2e and y2e keep their earlier values for the rest of
                    // the run.
                    ee2.setAttachX(x1e - b2.getLeft());
                    lineTo(x1e, y1e);
                } else if (x1e == x2e) {
                    ee1.setAttachY(y2e - b1.getTop());
                    lineTo(x1e, y2e);
                } else {
                    // General case with end 1 leaving vertically: step to end 1's attach point,
                    // across that row to end 2's column, then down or up to end 2's attach point.
                    lineTo(x1e, y1e);
                    lineTo(x2e, y1e);
                    lineTo(x2e, y2e);
                }
            else if (y1e == y2e) {
                ee1.setAttachX(x2e - b1.getLeft());
                lineTo(x2e, y1e);
            } else if (x1e == x2e) {
                ee2.setAttachY(y1e - b2.getTop());
                lineTo(x1e, y1e);
            } else {
                lineTo(x1e, y1e);
                lineTo(x1e, y2e);
                lineTo(x2e, y2e);
            }
        } else {
            int xc, yc;
            // Parallel directions. Opposite vertical directions, with box 2's bottom further along
            // end 1's direction than box 1's, get a Z route through the row halfway between the
            // attach points. Example: y1e 100 going down and y2e 200 going up give yc 150, and
            // both attach y values move to that row.
            if (x1d == 0 && x2d == 0 && y1d * y2d < 0 && y1d * (y22 - y12) > 0) {
                yc = (y1e + y2e) / 2;
                lineTo(x1e, yc);
                ee1.setAttachY(yc - b1.getTop());
                lineTo(x2e, (y1e + y2e) / 2);
                ee2.setAttachY(yc - b2.getTop());
            } else if (y1d == 0 && y2d == 0 && x1d * x2d < 0 && x1d * (x22 - x12) > 0) {
                // Horizontal counterpart: the route turns in the column halfway between the two
                // attach x values.
                xc = (x1e + x2e) / 2;
                lineTo(xc, y1e);
                ee1.setAttachX(xc - b1.getLeft());
                lineTo(xc, y2e);
                ee2.setAttachX(xc - b2.getLeft());
            } else {
                // Same direction, or opposite but not facing: a U route through whichever attach
                // row or column lies further along end 1's direction. Example: ends both going up
                // from y 80 and y 50 share yc 50, and both attach points are moved onto it.
                if (y1d != 0) {
                    if (y1d < 0) {
                        yc = y1e < y2e ? y1e : y2e;
                        lineTo(x1e, yc);
                        lineTo(x2e, yc);
                    } else {
                        yc = y1e > y2e ? y1e : y2e;
                        lineTo(x1e, yc);
                        lineTo(x2e, yc);
                    }
                    ee1.setAttachY(yc - b1.getTop());
                    ee2.setAttachY(yc - b2.getTop());
                } else {
                    if (x1d < 0) {
                        xc = x1e < x2e ? x1e : x2e;
                        lineTo(xc, y1e);
                        lineTo(xc, y2e);
                    } else {
                        xc = x1e > x2e ? x1e : x2e;
                        lineTo(xc, y1e);
                        lineTo(xc, y2e);
                    }
                    ee1.setAttachX(xc - b1.getLeft());
                    ee2.setAttachX(xc - b2.getLeft());
                }
            }
        }

        // Closing step from end 2's attach point onto the side picked for it, mirroring the start.
        if (x2d < 0)
            lineTo(x21, y2e);
        else if (x2d > 0)
            lineTo(x22, y2e);
        else if (y2d < 0)
            lineTo(x2e, y21);
        else
            lineTo(x2e, y22);
        navigating = false;
    }

    /**
     * Math.random() lies in [0, 1), so the result runs from 1 to n - 2 for n of 3 or more, and n
     * of 2 gives 1; n = 20 gives 1 to 18.
     */
    private int sideRnd(int n) {
        // n intero, restituisce un intero compreso tra 1 e n-2 estremi inclusi
        return new Double(1 + Math.random() * (n - 2)).intValue();
    } // sideRndEnd

    /**
     * Chooses attach points from the boxes' geometry, spreads them away from other ends projecting
     * onto the same point, then calls fixAttach, which snaps both onto sides and runs navigate.
     * Placement differs for a loop on one box, for centres sharing a column or row, and for the
     * general case along the line between the centres.
     */
    public void autoAttach() {

        TBox b1 = ee1.box;
        TBox b2 = ee2.box;

        // Loop on one box: both ends go the same random distance past the right side. Their y
        // offsets lie symmetrically around half the box width, one below and one above, so
        // repeated calls place the loop differently.
        if (b1.equals(b2)) {
            int offsetX = sideRnd(b1.getWidth() / 2);
            int offsetY = sideRnd(b1.getWidth() / 2);
            ee1.setAttachX(b1.getWidth() + offsetX);
            ee2.setAttachX(b1.getWidth() + offsetX);
            ee1.setAttachY(b1.getWidth() / 2 + offsetY);
            ee2.setAttachY(b1.getWidth() / 2 - offsetY);
        } else {
            // Centres use integer halves before widening to double, so a width of 15 adds 7.
            double xc1 = b1.getLeft() + b1.getWidth() / 2;
            double xc2 = b2.getLeft() + b2.getWidth() / 2;
            double yc1 = b1.getTop() + b1.getHeight() / 2;
            double yc2 = b2.getTop() + b2.getHeight() / 2;
            double bottom1 = b1.getTop() + b1.getHeight();
            double bottom2 = b2.getTop() + b2.getHeight();
            double right1 = b1.getLeft() + b1.getWidth(), right2 = b2.getLeft() + b2.getWidth();

            // Centres in one column: both ends use that column, and each y lies halfway across the
            // vertical gap, above its box when that box is the lower one and below it otherwise.
            // Example: box 1 top 100 and box 2 bottom 60 give ee1 attach y -20, which is 20 above
            // box 1.
            if (xc1 == xc2) {
                ee1.setAttachX(new Double(xc1 - b1.getLeft()).intValue());
                ee2.setAttachX(new Double(xc1 - b2.getLeft()).intValue());
                ee1.setAttachY(
                        new Double(
                                        yc1 > yc2
                                                ? -(b1.getTop() - bottom2) / 2
                                                : (b1.getHeight() + (b2.getTop() - bottom1) / 2))
                                .intValue());
                ee2.setAttachY(
                        new Double(
                                        yc2 > yc1
                                                ? -(b2.getTop() - bottom1) / 2
                                                : (b2.getHeight() + (b1.getTop() - bottom2) / 2))
                                .intValue());
            } else {
                // Centres in one row: the horizontal counterpart, each x halfway across the gap
                // between the left box's right side and the right box's left side.
                if (yc1 == yc2) {
                    ee1.setAttachX(
                            new Double(
                                            xc2 > xc1
                                                    ? b1.getWidth() + (b2.getLeft() - right1) / 2
                                                    : -(b1.getLeft() - right2) / 2)
                                    .intValue());
                    ee2.setAttachX(
                            new Double(
                                            xc2 > xc1
                                                    ? -(b2.getLeft() - right1) / 2
                                                    : b2.getWidth() + (b1.getLeft() - right2) / 2)
                                    .intValue());
                    ee1.setAttachY(new Double(yc1 - b1.getTop()).intValue());
                    ee2.setAttachY(new Double(yc1 - b2.getTop()).intValue());
                } else {
                    double X, Y;
                    // Slope of the line through both centres; both centre coordinates differ in
                    // this branch, so it is finite and not zero.
                    double k = (yc1 - yc2) / (xc1 - xc2); // coeff angolare
                    // Each quadrant crosses the centre line with box 1's sides facing box 2 (X on
                    // the horizontal one, Y on the vertical one). If X lands on that horizontal
                    // side, end 1 goes there with y halfway into the vertical gap; otherwise it
                    // goes on the vertical side, halfway into the horizontal gap. End 2 is found
                    // the same way from box 2's facing sides but takes end 1's absolute y or x, so
                    // both meet in the same gap.
                    if (xc1 > xc2) {
                        if (yc1 > yc2) {
                            // Box 2 lies up and to the left: box 1's top and left sides against
                            // box 2's bottom and right sides.
                            X = (xc1 + 1 / k * (b1.getTop() - yc1)) * 2 / 2;
                            Y = (yc1 + k * (b1.getLeft() - xc1)) * 2 / 2;
                            ee1.setAttachX(
                                    new Double(
                                                    (X >= b1.getLeft()
                                                            ? X - b1.getLeft()
                                                            : -(b1.getLeft() - right2) / 2))
                                            .intValue());
                            ee1.setAttachY(
                                    new Double(
                                                    (X >= b1.getLeft()
                                                            ? -(b1.getTop() - bottom2) / 2
                                                            : Y - b1.getTop()))
                                            .intValue());
                            ee1.setAttachX(
                                    ee1.getAttachX() == 0
                                            ? 0
                                            : (ee1.getAttachX() == b1.getWidth()
                                                    ? b1.getWidth() - 0
                                                    : ee1.getAttachX()));
                            ee1.setAttachY(
                                    ee1.getAttachY() == 0
                                            ? 0
                                            : (ee1.getAttachY() == b1.getHeight()
                                                    ? b1.getHeight() - 0
                                                    : ee1.getAttachY()));
                            X =
                                    (xc1
                                                    + 1
                                                            / k
                                                            * (b2.getTop()
                                                                    + b2.getHeight()
                                                                    - yc1))
                                            * 2
                                            / 2;
                            Y =
                                    (yc1
                                                    + k
                                                            * (b2.getLeft()
                                                                    + b2.getWidth()
                                                                    - xc1))
                                            * 2
                                            / 2;
                            ee2.setAttachX(
                                    new Double(
                                                    (X < b2.getLeft() + b2.getWidth()
                                                            ? X - b2.getLeft()
                                                            : b1.getLeft()
                                                                    + ee1.getAttachX()
                                                                    - b2.getLeft()))
                                            .intValue());
                            ee2.setAttachY(
                                    new Double(
                                                    (X < b2.getLeft() + b2.getWidth()
                                                            ? b1.getTop()
                                                                    + ee1.getAttachY()
                                                                    - b2.getTop()
                                                            : Y - b2.getTop()))
                                            .intValue());
                        } else {
                            // Box 2 lies down and to the left: box 1's bottom and left sides
                            // against box 2's top and right sides.
                            X = (xc1 + 1 / k * (b1.getTop() + b1.getHeight() - yc1)) * 2 / 2;
                            Y = (yc1 + k * (b1.getLeft() - xc1)) * 2 / 2;
                            ee1.setAttachX(
                                    new Double(
                                                    (X >= b1.getLeft()
                                                            ? X - b1.getLeft()
                                                            : -(b1.getLeft() - right2) / 2))
                                            .intValue());
                            ee1.setAttachY(
                                    new Double(
                                                    (X >= b1.getLeft()
                                                            ? (b1.getHeight()
                                                                    + (b2.getTop() - bottom1) / 2)
                                                            : Y - b1.getTop()))
                                            .intValue());
                            ee1.setAttachX(
                                    ee1.getAttachX() == 0
                                            ? 0
                                            : (ee1.getAttachX() == b1.getWidth()
                                                    ? b1.getWidth() - 0
                                                    : ee1.getAttachX()));
                            ee1.setAttachY(
                                    ee1.getAttachY() == 0
                                            ? 0
                                            : (ee1.getAttachY() == b1.getHeight()
                                                    ? b1.getHeight() - 0
                                                    : ee1.getAttachY()));
                            X = (xc1 + 1 / k * (b2.getTop() - yc1)) * 2 / 2;
                            Y =
                                    (yc1
                                                    + k
                                                            * (b2.getLeft()
                                                                    + b2.getWidth()
                                                                    - xc1))
                                            * 2
                                            / 2;
                            ee2.setAttachX(
                                    new Double(
                                                    (X < b2.getLeft() + b2.getWidth()
                                                            ? X - b2.getLeft()
                                                            : b1.getLeft()
                                                                    + ee1.getAttachX()
                                                                    - b2.getLeft()))
                                            .intValue());
                            ee2.setAttachY(
                                    new Double(
                                                    (X < b2.getLeft() + b2.getWidth()
                                                            ? b1.getTop()
                                                                    + ee1.getAttachY()
                                                                    - b2.getTop()
                                                            : Y - b2.getTop()))
                                            .intValue());
                        }
                    } else {
                        // Box 2 lies up and to the right: box 1's top and right sides against box
                        // 2's bottom and left sides.
                        if (yc1 > yc2) {
                            X = (xc1 + 1 / k * (b1.getTop() - yc1)) * 2 / 2;
                            Y = (yc1 + k * (b1.getLeft() + b1.getWidth() - xc1)) * 2 / 2;
                            ee1.setAttachX(
                                    new Double(
                                                    (X <= b1.getLeft() + b1.getWidth()
                                                            ? X - b1.getLeft()
                                                            : (b1.getWidth()
                                                                    + (b2.getLeft() - right1) / 2)))
                                            .intValue());
                            ee1.setAttachY(
                                    new Double(
                                                    (X <= b1.getLeft() + b1.getWidth()
                                                            ? -(b1.getTop() - bottom2) / 2
                                                            : Y - b1.getTop()))
                                            .intValue());
                            ee1.setAttachX(
                                    ee1.getAttachX() == 0
                                            ? 0
                                            : (ee1.getAttachX() == b1.getWidth()
                                                    ? b1.getWidth() - 0
                                                    : ee1.getAttachX()));
                            ee1.setAttachY(
                                    new Double(
                                                    ee1.getAttachY() == 0
                                                            ? 0
                                                            : (ee1.getAttachY() == b1.getHeight()
                                                                    ? b1.getHeight() - 0
                                                                    : ee1.getAttachY()))
                                            .intValue());
                            X =
                                    (xc1
                                                    + 1
                                                            / k
                                                            * (b2.getTop()
                                                                    + b2.getHeight()
                                                                    - yc1))
                                            * 2
                                            / 2;
                            Y = (yc1 + k * (b2.getLeft() - xc1)) * 2 / 2;
                            ee2.setAttachX(
                                    new Double(
                                                    (X > b2.getLeft()
                                                            ? X - b2.getLeft()
                                                            : b1.getLeft()
                                                                    + ee1.getAttachX()
                                                                    - b2.getLeft()))
                                            .intValue());
                            ee2.setAttachY(
                                    new Double(
                                                    (X > b2.getLeft()
                                                            ? b1.getTop()
                                                                    + ee1.getAttachY()
                                                                    - b2.getTop()
                                                            : Y - b2.getTop()))
                                            .intValue());
                        } else {
                            // Box 2 lies down and to the right: box 1's bottom and right sides
                            // against box 2's top and left sides.
                            X = (xc1 + 1 / k * (b1.getTop() + b1.getHeight() - yc1)) * 2 / 2;
                            Y = (yc1 + k * (b1.getLeft() + b1.getWidth() - xc1)) * 2 / 2;
                            ee1.setAttachX(
                                    new Double(
                                                    (X <= b1.getLeft() + b1.getWidth()
                                                            ? X - b1.getLeft()
                                                            : (b1.getWidth()
                                                                    + (b2.getLeft() - right1) / 2)))
                                            .intValue());
                            ee1.setAttachY(
                                    new Double(
                                                    (X <= b1.getLeft() + b1.getWidth()
                                                            ? (b1.getHeight()
                                                                    + (b2.getTop() - bottom1) / 2)
                                                            : Y - b1.getTop()))
                                            .intValue());
                            ee1.setAttachX(
                                    ee1.getAttachX() == 0
                                            ? 0
                                            : (ee1.getAttachX() == b1.getWidth()
                                                    ? b1.getWidth() - 0
                                                    : ee1.getAttachX()));
                            ee1.setAttachY(
                                    ee1.getAttachY() == 0
                                            ? 0
                                            : (ee1.getAttachY() == b1.getHeight()
                                                    ? b1.getHeight() - 0
                                                    : ee1.getAttachY()));
                            X = (xc1 + 1 / k * (b2.getTop() - yc1)) * 2 / 2;
                            Y = (yc1 + k * (b2.getLeft() - xc1)) * 2 / 2;
                            ee2.setAttachX(
                                    new Double(
                                                    (X > b2.getLeft()
                                                            ? X - b2.getLeft()
                                                            : b1.getLeft()
                                                                    + ee1.getAttachX()
                                                                    - b2.getLeft()))
                                            .intValue());
                            ee2.setAttachY(
                                    new Double(
                                                    (X > b2.getLeft()
                                                            ? b1.getTop()
                                                                    + ee1.getAttachY()
                                                                    - b2.getTop()
                                                            : Y - b2.getTop()))
                                            .intValue());
                        }
                    }
                }
            }
        }

        // Here we check to see if there are more than one edge on the same attachment point
        int iix, iiy;
        iix = 0;
        iiy = 0;

        // Where ee1 meets its box; a fresh Intersection leaves 0, 0 and dirHorz when ee1 lies
        // within the box's bounds.
        Intersection intersection = new Intersection();
        ee1.findIntersect(intersection);
        int ix = intersection.x;
        int iy = intersection.y;
        int dir = intersection.dir;

        int bstep = 1;

        int i = 0;
        boolean isChange;
        // Spreads ee1 from other ends of box 1 that project onto the same point. Each clash moves
        // ee1 one unit along its side, and the list is rescanned until a pass finds no clash. At
        // most two more passes run than box 1 has ends.
        do {
            isChange = false;
            for (int k = 0; k < b1.edgeEnds.size(); k++) {
                DiagramEdgeEnd ee = (DiagramEdgeEnd) b1.edgeEnds.get(k);
                if (ee.edge != this) {
                    Intersection otherIntersection = new Intersection();
                    // Seeding with the previous projection means an end lying within box 1's
                    // bounds is compared at the last projected point.
                    otherIntersection.x = iix;
                    otherIntersection.y = iiy;
                    ee.findIntersect(otherIntersection);
                    iix = otherIntersection.x;
                    iiy = otherIntersection.y;
                    if (ix == iix && iy == iiy) {
                        if (dir == dirVert) {
                            // bstep is only ever 1 or -1, so bstep / 2 is 0 and the perpendicular
                            // coordinate stays put; the sign flips when the next step would reach
                            // 0 or the side's length.
                            if (ee1.getAttachY() + bstep <= 0
                                    || ee1.getAttachY() + bstep >= b1.getHeight()) bstep = -bstep;
                            ee1.setAttachY(ee1.getAttachY() + bstep);
                            ee1.setAttachX(ee1.getAttachX() + bstep / 2);
                            iy += bstep;
                        } else {
                            if (ee1.getAttachX() + bstep <= 0
                                    || ee1.getAttachX() + bstep >= b1.getWidth()) bstep = -bstep;
                            ee1.setAttachX(ee1.getAttachX() + bstep);
                            ee1.setAttachY(ee1.getAttachY() + bstep / 2);
                            ix += bstep;
                        }
                        isChange = true;
                    }
                }
            }
            if (i > b1.edgeEnds.size()) break;
            i++;
        } while (isChange);

        // ee2 is projected onto box 2, seeded with ee1's final values, which remain when ee2 lies
        // within its box.
        intersection = new Intersection();
        intersection.x = ix;
        intersection.y = iy;
        intersection.dir = dir;
        ee2.findIntersect(intersection);
        ix = intersection.x;
        iy = intersection.y;
        dir = intersection.dir;

        bstep = 1;
        i = 0;
        // Same spreading for ee2 among box 2's ends; a horizontal move also flips bstep once ee2
        // reaches 0 or the width.
        do {
            isChange = false;
            for (int k = 0; k < b2.edgeEnds.size(); k++) {
                DiagramEdgeEnd ee = (DiagramEdgeEnd) b2.edgeEnds.get(k);
                if (ee.edge != this) {
                    Intersection otherIntersection = new Intersection();
                    otherIntersection.x = iix;
                    otherIntersection.y = iiy;
                    ee.findIntersect(otherIntersection);
                    iix = otherIntersection.x;
                    iiy = otherIntersection.y;
                    if (ix == iix && iy == iiy) {
                        if (dir == dirVert) {
                            if (ee2.getAttachY() + bstep <= 0
                                    || ee2.getAttachY() + bstep >= b2.getHeight()) bstep = -bstep;
                            ee2.setAttachY(ee2.getAttachY() + bstep);
                            ee2.setAttachX(ee2.getAttachX() + bstep / 2);
                            iy += bstep;
                        } else {
                            if (ee2.getAttachX() + bstep <= 0
                                    || ee2.getAttachX() + bstep >= b2.getWidth()) bstep = -bstep;
                            ee2.setAttachX(ee2.getAttachX() + bstep);
                            ee2.setAttachY(ee2.getAttachY() + bstep / 2);
                            ix += bstep;
                            if (ee2.getAttachX() <= 0 || ee2.getAttachX() >= b2.getWidth())
                                bstep = -bstep;
                        }
                        isChange = true;
                    }
                }
            }
            if (i > b1.edgeEnds.size() + 1) break;
            i++;
        } while (isChange);
        // Snaps both spread points onto their sides and routes the path.
        fixAttach();
        return;
    } // autoAttach

    /**
     * Order matters: navigate classifies each end by the side its attach point lies beyond or on,
     * so the points are snapped first; an attach point strictly inside a box would leave navigate
     * without a route.
     */
    public void fixAttach() {
        ee1.fixAttach();
        ee2.fixAttach();
        navigate();
    } // fixAttach

    /**
     * Fills the polygon of all points, closing from the last back to the first; with
     * finalizePath's out-and-back list that closing edge has zero length.
     */
    @Override
    protected void fillShape(Graphics g) {
        g.fillPolygon(getPoints());
    }

    /**
     * Appends an arrowhead at the chosen end: the decoration's points followed by the end point
     * again, so the outline goes round the head and returns. Call between initializePath and
     * finalizePath.
     */
    public void addArrow(String position) {
        PolygonDecoration deco = new PolygonDecoration();
        // Any position other than FIRST_POINT means the current last point of nonselection.
        Point p =
                position.equals(FIRST_POINT)
                        ? nonselection.getFirstPoint()
                        : nonselection.getLastPoint();

        deco.setLocation(p);

        // The rotation follows startingDirection at the first point and endingDirection at the
        // last. Letters other than n, s, w and e leave the decoration unrotated.
        switch (position.equals(FIRST_POINT) ? startingDirection : endingDirection) {
            // For each letter the first-point angle is half a turn from the last-point angle,
            // since the path leaves the first point in the starting direction but arrives at the
            // last point moving in the ending direction.
            case 'n':
                if (position.equals(FIRST_POINT)) deco.setRotation(90 * Math.PI / 180);
                else deco.setRotation(270 * Math.PI / 180);
                break;
            case 's':
                if (position.equals(FIRST_POINT)) deco.setRotation(270 * Math.PI / 180);
                else deco.setRotation(90 * Math.PI / 180);
                break;
            case 'w':
                if (position.equals(FIRST_POINT)) deco.setRotation(0 * Math.PI / 180);
                else deco.setRotation(180 * Math.PI / 180);
                break;
            case 'e':
                if (position.equals(FIRST_POINT)) deco.setRotation(180 * Math.PI / 180);
                else deco.setRotation(0 * Math.PI / 180);
                break;
        }
        nonselection.addAll(deco.getPoints());
        nonselection.addPoint(p);
    } // addArrow

    // to add the one symbol
    public void addOne(String position) {
        // Builds a short cross mark six units out from the chosen end, offset along
        // startingDirection for either end; its points go in right after the first point of the
        // list.
        Polyline deco = new Polyline();
        PointList tempList = new PointList();
        Point origin = new Point();
        Point originPos =
                position.equals(FIRST_POINT)
                        ? nonselection.getFirstPoint()
                        : nonselection.getLastPoint();

        // draw2d's Point.translate moves the point itself and returns it, so origin and originPos
        // are one object and each translate walks it. The mark runs from the centre to half the
        // border offset on one side, across to half on the other, and back to the centre. With
        // offset 8 and centre x 50, the recorded x values are 50, 46, 54 and 50.
        switch (startingDirection) {
            case 'n':
                origin = originPos.translate(0, -6);
                tempList.addPoint(origin);
                tempList.addPoint(origin.translate(-TSelectionBorder.offset / 2, 0));
                tempList.addPoint(origin.translate(TSelectionBorder.offset, 0));
                tempList.addPoint(origin.translate(-TSelectionBorder.offset / 2, 0));
                break;
            case 's':
                origin = originPos.translate(0, 6);
                tempList.addPoint(origin);
                tempList.addPoint(origin.translate(-TSelectionBorder.offset / 2, 0));
                tempList.addPoint(origin.translate(TSelectionBorder.offset, 0));
                tempList.addPoint(origin.translate(-TSelectionBorder.offset / 2, 0));
                break;
            case 'w':
                origin = originPos.translate(-6, 0);
                tempList.addPoint(origin);
                tempList.addPoint(origin.translate(0, -TSelectionBorder.offset / 2));
                tempList.addPoint(origin.translate(0, TSelectionBorder.offset));
                tempList.addPoint(origin.translate(0, -TSelectionBorder.offset / 2));
                break;
            case 'e':
                origin = originPos.translate(6, 0);
                tempList.addPoint(origin);
                tempList.addPoint(origin.translate(0, -TSelectionBorder.offset / 2));
                tempList.addPoint(origin.translate(0, TSelectionBorder.offset));
                tempList.addPoint(origin.translate(0, -TSelectionBorder.offset / 2));
                break;
        }
        deco.setPoints(tempList);
        tempList = deco.getPoints();
        // Inserting at i + 1 keeps the mark's order directly after the first point; with any other
        // startingDirection the list is empty and nothing is added.
        for (int i = 0; i < tempList.size(); i++) {
            nonselection.insertPoint(tempList.getPoint(i), i + 1);
        }
    } // addOne

    public void addMany() {
        PolylineDecoration deco = new PolylineDecoration();

        deco.setLocation(nonselection.getFirstPoint().translate(deco.getBounds().width, 0));
        deco.setForegroundColor(color);
        deco.setOpaque(true);
    } // addMany

    /**
     * Adds a label for the caption to the diagram beside the first path point, so initializePath
     * must have run. startingDirection picks the corner: above-right for n and e, below-right for
     * s, above-left for w; any other letter leaves it at 0, 0. Example: point (100, 50), a 40 by
     * 12 label and w give (55, 38, 40, 12), widened to (50, 38, 50, 12).
     */
    public void addCaption1(String caption) {

        Label label = new Label(caption);
        diagram.addFigure(label);

        Point p = getFirstExtremity();
        int hGap = 5, vGap = 0;
        int top = 0;
        int left = 0;
        int X = p.x, Y = p.y;

        // The font is one point smaller and italic, built from the first FontData of the current
        // font; it is made once for that font and shared by the captions.
        FontData base = getFont().getFontData()[0];
        // Keys ignore the base style, so plain and bold fonts of one name and size share one
        // cached italic font.
        String fontKey = base.getName() + "," + base.getHeight();
        Font newFont = fontCache.get(fontKey);
        if (newFont == null) {
            newFont = new Font(null, base.getName(), base.getHeight() - 1, SWT.ITALIC);
            fontCache.put(fontKey, newFont);
        }
        label.setFont(newFont);
        label.setForegroundColor(getColor());

        int width = label.getPreferredSize().width;
        int height = label.getPreferredSize().height;

        switch (startingDirection) {
            case 'n':
                top = Y - height - vGap;
                left = X + hGap;
                break;
            case 's':
                top = Y + vGap;
                left = X + hGap;
                break;
            case 'w':
                top = Y - height - vGap;
                left = X - width - hGap;
                break;
            case 'e':
                top = Y - height - vGap;
                left = X + hGap;
                break;
        }

        Rectangle bounds = new Rectangle(left, top, width, height);

        label.setBounds(bounds.getExpanded(new Insets(0, hGap, 0, hGap)));

    } // addCaption1

    public void addCaption2(String caption) {
        getLastExtremity();
    } // addCaption2

    public char getDirection() {
        return startingDirection;
    } // getDirection

    public Point getFirstExtremity() {
        return firstExtremity;
    }

    public Point getLastExtremity() {
        return lastExtremity;
    }

    public void setKey(String _key) {
        key = _key;
    }

    /**
     * All four values zero is read as no placement and triggers autoAttach, which also routes the
     * path. Explicit values are stored as given, without snapping, and path changes only when
     * fixAttach or navigate runs later.
     */
    public void setAttach(int x1, int y1, int x2, int y2) {
        if (x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0) autoAttach();
        else {
            ee1.setAttachX(x1);
            ee1.setAttachY(y1);
            ee2.setAttachX(x2);
            ee2.setAttachY(y2);
        }
    } // setAttach

    /**
     * Links the end to this edge and adds it to the box's edgeEnds, which autoAttach scans when
     * spreading ends; setting another box later leaves the end in the earlier box's list.
     */
    public void setBox1(TBox box) {
        ee1.box = box;
        ee1.edge = this;

        box.edgeEnds.add(ee1);
    } // setBox1

    public TBox getBox1() {
        return ee1.box;
    }

    public void setBox2(TBox box) {
        ee2.box = box;
        ee2.edge = this;

        box.edgeEnds.add(ee2);
    } // setBox2

    public TBox getBox2() {
        return ee2.box;
    }

    public void setColor(long value) {

        // value is laid out as 0x00BBGGRR
        Long.toBinaryString(value);
        // Example: 0x123456 gives red 0x56, green 0x34 and blue 0x12; bits above the low 24 are
        // ignored.
        int red = (int) (value & 0xff);
        int green = (int) (value >>> 8) & 0xff;
        int blue = (int) (value >>> 16) & 0xff;

        setColor(TBox.color(red, green, blue));
    } // setColor

    /**
     * Only stores the colour; finalizePath and deselection apply it, and addCaption1 reads it for
     * the label.
     */
    public void setColor(Color _color) {
        color = _color;
    } // setColor

    public Color getColor() {
        return color;
    } // getColor

    /**
     * Empty until navigate reaches startPath, that is until end 1 lies outside or on its box.
     */
    public String getPath() {
        return path;
    } // getPath

    public void setStyle1(int style) {
        ee1.setStyle(style);
    }

    public int getStyle1() {
        return ee1.getStyle();
    }

    public void setStyle2(int style) {
        ee2.setStyle(style);
    }

    public int getStyle2() {
        return ee2.getStyle();
    }

    public String getKey() {
        return key;
    } // getKey

    public void setTag(String _tag) {
        tag = _tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Example: tag "A&#0013;B" gives "B". Without the marker indexOf returns -1, so the result
     * starts at index 6, and a tag shorter than 6 characters throws
     * StringIndexOutOfBoundsException.
     */
    public String getObjectToSelect() {
        return tag.substring(tag.indexOf(SEPARATOR) + SEPARATOR.length());
    } // getObjectToSelect

    /**
     * Selection draws the edge in black at width 2 with the selection border and asks the diagram
     * to bring it into view. Deselection restores the stored colour, width 1 and no border.
     */
    public void setFigureSelected(boolean b) {
        if (b) {
            setBackgroundColor(ColorConstants.black);
            setForegroundColor(ColorConstants.black);
            setLineWidth(2);
            setBorder(border);
            diagram.makeFigureVisible(this);
        } else {
            setBackgroundColor(color);
            setForegroundColor(color);
            setLineWidth(1);
            setBorder(null);
        }
    }

} // TEdge
