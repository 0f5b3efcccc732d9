package pritadex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * A class, interface, enum, method or constructor of a parsed source, or the root above the
 * top-level types. Its elements are, in source order, the nested Scopes and a String[] {type,
 * name, modifier bits, line} for each field, parameter and local variable.
 */
public class Scope extends Vector
{
    private static final Comparator BY_NAME = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            return name(a).compareToIgnoreCase(name(b));
        }
    };

    String kind;
    String name;
    int modifiers;
    int level;
    Scope parent;
    int beginLine;
    int endLine;
    String[] parameters = new String[0];
    String superclassName;
    String[] interfaceNames = new String[0];
    boolean isInterface;

    Scope(Scope parent, String kind, String name, int modifiers, int line)
    {
        this.parent = parent;
        this.kind = kind;
        this.name = name;
        this.modifiers = modifiers;
        this.level = parent == null ? 0 : parent.level + 1;
        this.beginLine = line;
        this.endLine = line;
    }

    public String getScopeName()
    {
        return name;
    }

    public String getScopeKind()
    {
        return kind;
    }

    public int getModifiers()
    {
        return modifiers;
    }

    public int getLevel()
    {
        return level;
    }

    public Scope getParentScope()
    {
        return parent;
    }

    public int getBeginLine()
    {
        return beginLine;
    }

    public int getEndLine()
    {
        return endLine;
    }

    public String[] getParameters()
    {
        return parameters;
    }

    public String getSuperclassName()
    {
        return superclassName;
    }

    public String[] getInterfaceNames()
    {
        return interfaceNames;
    }

    public boolean isInterface()
    {
        return isInterface;
    }

    /**
     * Returns the innermost type, method or constructor at or below this scope whose lines contain
     * line, or this scope when none of its children does.
     */
    public Scope getInnermostScope(int line)
    {
        for (Object o : this) {
            if (o instanceof Scope) {
                Scope scope = (Scope)o;
                if (scope.beginLine <= line && line <= scope.endLine)
                    return scope.getInnermostScope(line);
            }
        }
        return this;
    }

    /**
     * Returns the list rows of this scope's subtree: String[] {kind, level, name, first line, last
     * line, modifier bits}. The innermost method or type containing line is marked ":nearest", and
     * the parameters and locals of such a method follow its row.
     */
    public ArrayList getScopeTree(int line, boolean sort, boolean showFields, boolean showMethods, boolean showClasses, boolean showRootClasses)
    {
        ArrayList rows = new ArrayList();
        addRows(rows, getInnermostScope(line), sort, showFields, showMethods, showClasses, showRootClasses);
        return rows;
    }

    private void addRows(ArrayList rows, Scope nearest, boolean sort, boolean showFields, boolean showMethods, boolean showClasses, boolean showRootClasses)
    {
        List children = new ArrayList(this);
        if (sort)
            Collections.sort(children, BY_NAME);
        for (Object o : children) {
            if (o instanceof String[]) {
                if (showFields)
                    rows.add(fieldRow((String[])o, level + 1));
                continue;
            }
            Scope scope = (Scope)o;
            boolean type = scope.kind.startsWith("class");
            if (type ? (scope.level > 1 ? showClasses : showRootClasses) : showMethods) {
                String k = type ? scope.kind : scope.kind + "(" + String.join(",", scope.parameters) + ")";
                rows.add(new String[] {k + (scope == nearest ? ":nearest" : ""), "" + scope.level, scope.name,
                                       "" + scope.beginLine, "" + scope.endLine, "" + scope.modifiers});
                if (scope == nearest && !type)
                    for (Object local : scope)
                        rows.add(fieldRow((String[])local, scope.level + 1));
            }
            if (type && (scope.level == 1 || showClasses))
                scope.addRows(rows, nearest, sort, showFields, showMethods, showClasses, showRootClasses);
        }
    }

    private static String[] fieldRow(String[] field, int level)
    {
        return new String[] {"field(" + field[0] + ")", "" + level, field[1], field[3], field[3], field[2]};
    }

    private static String name(Object o)
    {
        return o instanceof Scope ? ((Scope)o).name : ((String[])o)[1];
    }

    /** Identity, not Vector's content equality: distinct scopes with equal contents stay distinct nodes. */
    public boolean equals(Object o)
    {
        return o == this;
    }

    public int hashCode()
    {
        return System.identityHashCode(this);
    }

    /** The name only, instead of Vector's listing of the whole subtree. */
    public String toString()
    {
        return name;
    }
}
