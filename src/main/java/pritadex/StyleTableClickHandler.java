/*
 * Turns mouse input on the style table into changes to styleData and to jEdit properties. A click
 * toggles a flag, switches a color on or off, or opens a color chooser. A press in the name column
 * starts a drag, and the release reorders the rows and stores the new order. Each change ends with
 * a repaint because the table model fires no events.
 */
package pritadex;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;

import org.gjt.sp.jedit.GUIUtilities;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.util.SyntaxUtilities;

class StyleTableClickHandler extends MouseAdapter {

	private final MemberPanelOptionPane panel;

	StyleTableClickHandler(MemberPanelOptionPane panel) {
		this.panel = panel;
	}

	public void mouseClicked(MouseEvent me) {
		Point p = me.getPoint();
		int row = panel.styleTable.rowAtPoint(me.getPoint());
		int col = panel.styleTable.columnAtPoint(me.getPoint());
		// rowAtPoint gives -1 outside the rows, which this rejects.
		if (row < 0 || row >= MemberPanelOptionPane.modifierNames.length)
			return;
		Rectangle cell = panel.styleTable.getCellRect(row, col, false);
		// columns: mask, foreground, background, bold, italic, underline
		if (col == 4 || col == 5 || col == 6) {
			// A missing value counts as false, so the first click stores true.
			boolean bValue = false;
			if (panel.styleData[row][col] != null)
				bValue = panel.styleData[row][col].toString().trim().equalsIgnoreCase("true");
			bValue = !bValue;
			panel.styleData[row][col] = bValue + "";
			jEdit.setProperty(MemberPanelOptionPane.prefix + "." + MemberPanelOptionPane.modifierNames[row] + "." + MemberPanelOptionPane.styleProperties[col - 1], bValue + "");
			panel.styleTable.repaint();
		} else if (col == 2 || col == 3) {
			// a click on the check box toggles the color between enabled
			// and disabled (wrapped in parentheses)
			if (p.x - cell.x < 15) {
				String color = "(#FFFFFF)";
				if (panel.styleData[row][col] != null)
					color = panel.styleData[row][col].toString().trim();
				if (color.startsWith("(")) {
					color = color.substring(1);
					if (color.indexOf(')') > -1)
						color = color.substring(0, color.indexOf(')'));
				} else {
					color = "(" + color + ")";
				}
				panel.styleData[row][col] = color;
				jEdit.setProperty(MemberPanelOptionPane.prefix + "." + MemberPanelOptionPane.modifierNames[row] + "." + MemberPanelOptionPane.styleProperties[col - 1], color);
				panel.styleTable.repaint();
				return;
			}
			Color bg = Color.white;
			if (panel.styleData[row][col] != null) {
				try {
					String color = panel.styleData[row][col].toString().trim();
					if (color.startsWith("(")) {
						color = color.substring(1);
						if (color.indexOf(')') > -1)
							color = color.substring(0, color.indexOf(')'));
					}
					bg = GUIUtilities.parseColor(color);
				} catch (Exception e) {
				}
			}
			// Cancelling returns null and keeps the old value; a chosen color is stored without
			// parentheses, so choosing a color also enables it.
			bg = JColorChooser.showDialog(panel, jEdit.getProperty("Color Selector"), bg);
			if (bg != null) {
				String colorString = SyntaxUtilities.getColorHexString(bg);
				panel.styleData[row][col] = colorString;
				jEdit.setProperty(MemberPanelOptionPane.prefix + "." + MemberPanelOptionPane.modifierNames[row] + "." + MemberPanelOptionPane.styleProperties[col - 1], colorString);
				panel.styleTable.repaint();
			}
		}
	}

	public void mousePressed(MouseEvent me) {
		panel.dragRow = panel.styleTable.rowAtPoint(me.getPoint());
		// Row 0 cannot be dragged and dropRow is kept at 1 or more, so the first row always stays
		// first.
		if (panel.dragRow < 1 || panel.dragRow >= MemberPanelOptionPane.modifierNames.length)
			return;
		Rectangle nameCell = panel.styleTable.getCellRect(0, 0, true);
		if (me.getPoint().x >= nameCell.width)
			return;
		panel.dropRow = panel.dragRow;
		panel.dragging = true;
		// Calling the drag handler once sets mouseY and dropRow before any motion event arrives.
		panel.styleDragHandler.mouseDragged(me);
	}

	public void mouseReleased(MouseEvent me) {
		if (!panel.dragging)
			return;
		panel.dragging = false;
		// Releasing on the starting row only clears the gray row.
		if (panel.dropRow == panel.dragRow) {
			panel.styleTable.repaint();
			return;
		}
		String[] styles = new String[MemberPanelOptionPane.modifierNames.length];
		Object[][] vals = new Object[MemberPanelOptionPane.modifierNames.length][MemberPanelOptionPane.styleProperties.length + 1];
		// Copies rows in order, skipping dragRow and placing it at dropRow: with base, a, b, c,
		// dragRow 1 and dropRow 2, the result is base, b, a, c.
		for (int i = 0, j = 0; i < MemberPanelOptionPane.modifierNames.length; i++) {
			if (i == panel.dropRow) {
				vals[i] = panel.styleData[panel.dragRow];
				styles[i] = MemberPanelOptionPane.modifierNames[panel.dragRow];
			} else {
				if (j == panel.dragRow)
					j++;
				styles[i] = MemberPanelOptionPane.modifierNames[j];
				vals[i] = panel.styleData[j++];
			}
		}
		panel.styleData = vals;
		// modifierNames is static, so every instance sees the new order.
		MemberPanelOptionPane.modifierNames = styles;
		String modifierList = "";
		for (int i = 0; i < MemberPanelOptionPane.modifierNames.length; i++) {
			if (i > 0)
				modifierList += ",";
			modifierList += MemberPanelOptionPane.modifierNames[i];
		}
		// Row 0 never moves, so if the list contains base, the next _init accepts it and restores
		// this order; per-name properties follow their rows.
		jEdit.setProperty(MemberPanelOptionPane.prefix + ".style-modifiers", modifierList);
		panel.styleTable.repaint();
	}
}
