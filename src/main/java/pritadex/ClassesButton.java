/*
 * Icon toggle button that stays out of focus traversal; MemberPanel's list mode uses it to show or
 * hide class entries.
 */
package pritadex;

import javax.swing.Icon;
import javax.swing.JToggleButton;

class ClassesButton extends JToggleButton
{
    private final MemberPanel panel;

    ClassesButton(MemberPanel panel, Icon icon)
    {
        super(icon);
        this.panel = panel;
    }

    public boolean isFocusTraversable()
    {
        return false;
    }
}
