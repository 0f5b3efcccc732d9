/*
 * Scroll pane for the member list that reports itself as not focus traversable, so keyboard focus
 * passes over it.
 */
package pritadex;

import java.awt.Component;

import javax.swing.JScrollPane;

class MemberScrollPane extends JScrollPane
{
    private final MemberPanel panel;
    
    MemberScrollPane(MemberPanel panel, Component component)
    {
        super(component);
        this.panel = panel;
    }

    public boolean isFocusTraversable()
    {
        return false;
    }

}
