/*
 * JList for the member panel's list mode. It stays out of focus traversal and builds a tooltip for
 * the row under the mouse. The tooltip comes from that row's String array, formatted by
 * MemberPanel.applyMask.
 */
package pritadex;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;

class MemberList extends JList
{
    private final MemberPanel panel;

    MemberList(MemberPanel panel, ListModel model)
    {
        super(model);
        this.panel = panel;
    }

    public boolean isFocusTraversable()
    {
        return false;
    }

    public String getToolTipText(MouseEvent event)
    {
        if (!MemberPanel.tooltips)
            return null;

        // Any failure, such as a point beside every cell or a row array that is too short, yields
        // no tooltip.
        try {
            int row = panel.memberList.locationToIndex(event.getPoint());
            if (!panel.memberList.getCellBounds(row, row).contains(event.getPoint()))
                return null;
            String[] array = (String[])panel.memberModel.get(row);

            String s = array[2];
            String mask = "%n";
            // For a field row whose slot 0 is "field(java.lang.String)", slot 2 is "name" and slot
            // 5 is "18", this gives "private static String name;". Kinds naming neither method nor
            // field show only the name.
            if (array[0].indexOf("method") > -1) mask = "%m %t %n(%a);";
            else if (array[0].indexOf("field") > -1) mask = "%m %t %n;";

            s = MemberPanel.applyMask(mask, s, null, array);

            return s;
        } catch (Exception ex) {
        }

        return null;
    }

    public void paint(Graphics g)
      {
        super.paint(g);
      }
    
}
