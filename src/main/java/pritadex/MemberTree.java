/*
 * JTree for the member panel's tree mode; its tooltip lookup returns null whether or not
 * MemberPanel.tooltips is set.
 */
package pritadex;

import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

class MemberTree extends JTree
{
    private final MemberPanel panel;

    MemberTree(MemberPanel panel, TreeModel model)
    {
        super(model);
        this.panel = panel;
    }

    public String getToolTipText(MouseEvent event)
    {
        if (!MemberPanel.tooltips)
            return null;

        return null;
    }

}
