/*
 * Builds the style options as a table with one row per modifier name and columns for the name,
 * mask, foreground, background, bold, italic and underline. Each value is read from, and written
 * straight back to, a jEdit property keyed pritadex.panel.<modifier>.<property>. _init loads the
 * modifier order and values into styleData, which the table model, the shared renderer and the
 * mouse handlers all read and change, and then creates styleTable, which every handler uses. The
 * renderer draws colour swatches, enable boxes and check marks instead of text, and clicks toggle
 * flags or toggle and pick colours. Pressing on a name below the first row, dragging and releasing
 * reorders the rows and saves the new order as the style-modifiers list.
 */
package pritadex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JColorChooser;
import javax.swing.JTable;

import org.gjt.sp.jedit.GUIUtilities;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.util.SyntaxUtilities;

/**
 * User prefs for per-modifier display styles
 */
public class StyleOptionPane extends pritadex.BasicOptionPane {

    public StyleOptionPane() {
        super("pritadex.style");
    }

    /*
     Style option table
     */
    private StyleTableModel styleTableModel;
    private javax.swing.JScrollPane styleTableScroller;
    JTable styleTable;
    /**
     * Rows are modifiers: column 0 holds the modifier name and column j+1 holds the value for
     * styleProperties[j], or null when that property is unset.
     */
    Object[][] styleData = new Object[][]{};

    public static final String prefix = "pritadex.panel";
    /**
     * This field is static, so an order loaded by _init or saved by a drag replaces the list for
     * every pane, and this default applies only while no valid style-modifiers property has been
     * read.
     */
    public static String[] modifierNames = {
        "base",
        "field",
        "method",
        "class",
        "public",
        "protected",
        "private",
        "static",
        "abstract",
        "final",
        "local",
        "instance",
        "scoped"
    };
    /**
     * Entry j is table column j+1, and the renderer and click handler depend on foreground and
     * background landing in columns 2 and 3 and the three flags in columns 4 to 6.
     */
    public static final String[] styleProperties = {
        "mask",
        "foreground",
        "background",
        "bold",
        "italic",
        "underline"
    };

    public void _init() {
        // A saved order is adopted only if it names base; a list without base, or one that throws
        // while being parsed, leaves the current modifierNames in place.
        String modprop = jEdit.getProperty(prefix + ".style-modifiers");
        if (modprop != null) {
            try {
                java.util.StringTokenizer stok
                        = new java.util.StringTokenizer(modprop, " \n\t,");
                java.util.ArrayList modifiers = new java.util.ArrayList();
                boolean valid = false;
                while (stok.hasMoreTokens()) {
                    // Tokens are lowercased, so "Base, FIELD" yields base and field.
                    String token = stok.nextToken().toLowerCase();
                    modifiers.add(token);
                    if (token.equals("base")) {
                        valid = true;
                    }
                }
                if (valid) {
                    modifierNames = new String[modifiers.size()];
                    for (int i = 0; i < modifiers.size(); i++) {
                        modifierNames[i] = (String) modifiers.get(i);

                    }
                }
            } catch (Exception ex) {
                /*ignore*/
            }
        }
        // One extra column holds the name ahead of the six style values.
        styleData = new Object[modifierNames.length][styleProperties.length
                + 1];
        for (int i = 0; i < modifierNames.length; i++) {
            styleData[i][0] = modifierNames[i];
            for (int j = 0; j < styleProperties.length; j++) {
                // Keys look like pritadex.panel.field.foreground; an unset property leaves a null
                // cell.
                styleData[i][j + 1] = jEdit.getProperty(prefix + "." + modifierNames[i] + "." + styleProperties[j]);
            }
        }
        styleTableModel = new StyleTableModel();
        styleTable = new StyleTable(this, styleTableModel);
        styleTable.addMouseListener(styleTableClickHandler);
        styleTable.addMouseMotionListener(styleDragHandler);
        // With reordering off, the view column index from columnAtPoint equals the model index
        // that the renderer and handlers test against.
        styleTable.getTableHeader().setReorderingAllowed(false);
        // Every column reports String.class, so this single renderer draws every cell.
        styleTable.setDefaultRenderer(String.class, styleRenderer);
        styleTable.getColumnModel().getColumn(0).setPreferredWidth(62);
        styleTable.getColumnModel().getColumn(2).setPreferredWidth(71);
        styleTable.getColumnModel().getColumn(3).setPreferredWidth(72);
        styleTable.getColumnModel().getColumn(4).setPreferredWidth(23);
        styleTable.getColumnModel().getColumn(5).setPreferredWidth(23);
        styleTable.getColumnModel().getColumn(6).setPreferredWidth(23);

        styleTable.getColumnModel().getColumn(0).setMinWidth(62);
        styleTable.getColumnModel().getColumn(1).setMinWidth(62);
        styleTable.getColumnModel().getColumn(2).setMinWidth(71);
        styleTable.getColumnModel().getColumn(3).setMinWidth(72);
        styleTable.getColumnModel().getColumn(4).setMinWidth(23);
        styleTable.getColumnModel().getColumn(5).setMinWidth(23);
        styleTable.getColumnModel().getColumn(6).setMinWidth(23);
        styleTableScroller = new javax.swing.JScrollPane(styleTable);
        // Preferred, maximum and minimum sizes are identical, which pins the scroller to the
        // table's preferred width plus 2 and its height plus the header and 20 pixels.
        styleTableScroller.setPreferredSize(new java.awt.Dimension(styleTable.getPreferredSize().width + 2,
                styleTable.getPreferredSize().height + styleTable.getTableHeader().getHeight() + 20));
        styleTableScroller.setMaximumSize(new java.awt.Dimension(styleTable.getPreferredSize().width + 2,
                styleTable.getPreferredSize().height + styleTable.getTableHeader().getHeight() + 20));
        styleTableScroller.setMinimumSize(new java.awt.Dimension(styleTable.getPreferredSize().width + 2,
                styleTable.getPreferredSize().height + styleTable.getTableHeader().getHeight() + 20));

        // The label text is looked up from the options.pritadex.panel.styletable property.
        addComponent(jEdit.getProperty("options.pritadex.panel.styletable"), styleTableScroller);
    }

    /*
     Style table model
     */
    public class StyleTableModel implements javax.swing.table.TableModel {

        public int getRowCount() {
            return modifierNames.length;
        }

        public Object getValueAt(int r, int c) {
            return styleData[r][c];
        }

        public int getColumnCount() {
            return styleProperties.length + 1;
        }

        public String getColumnName(int i) {
            if (i == 0) {
                return "Modifier";
            }
            String s = styleProperties[i - 1];
            s = s.substring(s.lastIndexOf('.') + 1);
            s = s.substring(0, 1).toUpperCase() + s.substring(1);
            if (i > 3) {
                s = s.substring(0, 1);
            }
            return s;
        }

        public Class getColumnClass(int i) {
            return String.class;
        }

        /**
         * Only the mask column is typed into; colours and flags change through
         * styleTableClickHandler instead.
         */
        public boolean isCellEditable(int r, int c) {
            return (c == 1);
        }

        /**
         * The cell and the property pritadex.panel.<modifier>.<property> are updated together, so
         * a typed mask is stored as soon as the edit commits.
         */
        public void setValueAt(Object object, int r, int c) {
            styleData[r][c] = object.toString();
            jEdit.setProperty(prefix + "." + modifierNames[r] + "." + styleProperties[c - 1], object.toString());
        }

        /**
         * No listeners are kept, so the table is never notified of data changes, and each handler
         * that edits styleData calls repaint itself.
         */
        public void addTableModelListener(javax.swing.event.TableModelListener tableModelListener) {
        }

        public void removeTableModelListener(javax.swing.event.TableModelListener tableModelListener) {
        }
    }
    /*
     Cell renderer for style table
     */
    javax.swing.table.DefaultTableCellRenderer styleRenderer
                = new javax.swing.table.DefaultTableCellRenderer() {
        // These hold the cell most recently prepared by getTableCellRendererComponent, and paint
        // draws from them, relying on this one shared renderer being prepared and then painted one
        // cell at a time.
        private int row;
        private int column;
        private String value;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int r, int c) {
            row = r;
            column = c;
            value = object == null ? "" : object.toString();
            // Dropping selection and focus gives every cell the same look whether or not it is
            // selected.
            isSelected = false;
            hasFocus = false;
            styleRenderer.setBackground(Color.white);
            // Colour cells use their own colour as the background, with surrounding parentheses
            // stripped first, so "(#FF0000)" still shows red; a null cell throws in toString and
            // also falls back to white.
            if (c == 2 || c == 3) {
                //convert hex string to color
                try {
                    String s = object.toString().trim();
                    if (s.startsWith("(")) {
                        //strip parens
                        s = s.substring(1);
                        if (s.indexOf(')') > -1) {
                            s = s.substring(0, s.indexOf(')'));
                        }
                    }
                    styleRenderer.setBackground(GUIUtilities.parseColor(s));
                } //if string grammar is invalid, show as white
                catch (Exception ex) {
                    /*ignore*/
                }
            }
            // Columns beyond the mask show no text, because paint draws a colour box or a check
            // there instead.
            if (column > 1) {
                object = "";
            }
            return super.getTableCellRendererComponent(table, object, isSelected, hasFocus, r, c);
        }

        @Override
        public void paint(java.awt.Graphics g) {
            java.awt.Rectangle r = styleRenderer.getBounds();
            // Every column of the row being dragged is drawn as a solid grey block and nothing
            // else.
            if (row == dragRow && dragging) {
                g.setColor(java.awt.Color.gray);
                g.fillRect(0, 0, r.width - 1, r.height - 1);
                return;
            }
            super.paint(g);
            if (column == 2 || column == 3) {
                //paint an option button at the left side,
                //checked unless the color is wrapped in parens
                g.setColor(java.awt.Color.lightGray);
                // The box is the cell height minus 4 pixels square, 2 pixels in from the corner,
                // and an empty value is left unchecked just like a parenthesised one.
                g.fillRect(2, 2, r.height - 4, r.height - 4);
                if (!value.trim().startsWith("(") && value.trim().length() > 0) {
                    g.setColor(java.awt.Color.black);
                    int controlSize = 14;
                    //draw a check
                    g.fillRect(4, 5, 2, controlSize - 8);
                    g.drawLine(controlSize - 4, 4, 6, controlSize - 6);
                    g.drawLine(controlSize - 4, 5, 6, controlSize - 5);
                }
            }
            //if this is a boolean field, paint an option button showing its value
            if (column == 4 || column == 5 || column == 6) {
                g.setColor(java.awt.Color.white);
                g.fillRect(1, 1, r.width - 2, r.height - 2);
                if (value.trim().equalsIgnoreCase("true")) {
                    g.setColor(java.awt.Color.black);
                    int controlSize = 14;
                    //draw a check
                    int x = (r.width - controlSize) / 2;
                    g.fillRect(x + 4, 5, 2, controlSize - 8);
                    g.drawLine(x + (controlSize - 4), 4, x + 6, controlSize - 6);
                    g.drawLine(x + (controlSize - 4), 5, x + 6, controlSize - 5);
                }
            }
        }
    };
    /*
     Mouse listener for color chooser, checkbox
     */
    private java.awt.event.MouseAdapter styleTableClickHandler
            = new java.awt.event.MouseAdapter() {
        @Override
        public void mouseClicked(java.awt.event.MouseEvent evt) {
            java.awt.Point p = evt.getPoint();
            int row = styleTable.rowAtPoint(evt.getPoint());
            int column = styleTable.columnAtPoint(evt.getPoint());
            // A click below the last row gives -1 and is ignored.
            if (row < 0 || row >= modifierNames.length) {
                return;
            }
            java.awt.Rectangle r = styleTable.getCellRect(row, column, false);
            // A click anywhere in a flag cell toggles it, and a null cell counts as false, so the
            // first click stores true.
            if (column == 4 || column == 5 || column == 6) {
                boolean flag = false;
                if (styleData[row][column] != null) {
                    String s = styleData[row][column].toString().trim();
                    flag = s.equalsIgnoreCase("true");
                }
                flag = !flag;
                styleData[row][column] = "" + flag;
                jEdit.setProperty(prefix + "." + modifierNames[row] + "."
                        + styleProperties[column - 1], "" + flag);
                styleTable.repaint();
                return;
            }
            if (column == 2 || column == 3) {
                // The left 15 pixels, where the box is painted, toggle the parentheses: #FF0000
                // becomes (#FF0000) and back again, while an unset cell starts from (#FFFFFF) and
                // so becomes an enabled #FFFFFF.
                if (p.x - r.x < 15) {
                    //then user clicked on the check area
                    String s = "(#FFFFFF)";
                    if (styleData[row][column] != null) {
                        s = styleData[row][column].toString().trim();
                    }
                    if (s.startsWith("(")) {
                        //strip parens
                        s = s.substring(1);
                        if (s.indexOf(')') > -1) {
                            s = s.substring(0, s.indexOf(')'));
                        }
                    } else {
                        s = "(" + s + ")";
                    }
                    styleData[row][column] = s;
                    jEdit.setProperty(prefix + "." + modifierNames[row] + "."
                            + styleProperties[column - 1], s);
                    styleTable.repaint();
                    return;
                }
                //set color in the appropriate column if user clicks on the color area
                Color c = Color.white;
                if (styleData[row][column] != null) {
                    //convert hex string to color
                    try {
                        String s = styleData[row][column].toString().trim();
                        if (s.startsWith("(")) {
                            //strip parens
                            s = s.substring(1);
                            if (s.indexOf(')') > -1) {
                                s = s.substring(0, s.indexOf(')'));
                            }
                        }
                        c = GUIUtilities.parseColor(s);
                    } //if string grammar is invalid, show as white
                    catch (Exception ex) {
                        /*ignore*/
                    }
                }
                // The dialog title is the jEdit property "Color Selector", and cancelling returns
                // null, which leaves the cell unchanged.
                c = JColorChooser.showDialog(StyleOptionPane.this, jEdit.getProperty("Color Selector"), c);
                if (c != null) {
                    //if user made a selection, reset the color for the appropriate item
                    String value = SyntaxUtilities.getColorHexString(c);
                    styleData[row][column] = value;
                    jEdit.setProperty(prefix + "." + modifierNames[row] + "."
                            + styleProperties[column - 1], value);
                    styleTable.repaint();
                }
            }
        }

        @Override
        public void mousePressed(java.awt.event.MouseEvent evt) {
            // Only rows from 1 onward can be dragged, so row 0, base under the default order,
            // stays first.
            dragRow = styleTable.rowAtPoint(evt.getPoint());
            if (dragRow < 1 || dragRow >= modifierNames.length) {
                return;
            }
            // A drag starts only inside the name column, whose right edge is the width of cell
            // 0,0.
            java.awt.Rectangle r = styleTable.getCellRect(0, 0, true);
            if (evt.getPoint().x >= r.width) {
                return;
            }
            dropRow = dragRow;
            dragging = true;
            // Calling the drag handler once sets dropRow and mouseY before any motion arrives.
            styleDragHandler.mouseDragged(evt);
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent evt) {
            if (!dragging) {
                return;
            }
            dragging = false;
            if (dropRow != dragRow) {
                //drop
                String[] newModifierArray = new String[modifierNames.length];
                Object[][] newArray = new Object[modifierNames.length][styleProperties.length
                        + 1];
                int ix = 0;
                for (int i = 0; i < modifierNames.length; i++) {
                    if (i == dropRow) {
                        newArray[i] = styleData[dragRow];
                        newModifierArray[i] = modifierNames[dragRow];
                        continue;
                    }
                    if (ix == dragRow) {
                        ix++;
                    }
                    newModifierArray[i] = modifierNames[ix];
                    newArray[i] = styleData[ix++];
                }
                styleData = newArray;
                modifierNames = newModifierArray;
                String modprop = "";
                for (int i = 0; i < modifierNames.length; i++) {
                    if (i > 0) {
                        modprop += ",";
                    }
                    modprop += modifierNames[i];
                }
                // The order is saved as a comma list under the same key that _init reads, so it is
                // used on the next load.
                jEdit.setProperty("pritadex.panel.style-modifiers", modprop);
            }
            styleTable.repaint();
        }
    };
    /**
     * This drag state is shared by the mouse handlers, the renderer and StyleTable.paint.
     */
    boolean dragging = false;
    int mouseY = -1;
    int dragRow = 0;
    int dropRow = 0;

    /**
     * Mouse drag handler for modifier order
     */
    MouseMotionAdapter styleDragHandler = new MouseMotionAdapter() {
        @Override
        public void mouseDragged(java.awt.event.MouseEvent evt) {
            if (!dragging) {
                return;
            }
            mouseY = evt.getPoint().y;
            java.awt.Rectangle r = styleTable.getCellRect(0, 0, true);
            int ch = r.height;
            // snap the drop position to a row boundary
            int y = (mouseY + ch / 2) - ((mouseY + ch / 2) % ch) - 1;
            // Clamping happens after y has been taken, so it moves only the marker that
            // StyleTable.paint draws, not dropRow.
            mouseY = Math.max(mouseY, 15);
            mouseY = Math.min(mouseY, styleTable.getSize().height - 2);
            // This converts the boundary to an index: with 16-pixel rows and mouseY 37, y = 45 -
            // 13 - 1 = 31 and dropRow = 2, and the lower bound of 1 keeps drops below row 0.
            dropRow = (y + 1) / ch;
            dropRow = Math.max(dropRow, 1);
            dropRow = Math.min(dropRow, modifierNames.length);
            // Boundaries past the dragged row are lowered by one because removing that row shifts
            // later rows up, so dragging row 1 to boundary 3 gives dropRow 2.
            if (dropRow > dragRow) {
                dropRow--;
            }
            styleTable.repaint();
        }
    };

    /**
     * Paints the drop marker over the finished table while a drag is in progress.
     */
    public static class StyleTable extends JTable {

        private final StyleOptionPane pane;

        public StyleTable(StyleOptionPane pane, javax.swing.table.TableModel model) {
            super(model);
            this.pane = pane;
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (pane.dragging) {
                java.awt.Rectangle r = pane.styleTable.getCellRect(0, 0, true);
                int ch = r.height;
                // The tag points left at x = 60 on the snapped row boundary, is 16 pixels tall,
                // reaches to x = 133 and carries the dragged modifier's name; it is grey when the
                // drop would not move the row and white when it would.
                int x = 60;
                int y = (pane.mouseY + ch / 2) - ((pane.mouseY + ch / 2) % ch) - 1;
                int[] tagX = new int[]{x, x + 8, x + 73, x + 73, x + 8, x};
                int[] tagY = new int[]{y, y - 8, y - 8, y + 8, y + 8, y};
                if (pane.dropRow == pane.dragRow) {
                    g.setColor(java.awt.Color.gray);
                    g.fillPolygon(tagX, tagY, tagX.length);
                }
                g.setColor(pane.dropRow == pane.dragRow ? java.awt.Color.gray : java.awt.Color.white);
                g.fillPolygon(tagX, tagY, tagX.length);
                g.setColor(java.awt.Color.black);
                g.drawPolygon(tagX, tagY, tagX.length);
                g.drawString(modifierNames[pane.dragRow], 70, y + 4);
            }
        }
    }
}
