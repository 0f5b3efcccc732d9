package pritadex;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.gui.CompletionPopup;
import org.gjt.sp.jedit.textarea.JEditTextArea;

/**
 * A list of members shown below the caret. Enter, Tab or a double click calls chosen with the
 * selected row; Escape closes it.
 */
public abstract class MemberPopup extends CompletionPopup
{
    private static Font font;
    private static DefaultListCellRenderer renderer = new DefaultListCellRenderer();

    static
    {
        reconfigure();
    }

    /**
     * Reloads the settings from the properties: the popup draws in the member panel's font.
     */
    public static void reconfigure()
    {
        font = PritaDex.getFontOption("pritadex.panel.font", new Font("Monospaced", Font.PLAIN, 12));
    }

    public MemberPopup(View view, final List labels)
    {
        super(view, caretLocation(view.getTextArea()));

        reset(new Candidates()
        {
            public int getSize()
            {
                return labels.size();
            }

            public boolean isValid()
            {
                return true;
            }

            public void complete(int index)
            {
                chosen(index);
            }

            public Component getCellRenderer(JList list, int index, boolean selected, boolean focus)
            {
                renderer.getListCellRendererComponent(list, labels.get(index), index, selected, focus);
                renderer.setFont(font);
                return renderer;
            }

            public String getDescription(int index)
            {
                return null;
            }
        }, true);
    }

    /**
     * Called with the index of the row the user chose.
     */
    protected abstract void chosen(int index);

    /**
     * The screen point just below the caret.
     */
    private static Point caretLocation(JEditTextArea textArea)
    {
        Point location = textArea.offsetToXY(textArea.getCaretPosition());
        location.y += textArea.getPainter().getLineHeight();
        SwingUtilities.convertPointToScreen(location, textArea.getPainter());
        return location;
    }
}
