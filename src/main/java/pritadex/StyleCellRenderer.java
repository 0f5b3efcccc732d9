/*
 * Draws each cell of the style table: the name and mask as text, and the color columns as a swatch
 * of the stored color with a check box showing whether that color is enabled. The flag columns
 * show a centered check mark when set. getTableCellRendererComponent records the cell's row,
 * column and text, and paint uses them. The row being dragged is drawn as a plain gray block.
 */
package pritadex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.gjt.sp.jedit.GUIUtilities;

class StyleCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Hold the last cell prepared; paint can use them only because the table paints each cell
	 * right after preparing it with this shared renderer.
	 */
	private int row;
	private int column;
	private String value;
	private final MemberPanelOptionPane panel;

	StyleCellRenderer(MemberPanelOptionPane panel) {
		this.panel = panel;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		this.row = row;
		this.column = column;
		this.value = value == null ? "" : value.toString();
		isSelected = false;
		hasFocus = false;
		// panel.styleRenderer is this instance, reused for every cell, so the background is reset
		// to white or one color cell's swatch would carry into the next cell.
		panel.styleRenderer.setBackground(Color.white);
		if (column == 2 || column == 3) {
			// expect value like: "#rrggbb" or "(#rrggbb)"
			try {
				String color = value.toString().trim();
				// A parenthesized color is disabled but still shown, so (#ff0000) is stripped to
				// #ff0000 before parsing; a null or unparsable value leaves the background white.
				if (color.startsWith("(")) {
					color = color.substring(1);
					if (color.indexOf(')') > -1)
						color = color.substring(0, color.indexOf(')'));
				}
				panel.styleRenderer.setBackground(GUIUtilities.parseColor(color));
			} catch (Exception e) {
			}
		}
		// don't show value in any columns to the right of the style field
		if (this.column > 1)
			value = "";
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	public void paint(Graphics g) {

		Rectangle cellSize = panel.styleRenderer.getBounds();
		// The dragged row is blanked in gray; its name appears in the marker that StyleTable
		// paints.
		if (row == panel.dragRow && panel.dragging) {
			g.setColor(Color.gray);
			g.fillRect(0, 0, cellSize.width - 1, cellSize.height - 1);
			return;
		}
		super.paint(g);
		if (column == 2 || column == 3) {
			// show a check box that is checked when the color is enabled
			g.setColor(Color.lightGray);
			g.fillRect(2, 2, cellSize.height - 4, cellSize.height - 4);
			// Parentheses or an empty value mean the color is off, so the box stays unchecked.
			if (value.trim().startsWith("(") || value.trim().length() < 1)
				return;
			g.setColor(Color.black);
			int size = 14;
			g.fillRect(4, 5, 2, size - 4 - 4);
			g.drawLine(size - 4, 4, 6, size - 6);
			g.drawLine(size - 4, 5, 6, size - 5);
		} else if (column == 4 || column == 5 || column == 6) {
			g.setColor(Color.white);
			g.fillRect(1, 1, cellSize.width - 2, cellSize.height - 2);
			String s = value.trim();
			if (s.equalsIgnoreCase("true")) {
				g.setColor(Color.black);
				int size = 14;
				// Centers the 14-pixel mark: in a 23-pixel-wide column, center is (23 - 14) / 2 =
				// 4.
				int center = (cellSize.width - size) / 2;
				g.fillRect(center + 4, 5, 2, (size - 4) - 4);
				g.drawLine(center + size - 4, 4, center + 6, size - 6);
				g.drawLine(center + size - 4, 5, center + 6, size - 5);
			}
		}
	}
}
