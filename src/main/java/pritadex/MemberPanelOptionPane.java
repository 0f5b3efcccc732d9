/*
 * Builds a jEdit option pane for the member panel: besides text, boolean and font options, it
 * shows a table with one row per modifier name and columns for the name and its six style
 * properties, each cell read from and written back to a jEdit property under the prefix. The model
 * reads the shared styleData array and the static modifierNames list. The handlers set the drag
 * fields dragging, mouseY, dragRow and dropRow, and StyleTable.paint and the renderer read them.
 * _init must run before any mouse event, since it creates styleTable, which the handlers use.
 */
package pritadex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.gjt.sp.jedit.jEdit;

public class MemberPanelOptionPane extends BasicOptionPane {

	private StyleTableModel styleTableModel;
	private JScrollPane styleTableScroller;
	JTable styleTable;
	// rows and columns in the table...
	Object[][] styleData = new Object[0][0];

	public static final String prefix = "pritadex.panel";

	// The property "pritadex.panel.style-modifiers" can hold a replacement
	// list of the modifier names.
	public static String[] modifierNames = {"base", "field", "method", "class",
			"public", "protected", "private",
			"static", "abstract", "final", "local", "instance", "scoped"};
	/**
	 * Column n + 1 of the table holds styleProperties[n], so column 1 is the mask, 2 and 3 are the
	 * colors, and 4 to 6 are the bold, italic and underline flags.
	 */
	public static final String[] styleProperties = {"mask", "foreground",
			"background", "bold", "italic", "underline"};
	DefaultTableCellRenderer styleRenderer = new StyleCellRenderer(this);
	private MouseAdapter styleTableClickHandler = new StyleTableClickHandler(this);
	/**
	 * Drag state: dragRow is the row being moved and dropRow is the index it will take once the
	 * move is done.
	 */
	boolean dragging = false;
	int mouseY = -1;
	int dragRow = 0;
	int dropRow = 0;
	MouseMotionAdapter styleDragHandler = new StyleDragHandler(this);

	public MemberPanelOptionPane() {
		super("pritadex.member-panel");
	}

	public void _init() {

		// load the modifier names, the property "pritadex.panel.style-modifiers"
		// contains a comma delimited list of the modifier names to use. The list
		// is only used if it contains "base". Each modifier name is looked up in
		// properties of the form "pritadex.panel.<name>.foreground", and so on.
		String names = jEdit.getProperty(prefix + ".style-modifiers");
		// With no property set, the current list stays in use.
		if (null != names) {
			try {
				// Names may be split by spaces, tabs, newlines or commas and are lower-cased, so
				// "Base, Field" gives base and field; duplicates are kept.
				StringTokenizer tok = new StringTokenizer(names, " \n\t,");
				ArrayList al = new ArrayList();
				boolean foundBase = false;
				while (tok.hasMoreTokens()) {
					String name = tok.nextToken().toLowerCase();
					al.add(name);
					if (name.equals("base"))
						foundBase = true;
				}
				// A list without base is ignored and modifierNames keeps its current value.
				if (foundBase) {
					modifierNames = new String[al.size()];
					for (int i = 0; i < al.size(); i++) {
						modifierNames[i] = (String) al.get(i);
					}
				}
			} catch (Exception e) {
			}
		}

		// load the table data
		styleData = new Object[modifierNames.length][styleProperties.length + 1];
		// Column 0 is the name itself. Each later column is read from
		// "pritadex.panel.<name>.<property>", so an unset property leaves that cell null.
		for (int row = 0; row < modifierNames.length; row++) {
			styleData[row][0] = modifierNames[row];
			for (int col = 0; col < styleProperties.length; col++) {
				styleData[row][col + 1] = jEdit.getProperty(prefix + "." + modifierNames[row] + "." + styleProperties[col]);
			}
		}
		styleTableModel = new StyleTableModel();
		styleTable = new StyleTable(this, styleTableModel);
		styleTable.addMouseListener(styleTableClickHandler);
		styleTable.addMouseMotionListener(styleDragHandler);
		// The renderer and click handler use fixed column indices, so reordering would break the
		// match between a view column and its property.
		styleTable.getTableHeader().setReorderingAllowed(false);

		// getColumnClass reports String for every column, so this one renderer draws all cells.
		styleTable.setDefaultRenderer(String.class, styleRenderer);
		// Column 1, the mask, gets only a minimum width and takes the space that is left.
		styleTable.getColumnModel().getColumn(0).setPreferredWidth(62);
		styleTable.getColumnModel().getColumn(2).setPreferredWidth(71);
		styleTable.getColumnModel().getColumn(3).setPreferredWidth(72);
		styleTable.getColumnModel().getColumn(4).setPreferredWidth(23);
		styleTable.getColumnModel().getColumn(5).setPreferredWidth(23);
		styleTable.getColumnModel().getColumn(6).setPreferredWidth(23);
		styleTable.getColumnModel().getColumn(0).setMinWidth(62);
		styleTable.getColumnModel().getColumn(1).setMinWidth(62);
		styleTable.getColumnModel().getColumn(2).setMinWidth(71);
		styleTable.getColumnModel().getColumn(3).setMinWidth(72);
		styleTable.getColumnModel().getColumn(4).setMinWidth(23);
		styleTable.getColumnModel().getColumn(5).setMinWidth(23);
		styleTable.getColumnModel().getColumn(6).setMinWidth(23);
		styleTableScroller = new JScrollPane(styleTable);
		// Preferred, maximum and minimum sizes are all the table's preferred size plus the header
		// and 20 pixels, so the layout neither stretches nor shrinks the scroller.
		styleTableScroller.setPreferredSize(new Dimension(styleTable.getPreferredSize().width + 2, styleTable.getPreferredSize().height + styleTable.getTableHeader().getHeight() + 20));
		styleTableScroller.setMaximumSize(new Dimension(styleTable.getPreferredSize().width + 2, styleTable.getPreferredSize().height + styleTable.getTableHeader().getHeight() + 20));
		styleTableScroller.setMinimumSize(new Dimension(styleTable.getPreferredSize().width + 2, styleTable.getPreferredSize().height + styleTable.getTableHeader().getHeight() + 20));

		addTextOption(prefix + ".cell.height");
		addBooleanOption(prefix + ".class.visible");
		addBooleanOption(prefix + ".field.visible");
		addBooleanOption(prefix + ".method.visible");
		addBooleanOption(prefix + ".top-level.visible");
		addBooleanOption(prefix + ".sort");
		addBooleanOption(prefix + ".enumerate");
		addBooleanOption(prefix + ".tooltips");
		addFontOption(prefix + ".font");

		// The table is added last, labeled by the property options.pritadex.panel.styletable.
		addComponent(jEdit.getProperty("options." + prefix + ".styletable"), styleTableScroller);
	}

	/**
	 * Reads and writes styleData directly, and each edit also sets the matching jEdit property. It
	 * keeps no listeners and fires no events, so code that changes styleData must repaint
	 * styleTable itself, as the handlers do.
	 */
	public class StyleTableModel implements TableModel {

		public int getRowCount() {
			return modifierNames.length;
		}

		public int getColumnCount() {
			return styleProperties.length + 1;
		}

		public Object getValueAt(int row, int col) {
			return styleData[row][col];
		}

		/**
		 * Only the mask is edited in place; colors and flags change through clicks in
		 * StyleTableClickHandler.
		 */
		public boolean isCellEditable(int row, int col) {
			return col == 1;
		}

		public void setValueAt(Object value, int row, int col) {
			styleData[row][col] = value.toString();
			// Column col shows styleProperties[col - 1], so editing row field, column 1 sets
			// pritadex.panel.field.mask.
			jEdit.setProperty(prefix + "." + modifierNames[row] + "." + styleProperties[col - 1], value.toString());
		}

		public String getColumnName(int col) {
			if (col == 0)
				return "Modifier";
			// Column 4 maps to bold, which becomes Bold and then B, since columns past 3 show one
			// letter; a name without a dot stays whole because lastIndexOf returns -1.
			String name = styleProperties[col - 1];
			name = name.substring(name.lastIndexOf('.') + 1);
			name = name.substring(0, 1).toUpperCase() + name.substring(1);
			if (col > 3)
				name = name.substring(0, 1);
			return name;
		}

		public Class getColumnClass(int col) {
			return String.class;
		}

		public void addTableModelListener(TableModelListener l) {
		}

		public void removeTableModelListener(TableModelListener l) {
		}
	}

	/**
	 * Paints the table, then, during a drag, a pointer-shaped label with the dragged name at the
	 * row boundary where it will land.
	 */
	public static class StyleTable extends JTable {

		private final MemberPanelOptionPane panel;

		public StyleTable(MemberPanelOptionPane panel, TableModel tm) {
			super(tm);
			this.panel = panel;
		}

		public void paint(Graphics g) {
			super.paint(g);
			if (!panel.dragging)
				return;
			// draw a marker with the dragged name where the drop row will be
			int rowHeight = panel.styleTable.getCellRect(0, 0, true).height;
			// Rounds to the nearest row boundary: with rows 16 high and mouseY 30, y becomes 38,
			// then 32, then 31, just above row 2.
			int y = panel.mouseY + rowHeight / 2;
			y -= y % rowHeight;
			y -= 1;
			int x = 60;
			int xpoints[] = {x, x + 8, x + 73, x + 73, x + 8, x};
			int ypoints[] = {y, y - 8, y - 8, y + 8, y + 8, y};
			// Gray marks a drop back onto the starting row, which changes nothing; white marks a
			// real move.
			if (panel.dropRow == panel.dragRow) {
				g.setColor(Color.gray);
				g.fillPolygon(xpoints, ypoints, xpoints.length);
			}
			g.setColor(panel.dropRow == panel.dragRow ? Color.gray : Color.white);
			g.fillPolygon(xpoints, ypoints, xpoints.length);
			g.setColor(Color.black);
			g.drawPolygon(xpoints, ypoints, xpoints.length);
			// The baseline sits 4 pixels below the point, inside the 16-pixel-high marker.
			g.drawString(modifierNames[panel.dragRow], 70, y + 4);
		}
	}
}
