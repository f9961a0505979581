/*
 * A draw2d figure for one diagram node: a rectangle or rounded-rectangle shape with a text label.
 * It is positioned by left, top, width and height in diagram units, which are multiplied by
 * TDiagram.scale. The constructor builds the shape, adds the shape and then the label as children,
 * and registers the box with its TDiagram. Callers set the geometry fields and then call
 * setNewBounds or resizeBox, and call setLabel after sizing, because wrapping uses the label's
 * current size.
 */
package com.garvero.eclipse.frontend.util;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class TBox extends Figure {

	public static final String SEPARATOR = "&#" + "0010" + ";"; 
	public final static String RECTANGLE = "rectangle";
	public final static String ROUNDED_RECTANGLE = "roundedRectangle";

	/**
	 * Applied by the constructor through setColor(long).
	 */
	public static final long defaultBoxColor = 12648384L;

	/**
	 * insets1 pads the whole figure around the shape, and insets2 pads the label inside the shape.
	 */
	private final static Insets insets1 = new Insets(3, 3, 3, 3);
	private final static Insets insets2 = new Insets(3, 5, 3, 5);
	private final static String newline = System.getProperty("line.separator");
	/**
	 * Static and shared by all boxes; entries are only ever added.
	 */
	private final static HashMap<Integer, Color> colorCache = new HashMap<Integer, Color>();
	private TDiagram diagram = null;
	
	public Vector edgeEnds = new Vector();
	
	private IFigure box = null;
	private String shape = null;
	private Label label = null;

	private String key = "";
	private String tag = null;
	private String text = "";
	private int left;
	private int top;
	private int width;
	private int height;
	private int scale;
	private boolean selected = false;
	private boolean isCurrentParagraph = false;
	protected Border border = new TSelectionBorder();
	private Color nonselectionColor =null;

	/**
	 * setShape must run before setColor and add(box), since both use box.
	 */
	public TBox(TDiagram parent, String _shape) {
		setLayoutManager(new FreeformLayout());
		setShape(_shape);
		label = new Label();
		setColor(TBox.defaultBoxColor);
				
		add(box);
		add(label);
		
		diagram = parent;
		diagram.addBox(this);		
	}

	@Override
	public Insets getInsets() {
		return TBox.insets1;
	}

	/**
	 * Sizes the shape and label without moving them. For width 20 and height 10, scaling by 6
	 * gives a 120x60 shape and a 110x54 label, and the figure grows by 3 on each side to 126x66.
	 */
	public void resizeBox() {
		Rectangle bounds = new Rectangle(left, top, width, height);
		bounds.scale(TDiagram.scale);
		
		box.setSize(bounds.getSize());
		if (label != null) 
			label.setSize(bounds.getCropped(TBox.insets2).getSize());

		bounds.expand(TBox.insets1);
		setBounds(bounds);		
	}
		
	public void setNewBounds() {
		Rectangle bounds = new Rectangle(left, top, width, height);
		bounds.scale(TDiagram.scale);
		
		box.setSize(bounds.getSize());
		// The shape sits inside the outer padding at (3,3), and the label sits at (8,6).
		box.setLocation(new Point(TBox.insets1.left, TBox.insets1.top));

		if (label != null) { 
			label.setSize(bounds.getCropped(TBox.insets2).getSize());		
			label.setLocation(new Point(TBox.insets1.left + TBox.insets2.left, TBox.insets1.top + TBox.insets2.top));
		}

		bounds.expand(TBox.insets1);
		setBounds(bounds);		
	}
	
	public IFigure getBox() {
		return box;
	}
	
	public String getLabel() {
		return text;
	}
	
	/* Wraps the text into lines that fit the label width; cuts it off with "..." when it gets too high */
	private String fitTextInLabel(String text, Dimension lDim) {
		String res, token;

		FigureUtilities.getTextExtents(text, getFont());
		res = "";
		Dimension size = null;
		StringTokenizer st = new StringTokenizer(text, " ");

		while (st.hasMoreTokens()) {
			token = st.nextToken();
			size = FigureUtilities.getTextExtents((res + " " + token).trim(), getFont());
			if (size.width > lDim.width) {
				if (res.equals("")) return text;
				size = FigureUtilities.getTextExtents((res + newline + token).trim(), getFont());
				if (size.height > lDim.height) return (res + "...");
				res += newline + token;
			} else
				res = (res + " " + token).trim();
		}
		return res;
	}

	/**
	 * The unwrapped text is kept so that getLabel returns it.
	 */
	public void setLabel(String s) {
		text = s;
		s = fitTextInLabel(s, label.getSize());
		label.setText(s);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String _key) {
		key = _key;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String _tag) {
		tag = _tag;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int _left) {
		left = _left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int _top) {
		top = _top;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int _width) {
		width = _width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int _height) {
		height = _height;
	}
	
	/**
	 * The low byte is red, the next green, the third blue, so 0x0000FF gives pure red and 0xFF0000
	 * pure blue. One Color is kept and shared for each distinct colour value.
	 */
	public void setColor(long value) {

		Long.toBinaryString(value);    
		int red = (int) (value & 0x000000FF);
		int green = (((int) value >>> 8) & 0x000000FF);
		int blue = (((int) value >>> 16) & 0x000000FF);
		
		setColor(color(red, green, blue));

	}

	/** The one Color kept for this value, shared by the boxes and the edges. */
	static Color color(int red, int green, int blue) {
		// The key packs red, green and blue in the same order as the long used by setColor(long),
		// so both paths share one Color for the same value.
		Integer rgbKey = Integer.valueOf(red | (green << 8) | (blue << 16));
		Color c = colorCache.get(rgbKey);
		if (c == null) {
			c = new Color(null, red, green, blue);
			colorCache.put(rgbKey, c);
		}
		return c;
	}

	public void setColor(Color c) {
		box.setBackgroundColor(c);
	}

	public Color getColor() {
		return box.getBackgroundColor();
	}
	
	public void setNonselectionColor(Color c) {
		nonselectionColor = c;
	}

	public Color getNonselectionColor(){
		return nonselectionColor;
	}
	
	public void setBorderColor(Color newColor) {
		box.setForegroundColor(newColor);
	}
	
	public Color getBorderColor(){
		return box.getForegroundColor();
	}
	
	public void setTextColor(Color newColor){
		if (label != null || !label.equals(""))label.setForegroundColor(newColor);
	}
	
	/**
	 * Only the first call has an effect. RECTANGLE or an empty string gives a plain rectangle and
	 * sets isCurrentParagraph; any other value gives a rounded rectangle.
	 */
	private void setShape(String _shape) {
		if (shape == null) {
			if (_shape.equals(TBox.RECTANGLE) || _shape.equals("")) {
				box = new RectangleFigure();
				isCurrentParagraph = true;

			} else
				box = new RoundedRectangle();
			shape = _shape;
		} else if (shape.equals(_shape)) {
			return;
		}
	}
	public Border getSelectionBorder() {
		return border;
	}
	
	public boolean isCurrentParagraph(){
		return isCurrentParagraph;
	}
}
