package pritadex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

/**
 * A layout class for simple vertical stacking of a group of components.
 */
public class StackLayout implements LayoutManager
{
    /**
     * Gap in pixels between neighbouring components, never before the first or after the last.
     */
    private int spacing;

    /**
     * Constructor.  Sets the default spacing between components.
     */
    public StackLayout()
    {
        spacing = 2;
    }

    /**
     * Add a component to this layout.
     * @param   name                    name to give the component
     * @param   comp                    the component to add
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    /**
     * Remove a component from this layout.
     * @param   comp                    the component to remove
     */
    public void removeLayoutComponent(Component comp)
    {
    }

    /**
     * Calculate the preferred size of a component.
     * @param   parent                  the target component
     * @return                          the preferred size
     */
    public Dimension preferredLayoutSize(Container parent)
    {
        int w = parent.getSize().width;
        int h = parent.getSize().height;

        //  If this layout has a JViewPort parent, use the JScrollPane size.
        if (parent.getParent() instanceof JViewport &&
            parent.getParent().getParent() instanceof JScrollPane)
        {
            // Inside a scroll pane the preferred size follows the visible scroll pane area, so the
            // stack tracks the visible width.
            JScrollPane sp = (JScrollPane)parent.getParent().getParent();

            w = sp.getSize().width;
            h = sp.getSize().height;

            Border b = sp.getBorder();
            if (b != null)
            {
                // The scroll pane's border insets are subtracted to leave only the inner area.
                h -= b.getBorderInsets(sp).top;
                h -= b.getBorderInsets(sp).bottom;
                w -= b.getBorderInsets(sp).left;
                w -= b.getBorderInsets(sp).right;
            }

            if (h < minimumLayoutSize(parent).height)    // If vertical scrollbar visible
                w -= sp.getVerticalScrollBar().getSize().width;
        }

        // The height never drops below the minimum, so the viewport can scroll to every component.
        return new Dimension(w, Math.max(h, minimumLayoutSize(parent).height));
    }

    /**
     * Calculate the minimum size of a component.
     * @param   parent                  the target component
     * @return                          the minimum size
     */
    public Dimension minimumLayoutSize(Container parent)
    {
        Component[] comps = parent.getComponents();

        int h = 0;
        for (int i = 0; i < comps.length; i++)
        {
            h += comps[i].getPreferredSize().height;
            h += spacing;
        }
        // Removes the trailing gap. Three components 20 high with spacing 2 give 20*3 + 2*2 = 64.
        // With no components h is -2 before border insets.
        h -= spacing;

        if (parent instanceof JComponent)
        {
            JComponent jc = (JComponent)parent;
            Border b = jc.getBorder();
            if (b != null)
            {
                h += b.getBorderInsets(jc).top;
                h += b.getBorderInsets(jc).bottom;
            }
        }

        // The minimum width is a fixed 50 pixels; only the height depends on the children.
        return new Dimension(50, h);
    }

    /**
     * Lay out the components within the container.
     * @param   parent                  the target container
     */
    public void layoutContainer(Container parent)
    {
        Component[] comps = parent.getComponents();

        int x = 0;
        int y = 0;
        int w = parent.getSize().width;
        Border b = null;

        if (parent instanceof JComponent)
        {
            JComponent jc = (JComponent)parent;
            b = jc.getBorder();
            if (b != null)
            {
                Insets insets = b.getBorderInsets(jc);

                x += insets.left;
                y += insets.top;
                // Children fill the inner width inside the border.
                w -= insets.left + insets.right;
            }
        }

        //  Layout the components.
        for (int i = 0; i < comps.length; i++)
        {
            int ch = comps[i].getPreferredSize().height;


            // Each child gets its preferred height and the full inner width. Any leftover
            // container height stays empty below the last child.
            comps[i].setBounds(x, y, w, ch);

            y += ch + spacing;
        }
    }
}
