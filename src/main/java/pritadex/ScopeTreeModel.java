package pritadex;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Shows a parsed source as a tree: the root and types have their nested Scopes and fields as
 * children, methods and constructors are leaves. A null root gives an empty tree.
 */
public class ScopeTreeModel implements TreeModel
{
    private final Scope root;

    public ScopeTreeModel(Scope root)
    {
        this.root = root;
    }

    public Object getRoot()
    {
        return root;
    }

    public Object getChild(Object parent, int index)
    {
        return ((Scope)parent).elementAt(index);
    }

    public int getChildCount(Object parent)
    {
        return isLeaf(parent) ? 0 : ((Scope)parent).size();
    }

    public boolean isLeaf(Object node)
    {
        if (!(node instanceof Scope))
            return true;
        String kind = ((Scope)node).getScopeKind();
        return kind != null && !kind.startsWith("class");
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        return isLeaf(parent) ? -1 : ((Scope)parent).indexOf(child);
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    /**
     * A model is never changed, only replaced, so no listener is kept.
     */
    public void addTreeModelListener(TreeModelListener l)
    {
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
    }
}
