package pritadex;

import java.util.Enumeration;
import java.util.Hashtable;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.EBMessage;
import org.gjt.sp.jedit.EBPlugin;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.jedit.msg.BufferUpdate;
import org.gjt.sp.jedit.msg.EditPaneUpdate;
import org.gjt.sp.jedit.msg.PropertiesChanged;
import org.gjt.sp.jedit.msg.ViewUpdate;
import org.gjt.sp.util.Log;

/**
 * The PritaDex plugin.
 */
public class PritaDexPlugin extends EBPlugin
{
    /**
     * One PritaDex per View, keyed by the View. Entries are added only through
     * addPritaDexInstance and removed only when the view closes.
     */
    private static Hashtable pritaDexByView = new Hashtable();


    /**
     * Performs plugin initialization.
     */
    public void start()
    {
        ClassUtilities.setAdditionalClasspath(jEdit.getProperty("pritadex.classpath"));
    }

    /**
     * Performs plugin terminal operations.
     */
    public void stop()
    {

    }

    /**
     * Process messages from JEdit.
     * @param   message                 the message
     */
    public void handleMessage(EBMessage message)
    {
        if (message instanceof BufferUpdate)
        {
            BufferUpdate bu = (BufferUpdate)message;

            // The extension test ignores case, so "Foo.JAVA" also counts. Only CREATED and CLOSED
            // updates for such buffers are passed on, and they go to every PritaDex.
            String name = bu.getBuffer().getName().toLowerCase();
            if (name.endsWith(".java"))
                if (bu.getWhat() == BufferUpdate.CREATED)
                    fileCreated(bu.getBuffer());
                else if (bu.getWhat() == BufferUpdate.CLOSED)
                    fileClosed(bu.getBuffer());
        }
        else if (message instanceof EditPaneUpdate)
        {
            EditPaneUpdate epu = (EditPaneUpdate)message;
            View view = epu.getEditPane().getView();

            // Edit pane updates for a view that has no PritaDex are ignored.
            PritaDex pritaDex = (PritaDex)pritaDexByView.get(view);
            if (pritaDex == null)
                return;

            if (epu.getWhat() == EditPaneUpdate.BUFFER_CHANGED)
            {
                pritaDex.bufferChanged(epu.getEditPane().getBuffer());

                // The member panel is refreshed only after PritaDex has switched to the new
                // buffer.
                MemberPanel mp = MemberPanel.getMemberPanel(view);
                if (mp != null)
                    mp.refresh();
            }
        }
        else if (message instanceof ViewUpdate)
        {
            // ViewUpdate kinds other than CREATED and CLOSED, such as ACTIVATED, are logged for
            // debugging and otherwise ignored.
            if (((ViewUpdate)message).getWhat().equals(ViewUpdate.CREATED))
                viewCreated(((ViewUpdate)message).getView());
            else if (((ViewUpdate)message).getWhat().equals(ViewUpdate.CLOSED))
                viewClosed(((ViewUpdate)message).getView());
            else
                Log.log(Log.DEBUG, this, "Received a ViewUpdate PritaDex doesn't recognize");
        }
        else if (message instanceof PropertiesChanged)
        {
            reconfigure();
        }
    }

    /**
     * Reload properties.
     */
    private void reconfigure()
    {
        Enumeration enumeration = pritaDexByView.elements();
        while (enumeration.hasMoreElements())
        {
            PritaDex pritaDex = (PritaDex)enumeration.nextElement();

            pritaDex.reconfigure();
        }

        // Each PritaDex is reconfigured first, then the extra classpath and popup settings are
        // reloaded from properties.
        ClassUtilities.setAdditionalClasspath(jEdit.getProperty("pritadex.classpath"));

        MemberPopup.reconfigure();
    }

    private void fileCreated(Buffer buffer)
    {
        Enumeration enumeration = pritaDexByView.elements();
        while (enumeration.hasMoreElements())
        {
            PritaDex pritaDex = (PritaDex)enumeration.nextElement();

            pritaDex.addBuffer(buffer);
        }
    }

    private void fileClosed(Buffer buffer)
    {
        Enumeration enumeration = pritaDexByView.elements();
        while (enumeration.hasMoreElements())
        {
            PritaDex pritaDex = (PritaDex)enumeration.nextElement();

            pritaDex.removeBuffer(buffer);
        }
    }

    private static void viewCreated(View view)
    {
        new PritaDex(view);
    }

    private void viewClosed(View view)
    {
        PritaDex pritaDex = (PritaDex)pritaDexByView.get(view);

        // With the entry gone, complete, override and backtype do nothing for this view.
        pritaDexByView.remove(view);
        MemberPanel.viewClosed(view);
        if (pritaDex != null)
            pritaDex.dispose();
    }

    public static void addPritaDexInstance(View view, PritaDex pritaDex)
    {
        pritaDexByView.put(view, pritaDex);
    }

    public static void complete(View targetView)
    {
        PritaDex pritaDex = (PritaDex)pritaDexByView.get(targetView);
        if (pritaDex != null)
            pritaDex.complete();
    }

    public static void override(View targetView)
    {
        PritaDex pritaDex = (PritaDex)pritaDexByView.get(targetView);
        if (pritaDex != null)
            pritaDex.override();
    }

    /**
     * Creates an instance lazily when the view has none. The table is read again afterwards, so
     * this still returns null unless the new instance was registered through addPritaDexInstance.
     */
    public static PritaDex getPritaDexForView(View view)
    {
        PritaDex ret = (PritaDex)pritaDexByView.get(view);
        if (ret == null)
        {
            viewCreated(view);
            ret = (PritaDex)pritaDexByView.get(view);
        }

        return ret;
    }

    public static String backtype(View targetView)
    {
        PritaDex pritaDex = (PritaDex)pritaDexByView.get(targetView);
        if (pritaDex == null)
            return "?";

        Class type = pritaDex.backtype();
        if (type != null)
        {
            String s = type.getName();
            // Keeps the simple name: "java.util.Hashtable" becomes "Hashtable". A name with no dot
            // is unchanged because lastIndexOf returns -1.
            s = s.substring(s.lastIndexOf('.') + 1);

            return s;
        }

        // Also returned when PritaDex finds no type.
        return "?";
    }
}
