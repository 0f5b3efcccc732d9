/*
 * Option pane "pritadex.general" showing a list-mode check box and a classpath text field.
 */
package pritadex;

public class GeneralOptionPane extends pritadex.BasicOptionPane {

    public GeneralOptionPane() {
        super("pritadex.general");
    }

    public void _init() {
        addBooleanOption("pritadex.list-mode");
        addTextOption("pritadex.classpath");
    }
}
