/*
 * Follows the mouse during a row drag in the style table, turning its height into the dropRow that
 * mouseReleased uses, and repaints the marker.
 */
package pritadex;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class StyleDragHandler extends MouseMotionAdapter {

	private final MemberPanelOptionPane panel;

	StyleDragHandler(MemberPanelOptionPane panel) {
		this.panel = panel;
	}

	public void mouseDragged(MouseEvent me) {
		if (!panel.dragging)
			return;
		panel.mouseY = me.getPoint().y;
		// find the row boundary nearest to the mouse by rounding down to a
		// whole row height and subtracting 1
		int rowHeight = panel.styleTable.getCellRect(0, 0, true).height;
		int y = panel.mouseY + rowHeight / 2;
		y -= y % rowHeight;
		y -= 1;
		// mouseY is clamped to keep the marker inside the table, but y above is taken from the
		// unclamped position.
		panel.mouseY = Math.max(panel.mouseY, 8 + 7);
		panel.mouseY = Math.min(panel.mouseY, panel.styleTable.getSize().height - 2);
		// Row 0 is never a target, and because the dragged row leaves its old slot, a target below
		// it moves up one: dragging row 1 to boundary 3 gives dropRow 2.
		panel.dropRow = (y + 1) / rowHeight;
		panel.dropRow = Math.max(panel.dropRow, 1);
		panel.dropRow = Math.min(panel.dropRow, MemberPanelOptionPane.modifierNames.length);
		if (panel.dropRow > panel.dragRow)
			panel.dropRow--;
		panel.styleTable.repaint();
	}
}
