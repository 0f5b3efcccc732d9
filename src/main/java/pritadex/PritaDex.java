package pritadex;

import java.awt.Font;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.jedit.textarea.JEditTextArea;

/**
 * The plugin's work for one View: the parse of each Java buffer, completion, override and
 * backtype.
 */
public class PritaDex
{
    public static Icon fieldIcon = loadIcon("field.gif");
    public static Icon methodIcon = loadIcon("method.gif");
    public static Icon constructorIcon = loadIcon("constructor.gif");
    public static Icon outerClassIcon = loadIcon("outer-class.gif");
    public static Icon innerClassIcon = loadIcon("inner-class.gif");

    private View view;
    private Buffer buffer;
    /**
     * The parse of each buffer, keyed by the Buffer.
     */
    private Hashtable sourceInfoByBuffer = new Hashtable();

    public PritaDex(View view)
    {
        this.view = view;
        this.buffer = view.getBuffer();

        PritaDexPlugin.addPritaDexInstance(view, this);
    }

    public void addBuffer(Buffer buffer)
    {
        if (!sourceInfoByBuffer.containsKey(buffer))
            sourceInfoByBuffer.put(buffer, new JavaSourceInfo(buffer));
    }

    public void removeBuffer(Buffer buffer)
    {
        JavaSourceInfo sourceInfo = (JavaSourceInfo)sourceInfoByBuffer.remove(buffer);
        if (sourceInfo != null)
            sourceInfo.dispose();
    }

    /**
     * Stops the parse of every buffer, for a view that was closed.
     */
    public void dispose()
    {
        for (Object buffer : new ArrayList(sourceInfoByBuffer.keySet()))
            removeBuffer((Buffer)buffer);
    }

    public void bufferChanged(Buffer buffer)
    {
        this.buffer = buffer;
    }

    /**
     * The parse of the view's current buffer, made on first use. A buffer that is not Java gets
     * an empty one.
     */
    public JavaSourceInfo getJavaSourceInfo()
    {
        JavaSourceInfo sourceInfo = (JavaSourceInfo)sourceInfoByBuffer.get(buffer);
        if (sourceInfo == null)
        {
            if (buffer.getName().toLowerCase().endsWith(".java"))
                addBuffer(buffer);
            else
                sourceInfoByBuffer.put(buffer, new JavaSourceInfo());
            sourceInfo = (JavaSourceInfo)sourceInfoByBuffer.get(buffer);
        }
        return sourceInfo;
    }

    /**
     * Applies changed options to the open member panels.
     */
    public void reconfigure()
    {
        MemberPanel.reconfigure();
    }

    public static boolean getBooleanOption(String property, boolean defaultValue)
    {
        return jEdit.getBooleanProperty(property, defaultValue);
    }

    public static int getIntOption(String property, int defaultValue)
    {
        return jEdit.getIntegerProperty(property, defaultValue);
    }

    /**
     * Reads the font as jEdit's font selector stores it: the family in the property, the style
     * and size in "<property>style" and "<property>size".
     */
    public static Font getFontOption(String property, Font defaultValue)
    {
        return jEdit.getFontProperty(property, defaultValue);
    }

    /**
     * Offers the members of the expression before the caret whose names start with the word
     * being typed, and puts the chosen one in place of that word.
     */
    public void complete()
    {
        final JEditTextArea textArea = view.getTextArea();
        final int caret = textArea.getCaretPosition();
        String expression = expressionBefore(textArea);
        int dot = expression.lastIndexOf('.');
        final String prefix = expression.substring(dot + 1);

        final List members = dot < 0 ? new ArrayList()
            : completions(getJavaSourceInfo(), textArea.getCaretLine(), expression.substring(0, dot), prefix);
        if (members.isEmpty())
        {
            fail("PritaDex: nothing to complete after \"" + expression + "\"");
            return;
        }

        List labels = new ArrayList();
        for (int i = 0; i < members.size(); i++)
            labels.add(label((Member)members.get(i)));

        new MemberPopup(view, labels)
        {
            protected void chosen(int index)
            {
                Member member = (Member)members.get(index);
                String text = member.getName();
                int back = 0;
                if (member instanceof Method)
                {
                    text += "()";
                    back = ((Method)member).getParameterTypes().length > 0 ? 1 : 0;
                }
                Buffer buffer = view.getBuffer();
                buffer.beginCompoundEdit();
                buffer.remove(caret - prefix.length(), prefix.length());
                buffer.insert(caret - prefix.length(), text);
                buffer.endCompoundEdit();
                textArea.setCaretPosition(caret - prefix.length() + text.length() - back);
            }
        };
    }

    /**
     * Offers the methods that the type at the caret may override, and inserts a stub of the
     * chosen one at the caret.
     */
    public void override()
    {
        final JEditTextArea textArea = view.getTextArea();
        final int caret = textArea.getCaretPosition();
        String line = textArea.getLineText(textArea.getCaretLine());
        String indent = line.substring(0, line.length() - line.replaceAll("^\\s+", "").length());

        final List stubs = overridable(getJavaSourceInfo(), textArea.getCaretLine(), indent);
        if (stubs.isEmpty())
        {
            fail("PritaDex: nothing to override here");
            return;
        }

        List labels = new ArrayList();
        for (int i = 0; i < stubs.size(); i++)
            labels.add(((String[])stubs.get(i))[0]);

        new MemberPopup(view, labels)
        {
            protected void chosen(int index)
            {
                view.getBuffer().insert(caret, ((String[])stubs.get(index))[1]);
            }
        };
    }

    /**
     * The class of the expression that ends at the caret, or null.
     */
    public Class backtype()
    {
        JEditTextArea textArea = view.getTextArea();
        return resolveExpression(getJavaSourceInfo(), textArea.getCaretLine(), expressionBefore(textArea), null);
    }

    private void fail(String message)
    {
        view.getStatus().setMessageAndClear(message);
        Toolkit.getDefaultToolkit().beep();
    }

    private static String expressionBefore(JEditTextArea textArea)
    {
        int start = textArea.getLineStartOffset(textArea.getCaretLine());
        return expressionBefore(textArea.getText(start, textArea.getCaretPosition() - start));
    }

    /**
     * The expression that ends the text: names, dots, and bracketed parts read back from the end,
     * such as "names.iterator().ne" from "for (x = names.iterator().ne".
     */
    static String expressionBefore(String text)
    {
        int depth = 0;
        int i = text.length() - 1;
        for (; i >= 0; i--)
        {
            char c = text.charAt(i);
            if (c == ')' || c == ']')
                depth++;
            else if (depth > 0 && (c == '(' || c == '['))
                depth--;
            else if (depth == 0 && !Character.isJavaIdentifierPart(c) && c != '.')
                break;
        }
        return text.substring(i + 1).trim();
    }

    /**
     * Resolves an expression such as "names.iterator()" at a line of the parsed source: the first
     * part is a local, parameter or field in scope, or a type name; each later part is a field or
     * a method call, followed by reflection. Returns null when a part does not resolve. When
     * namesType is given, its first entry tells whether the expression names a type.
     */
    static Class resolveExpression(JavaSourceInfo sourceInfo, int line, String expression, boolean[] namesType)
    {
        List parts = splitParts(expression);
        if (parts.isEmpty())
            return null;

        Class type = null;
        int next = 1;
        String declared = declaredType(sourceInfo, line, (String)parts.get(0));
        if (declared != null)
            type = ClassUtilities.resolveClass(declared, sourceInfo.getPackageName(), sourceInfo.getImports());
        else
        {
            // The longest run of leading parts that names a type, as "java.util.Map.Entry".
            for (next = parts.size(); next > 0 && type == null; next--)
            {
                String name = String.join(".", parts.subList(0, next));
                if (name.indexOf('(') < 0 && name.indexOf('[') < 0)
                    type = ClassUtilities.resolveClass(name, sourceInfo.getPackageName(), sourceInfo.getImports());
                if (type != null)
                    break;
            }
        }
        if (namesType != null)
            namesType[0] = declared == null && next == parts.size();

        for (int i = next; i < parts.size() && type != null; i++)
        {
            String part = (String)parts.get(i);
            int paren = part.indexOf('(');
            Class found = null;
            if (paren < 0)
            {
                try {
                    found = type.getField(part).getType();
                } catch (Exception ex) {
                }
            }
            else
            {
                Method[] methods = publicMethods(type);
                for (int j = 0; j < methods.length && found == null; j++)
                    if (methods[j].getName().equals(part.substring(0, paren).trim()))
                        found = methods[j].getReturnType();
            }
            type = found;
        }
        return type;
    }

    /**
     * The public members of the expression's type whose names start with the prefix, static ones
     * only when the expression names a type: each signature once, sorted by name.
     */
    static List completions(JavaSourceInfo sourceInfo, int line, String expression, String prefix)
    {
        boolean[] namesType = new boolean[1];
        Class type = resolveExpression(sourceInfo, line, expression, namesType);
        if (type == null)
            return new ArrayList();

        Map bySignature = new HashMap();
        List members = new ArrayList(Arrays.asList(publicMethods(type)));
        members.addAll(Arrays.asList(type.getFields()));
        for (int i = 0; i < members.size(); i++)
        {
            Member member = (Member)members.get(i);
            String label = label(member);
            String signature = label.substring(0, label.indexOf(" : "));
            if (member.getName().startsWith(prefix) && !bySignature.containsKey(signature)
                && (!namesType[0] || Modifier.isStatic(member.getModifiers())))
                bySignature.put(signature, member);
        }

        List list = new ArrayList(bySignature.values());
        Collections.sort(list, (a, b) -> label((Member)a).compareTo(label((Member)b)));
        return list;
    }

    /**
     * "name(ArgType,...) : ReturnType" for a method, "name : Type" for a field.
     */
    static String label(Member member)
    {
        if (member instanceof Field)
            return member.getName() + " : " + ((Field)member).getType().getSimpleName();

        Method method = (Method)member;
        StringBuffer sb = new StringBuffer(method.getName() + "(");
        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++)
            sb.append((i > 0 ? "," : "") + params[i].getSimpleName());
        return sb + ") : " + method.getReturnType().getSimpleName();
    }

    /**
     * The methods that the type containing the line may override and does not declare, as
     * {label, stub} sorted by label; the stub's lines after the first start with indent. Empty
     * when the line is in no type or a parent does not resolve.
     */
    static List overridable(JavaSourceInfo sourceInfo, int line, String indent)
    {
        Scope type = sourceInfo.getRootScope().getInnermostScope(line);
        while (type != null && (type.getScopeKind() == null || type.getScopeKind().indexOf("class") < 0))
            type = type.getParentScope();
        if (type == null)
            return new ArrayList();

        Set declared = new HashSet();
        for (int i = 0; i < type.size(); i++)
        {
            Object member = type.elementAt(i);
            if (member instanceof Scope && ((Scope)member).getScopeKind().startsWith("method("))
                declared.add(((Scope)member).getScopeName() + "/" + ((Scope)member).getParameters().length);
        }

        List parents = new ArrayList(Arrays.asList(type.getInterfaceNames()));
        if (!type.isInterface())
            parents.add(0, type.getSuperclassName() == null ? "java.lang.Object" : type.getSuperclassName());

        Map found = new LinkedHashMap();
        for (int i = 0; i < parents.size(); i++)
        {
            String written = (String)parents.get(i);
            Class parent = ClassUtilities.resolveClass(written, sourceInfo.getPackageName(), sourceInfo.getImports());
            if (parent == null)
                return new ArrayList();

            // The type arguments as written, as "Worker" in "Comparable<Worker>", stand for the
            // parent's type variables.
            Map variables = new HashMap();
            List arguments = splitArguments(written);
            TypeVariable[] typeParameters = parent.getTypeParameters();
            for (int j = 0; j < typeParameters.length && arguments.size() == typeParameters.length; j++)
                variables.put(typeParameters[j], arguments.get(j));

            collectOverridable(parent, variables, declared, found, indent);
        }

        List list = new ArrayList(found.values());
        Collections.sort(list, (a, b) -> ((String[])a)[0].compareTo(((String[])b)[0]));
        return list;
    }

    /**
     * Adds the overridable methods of a class, then those of its superclass and interfaces, under
     * their signature; the first one found for a signature stays.
     */
    private static void collectOverridable(Class c, Map variables, Set declared, Map found, String indent)
    {
        Method[] methods = c.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            int mods = m.getModifiers();
            if (m.isSynthetic() || Modifier.isPrivate(mods) || Modifier.isStatic(mods) || Modifier.isFinal(mods)
                || !(Modifier.isPublic(mods) || Modifier.isProtected(mods))
                || declared.contains(m.getName() + "/" + m.getParameterCount()))
                continue;

            String params = "";
            String args = "";
            Type[] types = m.getGenericParameterTypes();
            for (int j = 0; j < types.length; j++)
            {
                params += (j > 0 ? ", " : "") + typeName(types[j], variables) + " arg" + j;
                args += (j > 0 ? ", " : "") + "arg" + j;
            }
            String signature = m.getName() + "(" + params + ")";
            if (found.containsKey(signature))
                continue;

            String returnType = typeName(m.getGenericReturnType(), variables);
            String head = Modifier.isPublic(mods) ? "public " : "protected ";
            TypeVariable[] typeParameters = m.getTypeParameters();
            for (int j = 0; j < typeParameters.length; j++)
                head += (j > 0 ? ", " : "<") + typeName(typeParameters[j], variables)
                    + (typeParameters[j].getBounds()[0] == Object.class ? "" : " extends " + typeName(typeParameters[j].getBounds()[0], variables))
                    + (j == typeParameters.length - 1 ? "> " : "");
            head += returnType + " " + signature;
            Type[] exceptions = m.getGenericExceptionTypes();
            for (int j = 0; j < exceptions.length; j++)
                head += (j > 0 ? ", " : " throws ") + typeName(exceptions[j], variables);

            // A class's method calls the super method; an interface's or an abstract one returns
            // the default value of its type.
            String body;
            if (!c.isInterface() && !Modifier.isAbstract(mods))
                body = (returnType.equals("void") ? "" : "return ") + "super." + m.getName() + "(" + args + ");";
            else if (returnType.equals("void"))
                body = null;
            else if (returnType.equals("boolean"))
                body = "return false;";
            else
                body = "return " + (m.getReturnType().isPrimitive() ? "0" : "null") + ";";

            found.put(signature, new String[] {
                m.getName() + "(" + params.replaceAll(" arg\\d+", "") + ") : " + returnType,
                head + "\n" + indent + "{\n" + (body == null ? "" : indent + "    " + body + "\n") + indent + "}"});
        }

        Type superclass = c.getGenericSuperclass();
        if (superclass != null)
            collectOverridable(c.getSuperclass(), superVariables(superclass, variables), declared, found, indent);
        Type[] interfaces = c.getGenericInterfaces();
        for (int i = 0; i < interfaces.length; i++)
            collectOverridable(c.getInterfaces()[i], superVariables(interfaces[i], variables), declared, found, indent);
    }

    /**
     * The names that a parameterized supertype gives its type variables, in the subtype's terms.
     */
    private static Map superVariables(Type supertype, Map variables)
    {
        Map map = new HashMap();
        if (supertype instanceof ParameterizedType)
        {
            Type[] arguments = ((ParameterizedType)supertype).getActualTypeArguments();
            TypeVariable[] parameters = ((Class)((ParameterizedType)supertype).getRawType()).getTypeParameters();
            for (int i = 0; i < parameters.length; i++)
                map.put(parameters[i], typeName(arguments[i], variables));
        }
        return map;
    }

    /**
     * A type as source text with simple class names. A class's type variable takes the name given
     * to it, or its bound when none is given (a raw type); a method's keeps its own name.
     */
    private static String typeName(Type type, Map variables)
    {
        if (type instanceof Class)
            return ((Class)type).getSimpleName();
        if (type instanceof TypeVariable)
        {
            if (variables.containsKey(type))
                return (String)variables.get(type);
            if (((TypeVariable)type).getGenericDeclaration() instanceof Method)
                return ((TypeVariable)type).getName();
            return typeName(((TypeVariable)type).getBounds()[0], variables);
        }
        if (type instanceof GenericArrayType)
            return typeName(((GenericArrayType)type).getGenericComponentType(), variables) + "[]";
        if (type instanceof WildcardType)
        {
            WildcardType wildcard = (WildcardType)type;
            if (wildcard.getLowerBounds().length > 0)
                return "? super " + typeName(wildcard.getLowerBounds()[0], variables);
            if (wildcard.getUpperBounds()[0] != Object.class)
                return "? extends " + typeName(wildcard.getUpperBounds()[0], variables);
            return "?";
        }
        ParameterizedType parameterized = (ParameterizedType)type;
        String s = typeName(parameterized.getRawType(), variables) + "<";
        Type[] arguments = parameterized.getActualTypeArguments();
        for (int i = 0; i < arguments.length; i++)
            s += (i > 0 ? ", " : "") + typeName(arguments[i], variables);
        return s + ">";
    }

    /**
     * The type of the name in scope at the line: a parameter or local declared up to that line in
     * the method there, else a field of an enclosing type; null when none.
     */
    private static String declaredType(JavaSourceInfo sourceInfo, int line, String name)
    {
        for (Scope scope = sourceInfo.getRootScope().getInnermostScope(line); scope != null; scope = scope.getParentScope())
        {
            String type = null;
            for (int i = 0; i < scope.size(); i++)
            {
                if (!(scope.elementAt(i) instanceof String[]))
                    continue;
                String[] variable = (String[])scope.elementAt(i);
                if (variable[1].equals(name) && ((Integer.parseInt(variable[2]) & 32) == 0 || Integer.parseInt(variable[3]) <= line))
                    type = variable[0];
            }
            if (type != null)
                return type;
        }
        return null;
    }

    /**
     * The public methods of a type; an interface's include those of Object.
     */
    private static Method[] publicMethods(Class type)
    {
        List methods = new ArrayList(Arrays.asList(type.getMethods()));
        if (type.isInterface())
            methods.addAll(Arrays.asList(Object.class.getMethods()));
        return (Method[])methods.toArray(new Method[0]);
    }

    /**
     * The parts of an expression between the dots outside brackets.
     */
    private static List splitParts(String expression)
    {
        return splitTopLevel(expression, '.', 0, expression.length());
    }

    /**
     * The type arguments of a written type, as ["String", "List<Integer>"] for
     * "Map<String, List<Integer>>".
     */
    private static List splitArguments(String written)
    {
        int open = written.indexOf('<');
        if (open < 0 || written.lastIndexOf('>') < open)
            return new ArrayList();
        return splitTopLevel(written, ',', open + 1, written.lastIndexOf('>'));
    }

    private static List splitTopLevel(String text, char separator, int start, int end)
    {
        List parts = new ArrayList();
        int depth = 0;
        int from = start;
        for (int i = start; i <= end; i++)
        {
            char c = i < end ? text.charAt(i) : separator;
            if (c == '(' || c == '[' || c == '<')
                depth++;
            else if (c == ')' || c == ']' || c == '>')
                depth--;
            else if (c == separator && depth == 0)
            {
                if (text.substring(from, i).trim().length() > 0)
                    parts.add(text.substring(from, i).trim());
                from = i + 1;
            }
        }
        return parts;
    }

    private static Icon loadIcon(String name)
    {
        return new ImageIcon(PritaDex.class.getResource(name));
    }
}
