/*
 * Builds an option pane from property names: each add method makes a check box, text field or font
 * selector labelled by the "options." property, shows it and records the {property, component}
 * pair. _save walks those pairs in the order they were added and writes each value back to the
 * jEdit property of the same name, picking the setter by the component's class.
 */
package pritadex;

import java.awt.Component;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.gjt.sp.jedit.AbstractOptionPane;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.jedit.gui.FontSelector;

/**
 * An option pane whose options are each one property, labelled by "options.<property>", loaded
 * when the pane is built and written back when it is saved.
 */
public class BasicOptionPane extends AbstractOptionPane
{
    /**
     * The controls in the order they were added, each as {property, component}.
     */
    private Vector options = new Vector();

    public BasicOptionPane(String name)
    {
        super(name);
    }

    protected void addBooleanOption(String property)
    {
        // The check box starts from PritaDex.getBooleanOption with false as the default, while a
        // text field reads the raw property with an empty default.
        JCheckBox box = new JCheckBox(jEdit.getProperty("options." + property),
            PritaDex.getBooleanOption(property, false));
        addComponent(box);
        options.addElement(new Object[] {property, box});
    }

    protected void addTextOption(String property)
    {
        JTextField field = new JTextField(jEdit.getProperty(property, ""));
        addComponent(jEdit.getProperty("options." + property), field);
        options.addElement(new Object[] {property, field});
    }

    protected void addFontOption(String property)
    {
        FontSelector selector = new FontSelector(PritaDex.getFontOption(property,
            new Font("Monospaced", Font.PLAIN, 12)));
        addComponent(jEdit.getProperty("options." + property), selector);
        options.addElement(new Object[] {property, selector});
    }

    protected void _save()
    {
        for (int i = 0; i < options.size(); i++)
        {
            Object[] option = (Object[])options.elementAt(i);
            String property = (String)option[0];
            Component component = (Component)option[1];

            // Text is stored trimmed, and any component that is neither a check box nor a text
            // field is saved as a font taken from getFont().
            if (component instanceof JCheckBox)
                jEdit.setBooleanProperty(property, ((JCheckBox)component).isSelected());
            else if (component instanceof JTextField)
                jEdit.setProperty(property, ((JTextField)component).getText().trim());
            else
                jEdit.setFontProperty(property, component.getFont());
        }
    }
}
