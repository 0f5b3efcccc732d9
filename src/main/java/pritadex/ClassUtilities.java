package pritadex;

import java.io.File;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

import org.gjt.sp.util.Log;

/**
 * Turns type names as they are written in a source file into classes, loaded by the plugin's own
 * loader (the JDK's and jEdit's classes) or through the extra classpath.
 */
public class ClassUtilities
{
    private static final String[] primitiveNames = {"boolean", "byte", "char", "short", "int",
        "long", "float", "double", "void"};
    private static final Class[] primitiveClasses = {boolean.class, byte.class, char.class,
        short.class, int.class, long.class, float.class, double.class, void.class};

    private static ClassLoader loader = ClassUtilities.class.getClassLoader();

    /**
     * Directories and jars separated by the path separator; null or empty clears them.
     */
    public static void setAdditionalClasspath(String classpath)
    {
        ClassLoader parent = ClassUtilities.class.getClassLoader();
        loader = parent;
        if (classpath == null || classpath.trim().length() == 0)
            return;

        StringTokenizer stok = new StringTokenizer(classpath, File.pathSeparator);
        URL[] urls = new URL[stok.countTokens()];
        try {
            for (int i = 0; i < urls.length; i++)
                urls[i] = new File(stok.nextToken().trim()).toURI().toURL();
            loader = new URLClassLoader(urls, parent);
        } catch (Exception ex) {
            Log.log(Log.ERROR, ClassUtilities.class, "Bad classpath: " + classpath);
        }
    }

    /**
     * Loads a class by its qualified name, where nested classes may be joined by '.' as in
     * "java.util.Map.Entry"; null when there is none.
     */
    public static Class loadClass(String name)
    {
        while (true) {
            try {
                return Class.forName(name, false, loader);
            } catch (Throwable ex) {
            }
            int dot = name.lastIndexOf('.');
            if (dot < 0)
                return null;
            name = name.substring(0, dot) + "$" + name.substring(dot + 1);
        }
    }

    /**
     * Resolves a type name as written in a file of the given package with the given imports:
     * primitives, a fully qualified name, the single-type imports, the on-demand imports, the own
     * package, then java.lang. Generic arguments are dropped and array brackets give array
     * classes. Returns null when the name does not resolve.
     */
    public static Class resolveClass(String typeName, String packageName, String[] imports)
    {
        String name = stripGenerics(typeName).replace("...", "[]");
        int dimensions = 0;
        while (name.endsWith("[]")) {
            dimensions++;
            name = name.substring(0, name.length() - 2).trim();
        }

        Class c = resolveName(name, packageName, imports);
        for (int i = 0; c != null && i < dimensions; i++)
            c = Array.newInstance(c, 0).getClass();
        return c;
    }

    private static Class resolveName(String name, String packageName, String[] imports)
    {
        if (name.length() == 0)
            return null;
        for (int i = 0; i < primitiveNames.length; i++)
            if (primitiveNames[i].equals(name))
                return primitiveClasses[i];

        Class c = loadClass(name);
        if (c != null)
            return c;

        // "Map.Entry" is looked up as "Map", then ".Entry" is added to whatever "Map" becomes.
        int dot = name.indexOf('.');
        String first = dot < 0 ? name : name.substring(0, dot);
        String rest = dot < 0 ? "" : name.substring(dot);

        for (int i = 0; imports != null && i < imports.length; i++)
            if (imports[i].equals(first) || imports[i].endsWith("." + first))
                if ((c = loadClass(imports[i] + rest)) != null)
                    return c;

        for (int i = 0; imports != null && i < imports.length; i++)
            if (imports[i].endsWith(".*"))
                if ((c = loadClass(imports[i].substring(0, imports[i].length() - 1) + name)) != null)
                    return c;

        if (packageName != null && packageName.length() > 0)
            if ((c = loadClass(packageName + "." + name)) != null)
                return c;

        return loadClass("java.lang." + name);
    }

    /**
     * Removes every "<...>" part, nested ones included, and all white space.
     */
    private static String stripGenerics(String typeName)
    {
        StringBuffer sb = new StringBuffer();
        int depth = 0;
        for (int i = 0; i < typeName.length(); i++) {
            char c = typeName.charAt(i);
            if (c == '<')
                depth++;
            else if (c == '>')
                depth--;
            else if (depth == 0 && !Character.isWhitespace(c))
                sb.append(c);
        }
        return sb.toString();
    }
}
