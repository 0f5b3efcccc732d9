/*
 * Registers two boolean options, pritadex.tree.deny-focus and pritadex.tree.auto-refresh, in the
 * pritadex.tree pane.
 */
package pritadex;

public class TreeOptionPane extends pritadex.BasicOptionPane {

    public TreeOptionPane() {
        super("pritadex.tree");
    }

    public void _init() {
        addBooleanOption("pritadex.tree.deny-focus");
        addBooleanOption("pritadex.tree.auto-refresh");
    }
}
