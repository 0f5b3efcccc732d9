/*
 * Panels exist one per view and share static display options, which reconfigure loads from jEdit
 * properties. Each panel rebuilds its contents through updateMembers. Refreshes are triggered by a
 * 200 ms timer, caret moves, the toggle buttons, list selection and reparse notices from the
 * JavaSourceInfo it registers with. A static flag lets only one refresh run at a time across all
 * panels: list rows are built on a low-priority thread, installed on the event thread, and the
 * flag is cleared there. List rows are String arrays drawn by MemberCellRenderer, while tree mode
 * shows Scope nodes through ScopeCellRenderer; both apply per-modifier colours, font styles and
 * text masks via applyMask.
 */
package pritadex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.GUIUtilities;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.jedit.textarea.JEditTextArea;
import org.gjt.sp.util.Log;

/** Panel showing the classes, fields and methods of the Java source in a view,
    either as a list or as a tree. */
public class MemberPanel extends JPanel implements JavaSourceListener
{

    /**
     * Starts false, so the constructor always builds the tree first. Reconfigure then switches the
     * panel to the list when the list-mode option is set, comparing the option against this value.
     */
    private boolean listMode = false;
    private static boolean denyTreeFocus = false;
    private static boolean autoRefresh = false;
    
    /**
     * Fonts keyed by family, style and size, shared by both renderers through getCachedFont so
     * each combination is built once; entries are never removed.
     */
    private static HashMap fonts = new HashMap();
    private static MemberCellRenderer memberCellRenderer = new MemberCellRenderer();
    /**
     * Modifier names from the style-modifiers property, in property order. The renderers walk them
     * in this order, so later matches override earlier colours and masks are applied one after
     * another.
     */
    static String[] modifierNames = new String[0];
    /**
     * Style values keyed as "modifier.attribute" without the property prefix. Values "true" and
     * "false" are stored as Boolean, attributes containing "ground" as Color, and other non-blank
     * text as String.
     */
    static HashMap styleProperties = new HashMap();
    /**
     * -1, or any value up to 5, means list rows get no fixed height.
     */
    private static int cellHeight = -1;
    private static Font baseFont = new Font("Monospaced", Font.PLAIN, 12);
    private static Font defaultFont = new Font("Dialog", Font.PLAIN, 12);

    /**
     * One panel per View; reconfigure walks these to apply changed options. Entries are removed
     * by viewClosed.
     */
    private static HashMap panelsByView = new HashMap();

    private static boolean enumerate = false;
    private static boolean showRootClasses = true;
    private static boolean showClasses = true;
    private static boolean showFields = true;
    private static boolean showMethods = true;
    private static boolean sort = false;
    /**
     * Read by MemberList and MemberTree each time a tooltip is requested.
     */
    static boolean tooltips = true;
    
    private View view;
    /**
     * Package-visible so MemberList and MemberListMouseAdapter can look up rows by index; replaced
     * by a new model on each list rebuild.
     */
    DefaultListModel memberModel;
    JList memberList;
    private JTree memberTree;
    private JScrollPane memberScroller;
    private JPanel buttonPanel;

    private JToggleButton showFieldsButton;
    private JToggleButton showMethodsButton;
    private JToggleButton showClassesButton;
    private JToggleButton sortButton;
    /**
     * Fires every 200 ms from construction, calling updateMembers. It stops once a tree is
     * installed or a list update finds rows; a list update with no rows slows it to 2000 ms.
     */
    private Timer repaintTimer;
    /**
     * The parse source this panel listens to. updateMembers swaps it when the view's PritaDex
     * returns a different one.
     */
    private JavaSourceInfo sourceInfo;

    /** Creates new MemberPanel. */
    public MemberPanel(View view) {
        this.view = view;

        // Registered before setup, so that reconfigure, called below, includes this panel in its
        // walk and gives it the configured layout.
        panelsByView.put(view, this);

        this.setLayout(new BorderLayout());

        if (listMode)
            setupForList();
        else
            setupForTree();

        reconfigure();

        // Bursts of caret moves are coalesced here: each restart pushes the update back to 200 ms
        // after the latest move.
        repaintTimer = new Timer(200, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                updateMembers();
            }
        });

        view.getTextArea().addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent evt)
                {
                    // Repeated events with the same mark position are ignored.
                    if (lastPosition == evt.getMark())
                        return;
                    
                    lastPosition = evt.getMark();
                    // lastUpdateTime is set only by list updates that find rows, so a panel that
                    // has never shown list rows always takes this branch. In tree mode that branch
                    // does nothing. A move within 300 ms of the last list update instead restarts
                    // the timer.
                    if (System.currentTimeMillis() - lastUpdateTime > 300) {

                        if (listMode)
                            updateMembers();

                    } else {
                        repaintTimer.restart();
                    }

                }
            });


        // Started after the caret listener is attached; its first tick triggers the first update.
        repaintTimer.start();

    }

    /**
     * Reloads the static options and style tables, then brings every registered panel in line:
     * swaps its layout if list mode changed, syncs the toggles, applies cell height and font, and
     * refreshes it. List mode, tree focus, auto-refresh and cell height fall back to fixed
     * defaults when unset. The other options keep their current values.
     */
    public static void reconfigure()
      {
        // Read into a local first because each panel compares it with its own current mode below.
        boolean newListMode = PritaDex.getBooleanOption("pritadex.list-mode", false);

        denyTreeFocus = PritaDex.getBooleanOption("pritadex.tree.deny-focus", true);
        autoRefresh = PritaDex.getBooleanOption("pritadex.tree.auto-refresh", true);
        showRootClasses = PritaDex.getBooleanOption("pritadex.panel.top-level.visible", showRootClasses);
        showClasses = PritaDex.getBooleanOption("pritadex.panel.class.visible", showClasses);
        showFields = PritaDex.getBooleanOption("pritadex.panel.field.visible", showFields);
        showMethods = PritaDex.getBooleanOption("pritadex.panel.method.visible", showMethods);
        sort = PritaDex.getBooleanOption("pritadex.panel.sort", sort);

        baseFont = PritaDex.getFontOption("pritadex.panel.font", baseFont);
        cellHeight = PritaDex.getIntOption("pritadex.panel.cell.height", -1);

        tooltips = PritaDex.getBooleanOption("pritadex.panel.tooltips", tooltips);
        enumerate = PritaDex.getBooleanOption("pritadex.panel.enumerate", enumerate);

        ArrayList list = new ArrayList();
        // Cleared before reading so removed attributes disappear. modifierNames is replaced only
        // when the style-modifiers property exists and parsing completes.
        styleProperties.clear();
        
        String modprop = jEdit.getProperty("pritadex.panel.style-modifiers");
        
        if (modprop != null) {
            try {

                String[] atts = MemberPanelOptionPane.styleProperties;
                StringTokenizer stok = new StringTokenizer(modprop, " \n\t,");
                
                while (stok.hasMoreTokens()) {
                
                    // Tokens are lowercased, so "Static" still matches the renderers' lowercase
                    // comparisons such as "static" and "private".
                    String token = stok.nextToken().toLowerCase();
                    list.add(token);
                    
                        for (int i = 0; i < atts.length; i++) {
                            // Read under the "pritadex.panel." prefix but stored without it:
                            // "pritadex.panel.static.bold=true" becomes "static.bold" mapped to
                            // TRUE.
                            String propertyName = "pritadex.panel." + token + "." + atts[i];
                            String value = jEdit.getProperty(propertyName);
                            propertyName = token + "." + atts[i];
                            if (value != null && value.trim().length() >= 1) {
                                if (value.trim().equalsIgnoreCase("true"))
                                    styleProperties.put(propertyName, Boolean.TRUE);
                                else if (value.trim().equalsIgnoreCase("false"))
                                    styleProperties.put(propertyName, Boolean.FALSE);
                                else if (atts[i].toLowerCase().indexOf("ground") > -1) {
                                    // A colour value starting with "(" is not parsed, and one
                                    // whose parsing throws is skipped; either way the renderers
                                    // keep their default colour for that attribute.
                                    if (!value.startsWith("(")) {
                                        try {
                                            Color c = GUIUtilities.parseColor(value);
                                            styleProperties.put(propertyName, c);
                                        } catch (Exception ex) {
                                        }
                                    }
                                } else if (value.trim().length() > 0)
                                    styleProperties.put(propertyName, value);
                            }
                        }
                }

                int n = list.size();
                modifierNames = new String[n];
                for (int i = 0; i < n; i++)
                    modifierNames[i] = (String)list.get(i);

            } catch (Exception ex) {
            }
        }
        
        // The shared list renderer gets the new base font once for all panels.
        memberCellRenderer.setFont(baseFont);
        
        Iterator iterator = panelsByView.values().iterator();
        while (iterator.hasNext()) {
            
            MemberPanel panel = (MemberPanel)iterator.next();

            // Only a change of mode rebuilds a panel's components; removeAll discards the old
            // components before the other setup adds its own.
            if (newListMode) {
                if (!panel.listMode) {
                    panel.removeAll();
                    panel.setupForList();
                }
            } else {
                if (panel.listMode) {
                    panel.removeAll();
                    panel.setupForTree();
                }
            }
            
            // Set only after the comparison above, which needs the panel's previous mode.
            panel.listMode = newListMode;

            if (panel.listMode) {

                panel.showFieldsButton.setSelected(showFields);
                panel.showMethodsButton.setSelected(showMethods);
                panel.showClassesButton.setSelected(showClasses);
                panel.sortButton.setSelected(sort);

                // Heights of 6 or more fix the height of every row; otherwise rows size themselves
                // from the base font.
                if (cellHeight > 5 ) {
                    panel.memberList.setFixedCellHeight(cellHeight);
                } else {
                    panel.memberList.setFixedCellHeight(-1);
                    panel.memberList.setFont(baseFont);
                }
            } else
                panel.memberTree.setRequestFocusEnabled(!denyTreeFocus);

            panel.updateMembers();
        }
    }
    
    /** Updates the panel's contents. */
    public void refresh()
      {
        updateMembers();
      }
    
    /**
     * Returns null for a view that has no panel, including one removed by viewClosed.
     */
    public static MemberPanel getMemberPanel(View view)
      {
        return (MemberPanel)panelsByView.get(view);
      }

    /** Forgets the panel of a closed view, stopping its timer and its source listener. */
    public static void viewClosed(View view)
      {
        MemberPanel panel = (MemberPanel)panelsByView.remove(view);
        if (panel == null)
            return;
        panel.repaintTimer.stop();
        if (panel.sourceInfo != null)
            panel.sourceInfo.removeJavaSourceListener(panel);
      }

    /**
     * For each list row, returns the text between the first "(" and the first ")" of slot 0, so
     * "x(y)" gives "y". Rows where this cannot be cut out give "?".
     */
    public String[] getObjectTypes()
      {
        int n = memberModel.getSize();
        String[] array = new String[n];
        for (int i=0; i<n; i++) {
            String s = "?";
            try {
                s = ((String[])memberModel.elementAt(i))[0];
                s = s.substring(s.indexOf('(') + 1, s.indexOf(')'));
            } catch (Exception ex) {
            }
            array[i] = s;
        }
        return array;
      }
        
    /**
     * Row names from slot 2 of each list row, in list order.
     */
    public String[] getObjectNames()
      {
        int n = memberModel.getSize();
        String[] array = new String[n];
        for (int i=0; i<n; i++)
            array[i] = ((String[])memberModel.elementAt(i))[2];
        return array;
      }
    
    /**
     * Returns {type, name} for one row, with the type cut from slot 0 as in getObjectTypes, or
     * null for an index outside the list. Unlike getObjectTypes, this does not catch a slot 0
     * without parentheses, which throws StringIndexOutOfBoundsException.
     */
    public String[] getObject(int index)
    {
        if (index < 0 || index >= memberModel.getSize())
            return null;

        String[] obj = (String[])memberModel.elementAt(index);
        String[] array = new String[2];
        
        array[0] = obj[0];
        array[0] = array[0].substring(array[0].indexOf('(') + 1, array[0].indexOf(')'));
        array[1] = obj[2];
        
        return array;
    }
    
    /**
     * Returns the list's own row array, so changes to it show up in the list; returns null for an
     * out-of-range index.
     */
    public String[] getMethod(int index)
    {
        if (index < 0 || index >= memberModel.getSize())
            return null;
        
        return (String[])memberModel.getElementAt(index);
    }
    
    /**
     * Path from the previous updateMembers call. A differing path makes a list-mode panel start
     * from an empty model before the new rows arrive.
     */
    private String lastFileName = null;
    
    /**
     * Called by the JavaSourceInfo registered in updateMembers. In list mode, or with auto-refresh
     * on, every reparse refreshes. Otherwise the tree is kept when it already shows the parsed
     * root, or when the shown root has no child scope. It is also kept when the first child
     * scope's name appears in the reparsed file name. All other cases refresh.
     */
    public void wasReparsed(JavaSourceInfo sourceInfo, String fileName)
    {
        if (listMode || autoRefresh) {
            updateMembers();
        } else {
            // Identity check: the tree already shows this exact root scope object.
            if (memberTree.getModel().getRoot() == sourceInfo.getRootScope()) {
                return;
            }
            
            Object o = memberTree.getModel().getRoot();
            if (o instanceof Scope) {
                Scope scope = (Scope)o;
                for (int i=0; i<scope.size(); i++) {
                    if (!(scope.elementAt(i) instanceof Scope))
                        continue;
                    // Only the first child that is a Scope is checked; the method returns right
                    // after it.
                    scope = (Scope)scope.elementAt(i);
                    if (fileName.indexOf("" + scope.getScopeName()) < 0)
                        updateMembers();
                    return;
                }
            } else {
                updateMembers();
            }
        }
    }
    
    private long lastUpdateTime = 0;
    private int lastPosition = -1;
    
    /** Refreshes the members of the current buffer on a low-priority background thread.
        Requests made while another one is still being processed are dropped. */
    private void updateMembers()
      {

        String fname = null;

        
        // A buffer whose path cannot be read aborts the refresh with a warning and leaves the
        // panel unchanged.
        try {
            fname = view.getBuffer().getPath();
        } catch (Exception ex) {
            Log.log(Log.WARNING, this, "unable to get absolute file path");
            return;
        }
        
        // On a path change, the list is emptied at once so the previous buffer's rows are not
        // shown while new ones are built. Tree mode keeps its model until updateMemberTree
        // replaces it.
        if (lastFileName != fname) {
            if (listMode) {
                memberModel = new DefaultListModel();
                memberList.setModel(memberModel);
                memberList.revalidate();
                memberList.repaint();
            }
            lastFileName = fname;
        }

            // Each view has its own PritaDex instance; without one there is nothing to show.
            PritaDex pritaDex = PritaDexPlugin.getPritaDexForView(view);
            if (pritaDex == null) {
                Log.log(Log.ERROR, this,"Unable to get pritadex instance for this view");
                return;
            }
            
            // The flag is static, so a request from any panel is dropped while any panel's update
            // is pending. It is cleared on the event thread by updateMemberList or
            // updateMemberTree, or by the catch below if the thread never starts.
            synchronized (isProcessingRequestLock) {
                if (isProcessingRequest)
                    return;
                isProcessingRequest = true;
            }

        try {
            // Moves the reparse listener to the current source info, so wasReparsed follows the
            // parser PritaDex now returns.
            if (this.sourceInfo != pritaDex.getJavaSourceInfo()) {
                if (sourceInfo != null) {
                    sourceInfo.removeJavaSourceListener(this);
                }
                sourceInfo = pritaDex.getJavaSourceInfo();
                sourceInfo.addJavaSourceListener(this);
            }
            
            Thread thread = new Thread(new Runnable() {
                    public void run()
                    {
                        // Mode, buffer and caret line are read when the thread runs, not when it
                        // is created.
                        if (listMode)
                            updateMemberList(view.getBuffer(), view.getTextArea().getCaretLine(), view, sourceInfo, MemberPanel.this);
                        else
                            updateMemberTree(view.getBuffer(), view.getTextArea().getCaretLine(), view, sourceInfo, MemberPanel.this);
                    }
                });
            
            // Minimum priority so the build yields to other threads, including the event thread.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

        } catch (Exception ex) {
            synchronized (isProcessingRequestLock) {
                isProcessingRequest = false;
            }
        }
        
      }

    /**
     * Lock for the static request flag shared by all panels and by the worker threads.
     */
    private static Object isProcessingRequestLock = new Object();
    private static boolean isProcessingRequest = false;
    
    /**
     * On the event thread, shows the parsed root scope when the buffer path contains the parsed
     * class name, otherwise an empty tree, and stops the retry timer. Clears the request flag on
     * every path, including exceptions.
     */
    private void updateMemberTree(final Buffer buffer, int line, View view, final JavaSourceInfo sourceInfo, MemberPanel memberPanel)
      {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                try {
                    Scope scope = sourceInfo.getRootScope();

                    // The class-name check keeps the tree empty when the parsed source belongs to
                    // another file: a parsed class Foo against a buffer at /src/Bar.java gives an
                    // empty tree.
                    if (scope != null && buffer.getPath().indexOf(sourceInfo.getClassName()) > -1) {
                        memberTree.setModel(new ScopeTreeModel(scope));
                    } else {
                        memberTree.setModel(new ScopeTreeModel(null));
                    }

                    memberTree.revalidate();
                        // The root is hidden, so row 0 is its first child; expanding it opens the
                        // top-level node.
                        if (memberTree.getVisibleRowCount() > 0)
                            memberTree.expandRow(0);

                    // The timer stops once any tree is installed, even an empty one. Later
                    // refreshes come from reparse notices or a restart by the caret listener.
                    if (repaintTimer != null && repaintTimer.isRunning())
                        repaintTimer.stop();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                } finally {
                    isProcessingRequest = false;
                }
            }
        });
      }
    
    /**
     * Builds a fresh list model off the event thread from the scope tree at the caret line, then
     * installs it on the event thread. Only paths ending in ".java", in any case, yield rows.
     * Other buffers, a null root scope or any exception give an empty list.
     */
    private void updateMemberList(final Buffer buffer, final int line, final View view, final JavaSourceInfo sourceInfo, final MemberPanel memberPanel)
      {
        final JList list = this.memberList;
        final DefaultListModel model = new DefaultListModel();

        try {
            
            String fname = buffer.getPath();

            if (fname.toLowerCase().endsWith(".java")) {

                Scope scope = sourceInfo.getRootScope();
                
                if (scope != null) {
                    // The flags are the static options as they stand when this thread runs, so a
                    // toggle during the build takes effect only on the next refresh.
                    ArrayList scopes = scope.getScopeTree(line, sort, showFields, showMethods, showClasses, showRootClasses);
                    for (int i=0; i<scopes.size(); i++) {
                        model.addElement(scopes.get(i));
                    }
                }

            }
            
        } catch (Exception ex) {
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                try {

                    // memberModel is replaced together with the list's model, so index lookups in
                    // MemberList, MemberListMouseAdapter and the getters match what is displayed.
                    memberPanel.memberModel = model;
                    list.setModel(model);
                    list.revalidate();
                    list.repaint();

                    // When rows were found, the time is recorded for the caret listener and
                    // polling stops. The delay is reset to 200 so a caret-triggered restart waits
                    // 200 ms. With no rows, the timer keeps polling every 2000 ms.
                    if (model.getSize() > 0) {
                        memberPanel.lastUpdateTime = System.currentTimeMillis();
                        memberPanel.repaintTimer.setDelay(200);
                        if (memberPanel.repaintTimer.isRunning())
                            memberPanel.repaintTimer.stop();
                    } else
                        memberPanel.repaintTimer.setDelay(2000);

                } finally {
                    // Runs even if installing the model throws, so later requests are not blocked.
                    synchronized(isProcessingRequestLock) {
                        isProcessingRequest = false;
                    }
                }
            }
        });

      }
    
    /**
     * Builds the tree view with a hidden root. Selecting a node moves the caret of the view's text
     * area to the start of the node's line.
     */
    private void setupForTree()
      {
        memberTree = new MemberTree(this, new ScopeTreeModel(null));
        memberTree.setCellRenderer(new ScopeCellRenderer(this));
        memberTree.setRootVisible(false);
        memberTree.setShowsRootHandles(true);
        memberTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt)
              {
                Object value = memberTree.getLastSelectedPathComponent();

                // Scope nodes use their begin line, and String[] leaves carry the line in slot 3;
                // a line that does not parse is ignored.
                if (value instanceof Scope) {
                    
                    Scope scope = (Scope)value;
                    int line = scope.getBeginLine();
                    JEditTextArea textArea = view.getTextArea();
                    int pos = textArea.getLineStartOffset(line);
                    textArea.setCaretPosition(pos);

                } else if (value instanceof String[]) {
                    
                    try {
                        String[] array = (String[])value;

                        int line = Integer.parseInt(array[3]);
                        
                        JEditTextArea textArea = view.getTextArea();
                        int pos = textArea.getLineStartOffset(line);
                        textArea.setCaretPosition(pos);
                    } catch (Exception ex) {
                    }
                }
              }
            });
        
        memberTree.setAutoscrolls(false);
        memberScroller = new JScrollPane(memberTree);

        this.setLayout(new BorderLayout());
        this.add("Center", memberScroller);
        
      }
    
    /**
     * Builds the list view: the list sits in a scroll pane with no horizontal bar, above a one-row
     * grid of four toggles. The toggles take their state from the shared options and write it
     * back.
     */
    private void setupForList()
      {
        memberModel = new DefaultListModel();
        memberList = new MemberList(this, memberModel);
        
        memberList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent evt)
                {
                    int row = memberList.getSelectedIndex();
                    // A cleared selection gives -1 and is ignored.
                    if (row < 0 || row >= memberModel.getSize())
                        return;
                    try {
                        String[] scope = (String[])memberModel.get(row);
                        int line = Integer.parseInt(scope[3]);
                        
                        Window win = SwingUtilities.windowForComponent(memberList);
                        // The caret moves only in a focused text area. The list never requests
                        // focus, so clicks on it normally leave the editor focused.
                        if (win != null) {
                            Component focusOwner = win.getFocusOwner();
                            if (focusOwner instanceof JEditTextArea) {
                                JEditTextArea textArea = (JEditTextArea)focusOwner;
                                int pos = textArea.getLineStartOffset(line);
                                textArea.setCaretPosition(pos);
                            }
                        }

                        // A refresh follows the jump so the rows are rebuilt for the new caret
                        // line.
                        updateMembers();
                        
                    } catch (Exception ex) {
                    }
                }
            });
        
        memberList.addMouseListener(new MemberListMouseAdapter(this));
        
        memberList.setSelectionBackground(new Color(0.75F, 0.75F, 0.95F));
        memberList.setSelectionForeground(Color.black);
        memberList.setCellRenderer(memberCellRenderer);
        memberList.setRequestFocusEnabled(false);
        memberList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        memberScroller = new MemberScrollPane(this, memberList);
        memberScroller.getHorizontalScrollBar().setRequestFocusEnabled(false);
        memberScroller.getVerticalScrollBar().setRequestFocusEnabled(false);
        memberScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        memberScroller.getViewport().setRequestFocusEnabled(false);
        memberScroller.setRequestFocusEnabled(false);
        memberScroller.getViewport().setBackground(Color.white);
        memberScroller.setMinimumSize(new Dimension(20, 3));
        
        showFieldsButton = new FieldsButton(this, new ImageIcon(getClass().getResource("field-v.gif")));
        showFieldsButton.setSelected(showFields);
        showFieldsButton.setRequestFocusEnabled(false);
        showFieldsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Each toggle sets the option shared by all panels and stores it in jEdit
                    // properties, where reconfigure reads it back. Only this panel refreshes at
                    // once.
                    showFields = showFieldsButton.isSelected();
                    jEdit.setProperty("pritadex.panel.field.visible", "" + showFields);
                    updateMembers();
                }
            });
        
        showMethodsButton = new MethodsButton(this, new ImageIcon(getClass().getResource("method-v.gif")));
        showMethodsButton.setSelected(showMethods);
        showMethodsButton.setRequestFocusEnabled(false);
        showMethodsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showMethods = showMethodsButton.isSelected();
                    jEdit.setProperty("pritadex.panel.method.visible", "" + showMethods);
                    updateMembers();
                }
            });
        
        
        showClassesButton = new ClassesButton(this, new ImageIcon(getClass().getResource("class-v.gif")));
        showClassesButton.setSelected(showClasses);
        showClassesButton.setRequestFocusEnabled(false);
        showClassesButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showClasses = showClassesButton.isSelected();
                    jEdit.setProperty("pritadex.panel.class.visible", "" + showClasses);
                    updateMembers();
                }
            });

        sortButton = new SortButton(this, new ImageIcon(getClass().getResource("sort.gif")));
        sortButton.setSelected(sort);
        sortButton.setRequestFocusEnabled(false);
        sortButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    sort = sortButton.isSelected();
                    jEdit.setProperty("pritadex.panel.sort", "" + sort);
                    updateMembers();
                }
            });
            

        buttonPanel = new JPanel();
        // Four equal cells, in the order fields, methods, classes, sort.
        buttonPanel.setLayout(new GridLayout(1, 4));
        buttonPanel.add(showFieldsButton);
        buttonPanel.add(showMethodsButton);
        buttonPanel.add(showClassesButton);
        buttonPanel.add(sortButton);
        
        setLayout(new BorderLayout());
        add("Center", memberScroller);
        add("South", buttonPanel);
      }

    public View getView()
      {
        return view;
      }

    /* parse tags out of the requested mask and substitute
       appropriate values for each one to generate a tool-tip/label */
    static String applyMask(String mask, String base, Scope scope, String[] data)
      {
        // A blank mask leaves the base text unchanged.
        if (mask.trim().length() < 1)
            return base;
        
        String s = "";
        
        // Tags are %b for the base text, %n the name, %T the full type between parentheses and %t
        // its last dotted part. %a gives the parameters cut to their last dotted part, %A the
        // parameters in full, and %m the modifier words. Any other character after % is dropped,
        // and other characters are copied. A non-null scope is used in place of the data row.
        for (int i=0; i<mask.length(); i++) {

            if (mask.charAt(i) == '%') {
                
                char c = mask.charAt(++i);
                if (c == 'b') {
                    s += base;
                } else if (c == 'n') {
                    if (scope != null)
                        s += scope.getScopeName();
                    else
                        s += data[2];
                } else if (c == 'T') {
                    if (scope != null) {
                        String k = "" + scope.getScopeKind();
                        s += k.substring(k.indexOf('(') + 1, k.indexOf(')'));
                    } else {
                        if (data[0].indexOf('(') > -1)
                            s += data[0].substring(data[0].indexOf('(') + 1, data[0].indexOf(')'));
                    }
                } else if (c == 't') {
                    if (scope != null) {
                        String k = "" + scope.getScopeKind();
                        k = k.substring(k.indexOf('(') + 1, k.indexOf(')'));
                        k = k.substring(k.lastIndexOf('.') + 1);
                        s += k;
                    } else {
                        if (data[0].indexOf('(') > -1) {
                            String k = data[0].substring(data[0].indexOf('(') + 1, data[0].indexOf(')'));
                            k = k.substring(k.lastIndexOf('.') + 1);
                            s += k;
                        }
                    }
                } else if (c == 'a') {
                    boolean first = true;
                    if (scope != null) {
                        String[] params = scope.getParameters();
                        for (int j=0; j<params.length; j++) {
                            if (first)
                                first = false;
                            else
                                s += ",";
                            s += params[j].substring(params[j].lastIndexOf('.') + 1);
                        }
                    } else {
                        if (data[0].indexOf('(') > -1) {
                            // Parameters are taken between the last "(" and last ")" of slot 0,
                            // and every token counts. For "java.lang.String s, int n" this gives
                            // "String,s,int,n" for %a and "java.lang.String,s,int,n" for %A.
                            String args = data[0].substring(data[0].lastIndexOf('(') + 1, data[0].lastIndexOf(')'));
                            StringTokenizer stok = new StringTokenizer(args, " \t\n,");
                            while (stok.hasMoreTokens()) {
                                String token = stok.nextToken();
                                if (first)
                                    first = false;
                                else
                                    s += ",";
                                s += token.substring(token.lastIndexOf('.') + 1);
                            }

                        }
                    }
                } else if (c == 'A') {
                    boolean first = true;
                    if (scope != null) {
                        String[] params = scope.getParameters();
                        for (int j=0; j<params.length; j++) {
                            if (first)
                                first = false;
                            else
                                s += ",";
                            s += params[j];
                        }
                    } else {
                        if  (data[0].indexOf('(') > -1) {
                            String args = data[0].substring(data[0].lastIndexOf('(') + 1, data[0].lastIndexOf(')'));
                            StringTokenizer stok = new StringTokenizer(args, " \t\n,");
                            while (stok.hasMoreTokens()) {
                                String token = stok.nextToken();
                                if (first)
                                    first = false;
                                else
                                    s += ",";
                                s += token;
                            }
                            
                        }
                    }
                } else if (c == 'm') {

                    try {
                        // Modifier bits print in the fixed order private, protected, public,
                        // abstract, static, final. A value of 18 (16+2) gives "private static",
                        // and a non-numeric slot 5 adds nothing.
                        int mods = 0;
                        if (scope != null)
                            mods = scope.getModifiers();
                        else
                            mods = Integer.parseInt(data[5]);

                        String m = "";
                        if ((mods & 2) == 2)
                            m += "private ";
                        if ((mods & 4) == 4)
                            m += "protected ";
                        if ((mods & 1) == 1)
                            m += "public ";
                        if ((mods & 8) == 8)
                            m += "abstract ";
                        if ((mods & 16) == 16)
                            m += "static ";
                        if ((mods & 64) == 64)
                            m += "final ";
                        
                        s += m.trim();
                        
                    } catch (Exception ex) {
                    }
                }
            } else {
                s += mask.charAt(i);
            }
        }

        return s;
      }

    private static Font getCachedFont(String family, int style, int size)
      {
        // Example key: "Monospaced.1.12" for bold 12-point Monospaced.
        String s = family + "." + style + "." + size;
        Font f = (Font)fonts.get(s);
        if (f == null) {
            f = new Font(family, style, size);
            fonts.put(s, f);
        }
        return f;
      }

    /**
     * Renders list rows, which are String arrays: slot 0 is the kind text, slot 1 the nesting
     * level, slot 2 the name, slot 3 the line and slot 5 the modifier bits.
     */
    private final static class MemberCellRenderer extends DefaultListCellRenderer
      {
        /**
         * Set for each cell in getListCellRendererComponent and read by paint, which then draws
         * that same cell.
         */
        private boolean underline = false;
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean hasFocus)
          {
            underline = false;
            
            Font font = baseFont;
            String[] sarray = (String[])value;
            
            String s = sarray[2];
            
            Color bg = Color.white;
            Color fg = Color.black;

            int style = 0;

            // Called first so the text, colours and font set below replace the defaults it
            // applies.
            super.getListCellRendererComponent(list, value, index, selected, hasFocus);
            
            String propName = null;

            String[] atts = MemberPanelOptionPane.styleProperties;
            int mods = Integer.parseInt(sarray[5]);

            // Every matching modifier applies, in modifierNames order. Colours from a later match
            // replace earlier ones, bold, italic and underline accumulate, and masks chain, each
            // getting the text so far as %b. "base" always matches, as does a name found in slot
            // 0; "scoped" matches rows whose slot 0 contains ":nearest".
            for (int i=0; i<modifierNames.length; i++) {
                
                if (modifierNames[i].equals("base") ||
                    ((mods & 16) == 16 && modifierNames[i].equals("static")) ||
                    ((mods & 8) == 8 && modifierNames[i].equals("abstract")) ||
                    ((mods & 64) == 64 && modifierNames[i].equals("final")) ||
                    ((mods & 2) == 2 && modifierNames[i].equals("private")) ||
                    ((mods & 4) == 4 && modifierNames[i].equals("protected")) ||
                    ((mods & 1) == 1 && modifierNames[i].equals("public")) ||
                    ((mods & 32) == 32 && modifierNames[i].equals("local")) ||
                    ((mods & 128) == 128 && modifierNames[i].equals("instance")) ||
                    (sarray[0].indexOf(modifierNames[i]) > -1) ||
                    (sarray[0].indexOf(":nearest") > -1 && modifierNames[i].equals("scoped"))) {

                    try {
                        propName = modifierNames[i] + ".foreground";
                        Color col = (Color)styleProperties.get(propName);
                        
                        if (col != null)
                            fg = col;

                        propName = modifierNames[i] + ".background";
                        col = (Color)styleProperties.get(propName);
                        if (col != null)
                            bg = col;

                        propName = modifierNames[i] + ".bold";
                        Boolean b = (Boolean)styleProperties.get(propName);
                        style |= b != null && b == Boolean.TRUE ? Font.BOLD : 0;

                        propName = modifierNames[i] + ".italic";
                        b = (Boolean)styleProperties.get(propName);
                        style |= b != null && b == Boolean.TRUE ? Font.ITALIC : 0;


                        propName = modifierNames[i] + ".underline";
                        b = (Boolean)styleProperties.get(propName);
                        // Bit 4 stays apart from the font style bits and only drives the underline
                        // drawn in paint.
                        style |= b != null && b == Boolean.TRUE ? 4 : 0;

                        propName = modifierNames[i] + ".mask";
                        String mask = (String)styleProperties.get(propName);
                        if (mask != null) {
                            s = MemberPanel.applyMask(mask, s, null, sarray);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            
            try {
                // Two spaces per level, counted from 0 when top-level classes are shown and from 1
                // otherwise, so level 3 gives six or four spaces.
                int level = Integer.parseInt(sarray[1]);
                for (int i=(showRootClasses ? 0 : 1); i < level; i++)
                    s = ("  " + s);
            } catch (Exception ex) {
            }

            if (enumerate) {
                int nrows = list.getModel().getSize();
                String prefix = "";
                // Pads numbers so they line up. With 120 rows, index 4 gives "  5. ", index 50
                // gives " 51. " and index 100 gives "101. ".
                if (nrows > 99)
                    prefix = index < 9 ? "  " : index < 99 ? " " : "";
                else if (nrows > 9)
                    prefix = index < 9 ? " " : "";
                s = prefix + (index + 1) + ". " + s;
                
            }

            // When enumerating, the text after the last "|" in slot 0 goes in front of the
            // numbered text.
            if (sarray[0].indexOf('|') > -1 && enumerate)
                s = sarray[0].substring(sarray[0].lastIndexOf('|') + 1) + " " + s;
            
            setForeground(fg);
            setBackground(bg);
            setText(s);

            underline = (style & 4) == 4;
            
            // Only bold and italic reach the font; family and size stay those of the base font.
            font = getCachedFont(font.getFamily(), (style & Font.BOLD) | (style & Font.ITALIC), font.getSize());
            
            setFont(font);
            return this;
          }

        /**
         * Draws the default cell, then the underline and, when enumerating, the row number again
         * on top.
         */
        public void paint(Graphics g)
          {
            super.paint(g);
            
            Font font = getFont();
            FontMetrics fontMetrics = getFontMetrics(font);
            int h = getSize().height;

            String s = getText();
            
            if (underline) {
                
                String prefix = "";

                // skip the row number so that only the name is underlined
                if (enumerate) {
                    int p = s.indexOf('.');
                    prefix = s.substring(0, p + 2);
                    s = s.substring(p + 2);
                }
                
                // Leading spaces and "-" or "+" marks are also left out, so indentation is not
                // underlined; "  3.   +foo" underlines only "foo".
                while (s.startsWith(" ") || s.startsWith("-") || s.startsWith("+")) {
                    prefix += s.substring(0, 1);
                    s = s.substring(1);
                }

                int offset = fontMetrics.stringWidth(prefix);
                int w = fontMetrics.stringWidth(s);
                
                g.setColor(getForeground());
                g.drawLine(offset, h - 1, offset + w, h - 1);
                
            }

            // The number part, up to and including the first ".", is covered with the cell
            // background and redrawn in dark grey with the base font, so it looks the same
            // whatever style the row has.
            if (enumerate) {
                String text = getText();
                g.setFont(baseFont);
                g.setColor(getBackground());
                g.fillRect(0, 0, fontMetrics.stringWidth(text.substring(0, text.indexOf('.')+1)), h);
                g.setColor(Color.darkGray);
                // Centres the baseline: with h 20 and a font height of 15, dy is 18 and the number
                // is drawn at 16, raised by up to 2 pixels.
                int dy = h - (h - fontMetrics.getHeight()) / 2;
                g.drawString(text.substring(0, text.indexOf('.')+1), 2, dy - Math.max(0, Math.min(dy, 2)));
            }
          }
        
      }

    /**
     * Renders tree nodes, either Scope objects or String[] leaves, with the same modifier styling
     * as the list renderer.
     */
    private final static class ScopeCellRenderer extends DefaultTreeCellRenderer
      {
        private final MemberPanel panel;
        private boolean underline;

        private ScopeCellRenderer(MemberPanel panel)
          {
            this.panel = panel;
            this.underline = false;
          }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
          {
            Font font = baseFont;
            
            int mods = 0, style = 0;
            String s = "";
            
            Color bg = Color.white;
            Color fg = Color.black;
            
            Scope scope = null;
            String[] array = null;

            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            // The leaf icon is reset for every cell because the renderer is reused; only method
            // and constructor scopes change it below.
            setLeafIcon(PritaDex.fieldIcon);
            
            String type = "field";
            
            // Scope text is the name followed by the kind. Kinds containing "class" get the
            // outer-class icon at level 1 and the inner-class icon deeper down.
            if (value instanceof Scope) {
                
                scope = (Scope)value;
                String sk = scope.getScopeKind();
                s += scope.getScopeName() + " ";
                
                mods = scope.getModifiers();
                
                if (sk != null) {
                    s += sk;
                    if (sk.indexOf("class") > -1) {
                        if (scope.getLevel() == 1) {
                            setOpenIcon(PritaDex.outerClassIcon);
                            setClosedIcon(PritaDex.outerClassIcon);
                        } else {
                            setOpenIcon(PritaDex.innerClassIcon);
                            setClosedIcon(PritaDex.innerClassIcon);
                        }
                        type = "class";
                    } else if (sk.indexOf("method") > -1) {
                        setLeafIcon(PritaDex.methodIcon);
                        type = "method";
                    } else if (sk.indexOf("constructor") > -1) {
                        setLeafIcon(PritaDex.constructorIcon);
                        type = "method";

                    }
                }

            } else if (value instanceof String[]) {
                
                // String[] leaves hold type, name, modifier bits and line in slots 0 to 3. They
                // are copied into the six-slot list layout for applyMask, so {"int", "count", "2",
                // "40"} becomes {"field(int)", "", "count", "40", "40", "2"}.
                String[] sarray = (String[])value;
                s += sarray[1];
                mods = Integer.parseInt(sarray[2]);
                
                array = new String[6];
                array[0] = "field(" + sarray[0] + ")";
                array[1] = "";
                array[2] = sarray[1];
                array[3] = sarray[3];
                array[4] = sarray[3];
                array[5] = sarray[2];

            }
            
            String propName = null;
            
            for (int i=0; i<modifierNames.length; i++) {

                // Matching works as in the list renderer, except a name also matches when it is
                // part of the node type "class", "method" or "field"; constructors count as
                // "method".
                if (modifierNames[i].equals("base") ||
                    ((mods & 16) == 16 && modifierNames[i].equals("static")) ||
                    ((mods & 8) == 8 && modifierNames[i].equals("abstract")) ||
                    ((mods & 64) == 64 && modifierNames[i].equals("final")) ||
                    ((mods & 2) == 2 && modifierNames[i].equals("private")) ||
                    ((mods & 4) == 4 && modifierNames[i].equals("protected")) ||
                    ((mods & 1) == 1 && modifierNames[i].equals("public")) ||
                    ((mods & 32) == 32 && modifierNames[i].equals("local")) ||
                    ((mods & 128) == 128 && modifierNames[i].equals("instance")) ||
                    (type.indexOf(modifierNames[i]) > -1)) {

                    try {
                        
                        propName = modifierNames[i] + ".foreground";
                        Color col = (Color)styleProperties.get(propName);
                        
                        if (col != null)
                            fg = col;
                        
                        propName = modifierNames[i] + ".background";
                        col = (Color)styleProperties.get(propName);
                        if (col != null)
                            bg = col;
                        
                        propName = modifierNames[i] + ".bold";
                        Boolean b = (Boolean)styleProperties.get(propName);
                        style |= b != null && b == Boolean.TRUE ? Font.BOLD : 0;

                        propName = modifierNames[i] + ".italic";
                        b = (Boolean)styleProperties.get(propName);
                        style |= b != null && b == Boolean.TRUE ? Font.ITALIC : 0;

                        propName = modifierNames[i] + ".underline";
                        b = (Boolean)styleProperties.get(propName);
                        style |= b != null && b == Boolean.TRUE ? 4 : 0;


                        propName = modifierNames[i] + ".mask";
                        String mask = (String)styleProperties.get(propName);
                        if (mask != null) {
                            if (scope != null) {
                                s = MemberPanel.applyMask(mask, s, scope, null);
                            } else {
                                s = MemberPanel.applyMask(mask, s, null, array);
                            }
                        }
                        
                    } catch (Exception ex) {
                    }
                }
            }
            
            setForeground(fg);
            setBackground(bg);
            // Also set as the non-selection colour, since the tree renderer paints unselected
            // cells with that colour rather than the component background.
            setBackgroundNonSelectionColor(bg);
            setText(s);
            
            underline = (style & 4) == 4;
            
            font = getCachedFont(font.getFamily(), (style & Font.BOLD) | (style & Font.ITALIC), font.getSize());
            
            setFont(font);
            return this;
          }

        public void paint(Graphics g)
          {
            super.paint(g);
            if (underline) {
                Rectangle r = getBounds();
                g.setColor(getForeground());
                // The underline spans the cell width minus fixed margins, not the text width.
                g.drawLine(13, r.height - 1, r.width - 4, r.height - 1);
            }
          }
        
      }

  }
