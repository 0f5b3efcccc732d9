/*
 * Handles right-button clicks on the member list. The caret of the focused jEdit text area moves
 * to the next occurrence of the clicked row's name, so repeated clicks step through the
 * occurrences.
 */
package pritadex;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.gjt.sp.jedit.textarea.JEditTextArea;

class MemberListMouseAdapter extends MouseAdapter
{
    private final MemberPanel panel;

    MemberListMouseAdapter(MemberPanel panel)
    {
        this.panel = panel;
    }
    
    public void mouseClicked(MouseEvent event)
      {

        if ((event.getModifiers() & InputEvent.BUTTON3_MASK) ==
            InputEvent.BUTTON3_MASK) {

            int row = panel.memberList.locationToIndex(event.getPoint());

            try {
                // locationToIndex gives the nearest row, so a click below the last row must miss.
                if (row >= 0 && row < panel.memberModel.getSize()
                    && panel.memberList.getCellBounds(row, row).contains(event.getPoint())) {

                    String[] s = (String[])panel.memberModel.elementAt(row);
                    
                    Window win = SwingUtilities.windowForComponent(panel.memberList);
                    if (win != null) {

                        Component focusOwner = win.getFocusOwner();
                        // Only a focused text area is moved; if focus is elsewhere, the click does
                        // nothing.
                        if (focusOwner instanceof JEditTextArea) {

                            JEditTextArea textArea = (JEditTextArea)focusOwner;

                            int pos = textArea.getCaretPosition();
                            String text = textArea.getText();
                            // The search starts one past the caret and wraps to the start of the
                            // text. With the caret at 100 and the name at 40 and 250, the first
                            // click goes to 250. The next click searches from 251, finds nothing,
                            // and wraps back to 40.
                            pos = text.indexOf(s[2], pos + 1);

                            if (pos < 0)
                                pos = text.indexOf(s[2]);

                            if (pos > -1) {
                                textArea.setCaretPosition(pos);
                            }

                        }
                    }

                }

            } catch( Exception ex ){
            }

        }
        
      }

}
