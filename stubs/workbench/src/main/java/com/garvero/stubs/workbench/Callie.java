/*
 * Stand-in of the workbench's call-graph control (ProgID HCCallieOCX.HCCallie): bound to a HyperCode
 * workspace (HcWorkspace), it draws the procedures around the selected one from the program's
 * PERFORM and GO TO statements (their Declaration links), as the options of the project and the
 * user ask (CASE Callie: CallDepth, CallerDepth, ShowGoto, ShowPerform, DefaultColor, SelectedColor).
 * Mode 2 (subgraph) holds each procedure once: its callees to CallDepth levels and its callers to
 * CallerDepth levels; mode 3 (subtree) is the tree of its callees to CallDepth levels, a procedure
 * once per path. The layout is layered (a level a row, callers above); GetDiagram's SaveXML writes
 * Box (Shape, Key "name&#0010;id", size and place in units of 6 pixels, Text, Color as 0xBBGGRR) and
 * Edge (Tag "calls|jumps&#0013;statement id", Color, Path "x:y:" then steps such as "s4:e10:", and
 * its two ends' Style).
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Callie {

	private static final String OPTION = "//CASE[@ID='Callie']//";
	private static final int HEIGHT = 6, GAP_X = 4, GAP_Y = 8;

	private HcWorkspace hcws;
	private int mode = 2;
	private HyperCode.Obj selected;

	public void init(HcWorkspace hcws, String name, String caption) {
		this.hcws = hcws;
	}

	public void hcws_ObjectIDChanged() {
	}

	public void hcws_SelectedChanged() {
	}

	public void hcws_MethodRequested(String control, String method, String args, Boolean wait) {
	}

	public void userControl_Show() {
	}

	public void deInit() {
		hcws = null;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public void selectNode(HyperCode.Obj node) throws Exception {
		selected = hcws.hcdb().object(node.id());
	}

	/** A box: its procedure, level and place. */
	private static final class Box {
		final HyperCode.Obj proc;
		final int level;
		int left, top, width;

		Box(HyperCode.Obj proc, int level) {
			this.proc = proc;
			this.level = level;
			width = Math.max(16, proc.caption.length() * 3 / 2 + 4);
		}
	}

	/** The calls (GO TO and PERFORM statements shown) out of a procedure: {statement, called procedure}. */
	private List<HyperCode.Obj[]> calls(HyperCode.Obj proc, boolean gotos, boolean performs) {
		List<HyperCode.Obj[]> calls = new ArrayList<>();
		for (HyperCode.Obj s : proc.subTree("GOTO|PERFORM").list)
			if (s.entity.equals("GOTO") ? gotos : performs)
				for (HyperCode.Obj target : s.related("Declaration").list)
					calls.add(new HyperCode.Obj[] { s, target });
		return calls;
	}

	/** The procedure (paragraph or section) that holds the object. */
	private static HyperCode.Obj procedure(HyperCode.Obj o) {
		while (o != null && !o.entity.equals("PAR") && !o.entity.equals("SECTION"))
			o = o.parent;
		return o;
	}

	public Diagram getDiagram() throws Exception {
		int calleeDepth = Integer.parseInt(hcws.option(false, OPTION + "NUMBER[@NAME='CallDepth']"));
		int callerDepth = Integer.parseInt(hcws.option(false, OPTION + "NUMBER[@NAME='CallerDepth']"));
		boolean gotos = !hcws.option(false, OPTION + "BOOL[@NAME='ShowGoto']").equals("false");
		boolean performs = !hcws.option(false, OPTION + "BOOL[@NAME='ShowPerform']").equals("false");
		List<Box> boxes = new ArrayList<>();
		/** {from box, to box, statement}. */
		List<Object[]> edges = new ArrayList<>();
		Box root = new Box(selected, 0);
		boxes.add(root);
		if (mode == 3)
			subtree(root, calleeDepth, gotos, performs, boxes, edges, new ArrayList<>());
		else {
			Map<HyperCode.Obj, Box> placed = new LinkedHashMap<>();
			placed.put(selected, root);
			for (int i = 0; i < boxes.size(); i++) {
				Box b = boxes.get(i);
				if (b.level >= 0 && b.level < calleeDepth)
					for (HyperCode.Obj[] call : calls(b.proc, gotos, performs))
						edges.add(new Object[] { b, box(placed, boxes, call[1], b.level + 1), call[0] });
				if (b.level <= 0 && b.level > -callerDepth)
					for (HyperCode.Obj s : hcws.hcdb().fileEntities("", "GOTO|PERFORM").list)
						if ((s.entity.equals("GOTO") ? gotos : performs) && s.related("Declaration").list.contains(b.proc)
								&& !(b.level == 0 && procedure(s) == b.proc))
							edges.add(new Object[] { box(placed, boxes, procedure(s), b.level - 1), b, s });
			}
		}
		layout(boxes);
		return new Diagram(boxes, edges, hcws.option(true, OPTION + "COLOR[@NAME='SelectedColor']"),
				hcws.option(true, OPTION + "COLOR[@NAME='DefaultColor']"));
	}

	/** The box of a procedure in the subgraph, made at that level when it has none. */
	private static Box box(Map<HyperCode.Obj, Box> placed, List<Box> boxes, HyperCode.Obj proc, int level) {
		Box b = placed.get(proc);
		if (b == null) {
			placed.put(proc, b = new Box(proc, level));
			boxes.add(b);
		}
		return b;
	}

	private void subtree(Box from, int depth, boolean gotos, boolean performs, List<Box> boxes, List<Object[]> edges, List<HyperCode.Obj> path) {
		if (from.level >= depth || path.contains(from.proc))
			return;
		path.add(from.proc);
		for (HyperCode.Obj[] call : calls(from.proc, gotos, performs)) {
			Box to = new Box(call[1], from.level + 1);
			boxes.add(to);
			edges.add(new Object[] { from, to, call[0] });
			subtree(to, depth, gotos, performs, boxes, edges, path);
		}
		path.remove(path.size() - 1);
	}

	/** A row a level, callers above, each row centred under the widest one. */
	private static void layout(List<Box> boxes) {
		Map<Integer, List<Box>> rows = new TreeMap<>();
		for (Box b : boxes)
			rows.computeIfAbsent(b.level, k -> new ArrayList<>()).add(b);
		int widest = 0, top = 2;
		for (List<Box> row : rows.values())
			widest = Math.max(widest, row.stream().mapToInt(b -> b.width + GAP_X).sum());
		for (List<Box> row : rows.values()) {
			int left = 2 + (widest - row.stream().mapToInt(b -> b.width + GAP_X).sum()) / 2;
			for (Box b : row) {
				b.left = left;
				b.top = top;
				left += b.width + GAP_X;
			}
			top += HEIGHT + GAP_Y;
		}
	}

	/** The diagram GetDiagram made. */
	public static class Diagram {
		private final List<Box> boxes;
		private final List<Object[]> edges;
		private final String selectedColor, defaultColor;

		Diagram(List<Box> boxes, List<Object[]> edges, String selectedColor, String defaultColor) {
			this.boxes = boxes;
			this.edges = edges;
			this.selectedColor = selectedColor;
			this.defaultColor = defaultColor;
		}

		public void saveXML(String path) throws Exception {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Diagram");
			doc.appendChild(root);
			for (Box b : boxes) {
				Element e = doc.createElement("Box");
				e.setAttribute("Shape", b == boxes.get(0) ? "rectangle" : "roundedRectangle");
				e.setAttribute("Key", b.proc.caption + "&#0010;" + b.proc.id());
				e.setAttribute("Width", String.valueOf(b.width));
				e.setAttribute("Height", String.valueOf(HEIGHT));
				e.setAttribute("Left", String.valueOf(b.left));
				e.setAttribute("Top", String.valueOf(b.top));
				e.setAttribute("Text", b.proc.caption);
				e.setAttribute("Color", b == boxes.get(0) ? selectedColor : defaultColor);
				root.appendChild(e);
			}
			for (Object[] edge : edges) {
				Box from = (Box) edge[0], to = (Box) edge[1];
				HyperCode.Obj statement = (HyperCode.Obj) edge[2];
				Element e = doc.createElement("Edge");
				e.setAttribute("Tag", (statement.entity.equals("GOTO") ? "jumps" : "calls") + "&#0013;" + statement.id());
				e.setAttribute("Color", statement.entity.equals("GOTO") ? "128" : "0");
				e.setAttribute("Path", path(from, to));
				for (String style : new String[] { "none", "arrow" }) {
					Element end = doc.createElement("End");
					end.setAttribute("Style", style);
					e.appendChild(end);
				}
				root.appendChild(e);
			}
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
		}

		/** Down from the middle of the caller's bottom (up from its top to a box above), across, then to the callee. */
		private static String path(Box from, Box to) {
			int x = from.left + from.width / 2, x2 = to.left + to.width / 2;
			if (from == to)
				x2 = x + from.width / 4;
			boolean up = to.level < from.level;
			int y = up ? from.top : from.top + HEIGHT, y2 = to.level > from.level ? to.top : to.top + HEIGHT;
			int mid = up ? y - GAP_Y / 2 : y + GAP_Y / 2;
			StringBuilder p = new StringBuilder(x + ":" + y + ":");
			p.append(up ? "n" : "s").append(GAP_Y / 2).append(':');
			if (x2 != x)
				p.append(x2 > x ? "e" : "w").append(Math.abs(x2 - x)).append(':');
			p.append(y2 > mid ? "s" : "n").append(Math.abs(y2 - mid)).append(':');
			return p.toString();
		}
	}
}
