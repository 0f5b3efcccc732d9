/*
 * Holds the package, imports, first type name and a tree of Scope objects for one Java source, all
 * rebuilt from text by parse and then announced to the listeners. The nested Parser tokenizes once
 * into parallel token and line arrays, then moves one shared cursor through mutually recursive
 * methods for types, members, parameters, expressions and blocks. For a buffer, each load, insert
 * or removal restarts a one-shot 500 ms Swing timer, so a burst of edits yields a single parse;
 * dispose detaches the listener and stops the timer.
 */
package pritadex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import org.gjt.sp.jedit.Buffer;
import org.gjt.sp.jedit.buffer.BufferAdapter;
import org.gjt.sp.jedit.buffer.JEditBuffer;

/**
 * The package, imports, types, members and locals of one Java source. When made for a buffer it
 * parses the buffer again 500 ms after the last change, on the event thread.
 */
public class JavaSourceInfo
{
    /**
     * Besides rejecting keywords in isName, this set lets block tell "if (x) {" from an anonymous
     * class body such as "new Runnable() {". Contextual words like record, yield, var and sealed
     * are absent, so they still count as names.
     */
    private static final Set<String> KEYWORDS = words("abstract assert boolean break byte case catch char class const"
        + " continue default do double else enum extends final finally float for goto if implements import instanceof"
        + " int interface long native new package private protected public return short static strictfp super switch"
        + " synchronized this throw throws transient try void volatile while true false null");
    /**
     * Lets skipType accept primitive type names even though isName rejects them as keywords.
     */
    private static final Set<String> PRIMITIVES = words("boolean byte char short int long float double void");
    /** Modifiers that may begin a member but never a statement. */
    private static final Set<String> MEMBER_MODIFIERS = words("public private protected static abstract native transient volatile");
    /** The first six give the bits 1, 2, 4, 8, 16 and 64; the others none. */
    private static final List<String> MODIFIERS = Arrays.asList("public", "private", "protected", "abstract", "static",
        "final", "native", "synchronized", "transient", "volatile", "strictfp", "default", "sealed");

    /**
     * Each result is volatile and replaced one reference at a time by parse; starting with an
     * empty root scope and empty strings gives the getters usable values before the first parse.
     */
    private volatile Scope rootScope = new Scope(null, null, "", 0, 0);
    private volatile String className = "";
    private volatile String packageName = "";
    private volatile String[] imports = new String[0];
    /**
     * A copy-on-write list lets a listener add or remove listeners, itself included, from inside
     * wasReparsed while parse iterates.
     */
    private final List<JavaSourceListener> listeners = new CopyOnWriteArrayList<JavaSourceListener>();
    private Buffer buffer;
    private BufferAdapter bufferListener;
    private Timer timer;

    public JavaSourceInfo()
    {
    }

    public JavaSourceInfo(final Buffer buffer)
    {
        this.buffer = buffer;
        // Being a Swing timer it fires on the event dispatch thread; with repeats off, each
        // restart from the listener below moves the single parse to 500 ms after the latest
        // change.
        timer = new Timer(500, new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                if (buffer.isLoaded())
                    parse(buffer.getText());
            }
        });
        timer.setRepeats(false);
        bufferListener = new BufferAdapter()
        {
            public void bufferLoaded(JEditBuffer b)
            {
                timer.restart();
            }

            public void contentInserted(JEditBuffer b, int startLine, int offset, int numLines, int length)
            {
                timer.restart();
            }

            public void contentRemoved(JEditBuffer b, int startLine, int offset, int numLines, int length)
            {
                timer.restart();
            }
        };
        // The buffer now holds this listener, which refers back to this object, until dispose
        // removes it.
        buffer.addBufferListener(bufferListener);
        // An already loaded buffer is parsed at once; otherwise the first parse follows
        // bufferLoaded.
        if (buffer.isLoaded())
            parse(buffer.getText());
    }

    public void dispose()
    {
        if (buffer != null) {
            buffer.removeBufferListener(bufferListener);
            timer.stop();
        }
    }

    /** Parses text into a new root scope, then tells the listeners. */
    public void parse(String text)
    {
        Parser parser = new Parser(text);
        Scope root = parser.parseFile();
        packageName = parser.packageName;
        imports = parser.imports.toArray(new String[0]);
        // className is the scope name of the first top-level type found, or empty when there is
        // none.
        className = root.isEmpty() ? "" : ((Scope)root.get(0)).getScopeName();
        rootScope = root;
        String fileName = buffer == null ? "" : buffer.getPath();
        for (JavaSourceListener l : listeners)
            l.wasReparsed(this, fileName);
    }

    public Scope getRootScope()
    {
        return rootScope;
    }

    public String getClassName()
    {
        return className;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String[] getImports()
    {
        return imports;
    }

    public void addJavaSourceListener(JavaSourceListener l)
    {
        listeners.add(l);
    }

    public void removeJavaSourceListener(JavaSourceListener l)
    {
        listeners.remove(l);
    }

    private static Set<String> words(String s)
    {
        return new HashSet<String>(Arrays.asList(s.split(" ")));
    }

    /**
     * Reads the tokens of a source (comments dropped, literals as "\"\"", annotations removed)
     * into a tree of Scopes. Meant for code being typed: an unfinished declaration ends where a
     * later line begins another one, and a '}' that is missing inside a method body is assumed
     * before a line that begins a member.
     */
    private static final class Parser
    {
        /**
         * Each token's 0-based source line sits in ln at the same index; after dropAnnotations
         * only the first n entries are live, and pos is the cursor every parse method reads and
         * advances.
         */
        private String[] t;
        private int[] ln;
        private int n;
        private int pos;
        private int lastLine;
        String packageName = "";
        final ArrayList<String> imports = new ArrayList<String>();

        Parser(String text)
        {
            tokenize(text);
        }

        private void tokenize(String s)
        {
            ArrayList<String> tokens = new ArrayList<String>();
            ArrayList<Integer> lines = new ArrayList<Integer>();
            int line = 0, i = 0, len = s.length();
            while (i < len) {
                char c = s.charAt(i);
                int start = i, startLine = line;
                // Lines count from 0 at each newline; the comment and literal branches also count
                // the newlines they skip, so every token keeps the line it starts on.
                if (c == '\n') {
                    line++;
                    i++;
                    continue;
                } else if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (s.startsWith("//", i)) {
                    while (i < len && s.charAt(i) != '\n')
                        i++;
                    continue;
                } else if (s.startsWith("/*", i)) {
                    int end = s.indexOf("*/", i + 2);
                    end = end < 0 ? len : end + 2;
                    for (; i < end; i++)
                        if (s.charAt(i) == '\n')
                            line++;
                    continue;
                } else if (s.startsWith("\"\"\"", i)) {
                    for (i += 3; i < len && !s.startsWith("\"\"\"", i); i++) {
                        if (s.charAt(i) == '\\')
                            i++;
                        if (i < len && s.charAt(i) == '\n')
                            line++;
                    }
                    i += 3;
                } else if (c == '"' || c == '\'') {
                    // A string or char literal ends at its closing quote or at the end of its
                    // line, so an unclosed quote while typing does not swallow the rest of the
                    // file.
                    for (i++; i < len && s.charAt(i) != c && s.charAt(i) != '\n'; i++)
                        if (s.charAt(i) == '\\' && i + 1 < len && s.charAt(i + 1) != '\n')
                            i++;
                    if (i < len && s.charAt(i) == c)
                        i++;
                } else if (Character.isJavaIdentifierPart(c)) {
                    // Dots are taken in only when the token starts with a digit, so "3.14" is one
                    // token while "a.b" gives three.
                    while (i < len && (Character.isJavaIdentifierPart(s.charAt(i)) || Character.isDigit(c) && s.charAt(i) == '.'))
                        i++;
                } else {
                    // Every other character is a token of its own apart from "...", so ">>"
                    // becomes two ">" tokens, which is what lets skipTypeArguments close
                    // List<List<String>>; "->" and "==" split the same way.
                    i += s.startsWith("...", i) ? 3 : 1;
                }
                // Every literal, text blocks included, becomes a token of two double quotes, so
                // nothing inside a string can look like code.
                boolean literal = c == '"' || c == '\'';
                tokens.add(literal ? "\"\"" : s.substring(start, Math.min(i, len)));
                lines.add(startLine);
            }
            lastLine = line;
            n = tokens.size();
            t = tokens.toArray(new String[0]);
            ln = new int[n];
            for (int k = 0; k < n; k++)
                ln[k] = lines.get(k);
            dropAnnotations();
        }

        /** Removes annotations with their arguments; "@interface" becomes "interface". */
        private void dropAnnotations()
        {
            int m = 0;
            for (int i = 0; i < n; i++) {
                // For "@interface" only the '@' is dropped, since the copying branch skips it,
                // leaving "interface" to start a type.
                if (t[i].equals("@") && !is(i + 1, "interface")) {
                    int j = i + 1;
                    if (isName(j))
                        j++;
                    while (is(j, ".") && isName(j + 1))
                        j += 2;
                    // Arguments are matched by depth but the search gives up at a ';'; e.g.
                    // @SuppressWarnings("x") int a; keeps just int a ;.
                    if (is(j, "(")) {
                        int k = j, depth = 0;
                        for (; k < n && !t[k].equals(";"); k++)
                            if (t[k].equals("(")) {
                                depth++;
                            } else if (t[k].equals(")") && --depth == 0) {
                                break;
                            }
                        if (k < n && depth == 0) {
                            j = k + 1;
                        } else {
                            // With no matching ')' the rest of the line holding the '(' is dropped
                            // instead, so an annotation being typed does not eat the following
                            // lines.
                            for (k = j; k < n && ln[k] == ln[j]; k++)
                                ;
                            j = k;
                        }
                    }
                    i = j - 1;
                } else if (!t[i].equals("@")) {
                    t[m] = t[i];
                    ln[m++] = ln[i];
                }
            }
            n = m;
        }

        /**
         * Out-of-range indexes read as the empty string, so lookahead such as is(pos + 2, ...)
         * never throws and simply fails near the end.
         */
        private String at(int i)
        {
            return i >= 0 && i < n ? t[i] : "";
        }

        private boolean is(int i, String s)
        {
            return at(i).equals(s);
        }

        private boolean isName(int i)
        {
            String s = at(i);
            return s.length() > 0 && Character.isJavaIdentifierStart(s.charAt(0)) && !KEYWORDS.contains(s);
        }

        private int line(int i)
        {
            return n == 0 ? 0 : ln[Math.max(0, Math.min(i, n - 1))];
        }

        private boolean isTypeStart(int i)
        {
            String s = at(i);
            return (s.equals("class") || s.equals("interface") || s.equals("enum")) && isName(i + 1)
                || s.equals("record") && isName(i + 1) && (is(i + 2, "(") || is(i + 2, "<"));
        }

        /** Returns the index after the type that starts at i, or -1 when none does. */
        private int skipType(int i)
        {
            String s = at(i);
            // yield is refused so that yield x; is not read as declaring x. Example: for
            // Map<String, List<Integer>>[] x at index 0 the result is 11, the index of x, after
            // the arguments and the brackets.
            if (!(isName(i) || PRIMITIVES.contains(s)) || s.equals("record") || s.equals("yield"))
                return -1;
            i = skipTypeArguments(i + 1);
            while (is(i, ".") && isName(i + 1))
                i = skipTypeArguments(i + 2);
            while (is(i, "[") && is(i + 1, "]"))
                i += 2;
            return is(i, "...") ? i + 1 : i;
        }

        /** Returns the index after the type arguments at i, or i when there are none. */
        private int skipTypeArguments(int i)
        {
            if (!is(i, "<"))
                return i;
            for (int j = i + 1; ; j++) {
                if (is(j, ">"))
                    return j + 1;
                if (is(j, "?") && (is(j + 1, "extends") || is(j + 1, "super")))
                    j = skipType(j + 2);
                else
                    j = is(j, "?") ? j + 1 : skipType(j);
                // Anything that is not a type list, as in the comparison i < n;, returns i, so the
                // '<' is not consumed and skipType stops in front of it.
                if (j < 0 || !is(j, ",") && !is(j, ">"))
                    return i;
                if (is(j, ">"))
                    return j + 1;
            }
        }

        /** Skips type parameters such as "<T extends Comparable<T>>" at pos. */
        private void skipTypeParameters()
        {
            int depth = 0;
            // Once inside, the loop counts nested '<' and '>' and stops when depth is back to 0 or
            // at '{', ';' or '('; <T extends Comparable<T>> goes through depths 1, 2, 1, 0.
            while (is(pos, "<") || depth > 0 && pos < n && !is(pos, "{") && !is(pos, ";") && !is(pos, "(")) {
                if (is(pos, "<"))
                    depth++;
                else if (is(pos, ">"))
                    depth--;
                pos++;
            }
        }

        /** The tokens from i up to j, with a space only between words and after commas. */
        private String text(int i, int j)
        {
            StringBuilder b = new StringBuilder();
            for (int k = i; k < j; k++) {
                // With word treating "?" as a word, Map < String , ? extends T > comes out as
                // "Map<String, ? extends T>".
                if (k > i && (word(k - 1) && word(k) || t[k - 1].equals(",")))
                    b.append(' ');
                b.append(t[k]);
            }
            return b.toString();
        }

        private boolean word(int k)
        {
            return t[k].equals("?") || Character.isJavaIdentifierPart(t[k].charAt(0));
        }

        /**
         * At the first token of a line: 1 when a member begins there (a modifier or "Type name("),
         * 2 for "Type name" followed by '=' or ';', 3 when followed by ','; otherwise 0.
         */
        private int declarationStart(int i)
        {
            // Only a token that opens its line counts, which is how the parser resynchronises on
            // code being typed: "public void f()" gives 1, "int x = 1;" 2, "int a, b;" 3, and
            // "foo(x);" 0 as '(' is not a name.
            if (i >= n || i > 0 && ln[i - 1] == ln[i])
                return 0;
            if (MEMBER_MODIFIERS.contains(t[i]))
                return 1;
            int j = skipType(i);
            if (j < 0 || !isName(j))
                return 0;
            String s = at(j + 1);
            return s.equals("(") ? 1 : s.equals("=") || s.equals(";") ? 2 : s.equals(",") ? 3 : 0;
        }

        private int modifiers()
        {
            int mods = 0;
            while (true) {
                int i = MODIFIERS.indexOf(at(pos));
                if (i >= 0) {
                    // public, private, protected, abstract and static give 1, 2, 4, 8 and 16,
                    // final 64; elsewhere 32 marks parameters and locals, 128 non-static members,
                    // 80 static final interface fields and 81 public static final enum constants.
                    mods |= i < 5 ? 1 << i : i == 5 ? 64 : 0;
                    pos++;
                } else if (is(pos, "non") && is(pos + 1, "-") && is(pos + 2, "sealed")) {
                    pos += 3;
                } else {
                    return mods;
                }
            }
        }

        Scope parseFile()
        {
            Scope root = new Scope(null, null, "", 0, 0);
            root.endLine = lastLine;
            while (pos < n) {
                int start = pos;
                // Static imports are consumed but not recorded; the trailing ';' is left for the
                // catch-all step of a later round.
                if (is(pos, "package") || is(pos, "import")) {
                    boolean isStatic = is(pos + 1, "static");
                    pos += isStatic ? 2 : 1;
                    int first = pos;
                    while (isName(pos) || is(pos, ".") || is(pos, "*"))
                        pos++;
                    if (is(start, "package"))
                        packageName = text(first, pos);
                    else if (!isStatic && pos > first)
                        imports.add(text(first, pos));
                    continue;
                }
                int mods = modifiers();
                if (isTypeStart(pos)) {
                    parseType(root, mods);
                } else if (!root.isEmpty() && declarationStart(start) != 0) {
                    // A member after the end of a type, as when a '{' is missing: the type goes on.
                    pos = start;
                    Scope type = (Scope)root.lastElement();
                    int end = parseTypeBody(type);
                    type.endLine = end < 0 ? lastLine : end;
                } else if (pos == start) {
                    pos++;
                }
            }
            return root;
        }

        /** Reads the type declaration whose keyword is at pos into a new child of parent. */
        private void parseType(Scope parent, int mods)
        {
            String keyword = t[pos];
            // Every type kind, interface, enum and record included, gets a "class(Name)" scope
            // whose line is that of its name.
            Scope type = new Scope(parent, "class(" + t[pos + 1] + ")", t[pos + 1], mods, ln[pos + 1]);
            type.isInterface = keyword.equals("interface");
            parent.add(type);
            pos += 2;
            skipTypeParameters();
            if (is(pos, "("))
                skipParentheses();
            // Besides '{', ';' and '}', a line that starts a member ends the header, so a missing
            // '{' does not swallow the body.
            while (pos < n && !is(pos, "{") && !is(pos, ";") && !is(pos, "}") && declarationStart(pos) != 1) {
                if (is(pos, "extends") || is(pos, "implements")) {
                    // Only a class's extends gives the superclass; an interface's extends list is
                    // stored as interface names, as is any implements list.
                    boolean superclass = is(pos, "extends") && keyword.equals("class");
                    ArrayList<String> names = new ArrayList<String>();
                    int j;
                    for (pos++; (j = skipType(pos)) >= 0; pos++) {
                        names.add(text(pos, j));
                        pos = j;
                        if (!is(pos, ","))
                            break;
                    }
                    if (superclass)
                        type.superclassName = names.isEmpty() ? null : names.get(0);
                    else
                        type.interfaceNames = names.toArray(new String[0]);
                } else {
                    pos++;
                }
            }
            if (is(pos, "{")) {
                pos++;
                if (keyword.equals("enum"))
                    parseEnumConstants(type);
                int end = parseTypeBody(type);
                type.endLine = end < 0 ? lastLine : end;
            } else {
                type.endLine = line(pos - 1);
            }
        }

        private void parseEnumConstants(Scope type)
        {
            // Only a name followed by ',', ';', '}', '(' or '{' is taken as a constant, so a body
            // that starts straight with members is left for parseTypeBody.
            while (isName(pos) && Arrays.asList(",", ";", "}", "(", "{").contains(at(pos + 1))) {
                // Each constant is stored as {type name, constant name, "81", line}, 81 being
                // public, static and final.
                type.add(new String[] {type.name, t[pos], "81", "" + ln[pos]});
                pos++;
                if (is(pos, "("))
                    skipParentheses();
                if (is(pos, "{")) {
                    pos++;
                    parseTypeBody(new Scope(null, null, "", 0, 0));
                }
                if (!is(pos, ","))
                    break;
                pos++;
            }
            if (is(pos, ";"))
                pos++;
        }

        /** Reads members up to the '}' that closes the body and returns its line; -1 when none does. */
        private int parseTypeBody(Scope type)
        {
            while (pos < n) {
                if (is(pos, "}"))
                    return ln[pos++];
                int start = pos;
                int mods = modifiers();
                if (type.isInterface && (mods & 2) == 0)
                    mods |= 1;
                if (is(pos, ";")) {
                    pos++;
                } else if (is(pos, "{")) {
                    pos++;
                    parseBlock(null);
                } else if (isTypeStart(pos)) {
                    // Types nested in an interface, and nested interfaces, enums and records, are
                    // implicitly static; instance adds 128 to a nested class otherwise.
                    if (type.isInterface || !is(pos, "class"))
                        mods |= 16;
                    parseType(type, instance(mods));
                } else {
                    skipTypeParameters();
                    // A name directly followed by '(' is a constructor, and j == pos then makes
                    // returnType null.
                    int j = isName(pos) && is(pos + 1, "(") ? pos : skipType(pos);
                    if (j >= 0 && isName(j) && is(j + 1, "(")) {
                        parseMethod(type, mods, j == pos ? null : text(pos, j), j);
                    } else if (j >= 0 && isName(j)) {
                        String fieldType = text(pos, j);
                        pos = j;
                        // Interface fields gain 80, static plus final, so instance adds no 128 to
                        // them.
                        declarators(type, fieldType, instance(type.isInterface ? mods | 80 : mods));
                    } else if (pos == start) {
                        pos++;
                    }
                }
            }
            return -1;
        }

        private static int instance(int mods)
        {
            return (mods & 16) == 0 ? mods | 128 : mods;
        }

        /** Reads a method (or, when returnType is null, a constructor) whose name is at index name. */
        private void parseMethod(Scope type, int mods, String returnType, int name)
        {
            // Modifiers start at 0 and are set at the end, once a missing body has added abstract
            // for interface methods.
            Scope method = new Scope(type, returnType == null ? "constructor(" + t[name] + ")" : "method(" + returnType + ")",
                                     t[name], 0, ln[name]);
            type.add(method);
            pos = name + 2;
            parseParameters(method);
            while (is(pos, "[") && is(pos + 1, "]"))
                pos += 2;
            if (is(pos, "throws"))
                do
                    pos = Math.max(skipType(pos + 1), pos + 1);
                while (is(pos, ","));
            if (is(pos, "default")) {
                pos++;
                skipExpression(null);
            }
            if (is(pos, "{")) {
                pos++;
                method.endLine = parseBlock(method);
            } else {
                // An interface method without a body is abstract (8); default and static interface
                // methods with a body are not.
                if (type.isInterface)
                    mods |= 8;
                method.endLine = is(pos, ";") ? ln[pos++] : line(pos - 1);
            }
            method.modifiers = instance(mods);
        }

        private void parseParameters(Scope method)
        {
            ArrayList<String> types = new ArrayList<String>();
            // 32 marks a parameter and a preceding final adds 64, e.g. final int[] a gives
            // {"int[]", "a", "96", line}.
            int mods = 32;
            while (pos < n && !is(pos, "{") && !is(pos, ";") && !is(pos, "}")) {
                // A line beginning a member or a field-like declaration means the ')' is missing,
                // so reading parameters stops there.
                int d = declarationStart(pos);
                if (d == 1 || d == 2)
                    break;
                if (is(pos, ")")) {
                    pos++;
                    break;
                }
                if (is(pos, "final")) {
                    mods |= 64;
                    pos++;
                    continue;
                }
                int j = skipType(pos);
                if (j >= 0 && isName(j)) {
                    String type = text(pos, j);
                    for (pos = j + 1; is(pos, "[") && is(pos + 1, "]"); pos += 2)
                        type += "[]";
                    types.add(type);
                    method.add(new String[] {type, t[j], "" + mods, "" + ln[j]});
                    mods = 32;
                } else {
                    pos = Math.max(j, pos + 1);
                }
            }
            method.parameters = types.toArray(new String[0]);
        }

        /**
         * Reads "name [= value] {, name [= value]} [;]" at pos, adding a {type, name, mods, line}
         * entry to owner (when not null) for each name.
         */
        private void declarators(Scope owner, String type, int mods)
        {
            while (isName(pos)) {
                String name = t[pos], dims = "";
                int line = ln[pos++];
                for (; is(pos, "[") && is(pos + 1, "]"); pos += 2)
                    dims += "[]";
                if (owner != null)
                    owner.add(new String[] {type + dims, name, "" + mods, "" + line});
                if (is(pos, "=")) {
                    pos++;
                    // Only locals (bit 32) pass their owner on, so locals in a lambda block inside
                    // a local's initializer are recorded, while a field's initializer adds nothing
                    // to the type.
                    skipExpression((mods & 32) == 0 ? null : owner);
                }
                // A comma leads to another declarator only if the next token does not begin a
                // declaration on a new line, as with an unfinished "int a," before a new member.
                if (!is(pos, ",") || declarationStart(pos + 1) != 0)
                    break;
                pos++;
            }
            if (is(pos, ";"))
                pos++;
        }

        /**
         * Skips an expression, stopping before a ';', a '}', a ',' or unmatched ')' at its own
         * level, or a line that begins a declaration.
         */
        private void skipExpression(Scope owner)
        {
            int depth = 0;
            // Depth counts '(' and '[' so commas inside calls such as f(a, b) do not end the
            // expression; an unmatched ')' or ']' is left for the caller.
            while (pos < n && !is(pos, ";") && !is(pos, "}") && !(depth == 0 && is(pos, ",")) && declarationStart(pos) == 0) {
                String s = t[pos];
                if (s.equals("{")) {
                    block(owner);
                    continue;
                }
                if (s.equals("(") || s.equals("["))
                    depth++;
                else if ((s.equals(")") || s.equals("]")) && depth-- == 0)
                    return;
                // After new the whole type is skipped, so its type arguments' '<' and '>' are not
                // read as expression tokens; j > 0 keeps progress when no type follows.
                int j = s.equals("new") ? skipType(pos + 1) : -1;
                pos = j > 0 ? j : pos + 1;
            }
        }

        /** Skips the parenthesised list at pos, stopping early before a ';', '}' or member. */
        private void skipParentheses()
        {
            int depth = 0;
            while (pos < n && !is(pos, ";") && !is(pos, "}") && declarationStart(pos) != 1) {
                if (is(pos, "{")) {
                    block(null);
                    continue;
                }
                if (is(pos, "("))
                    depth++;
                else if (is(pos, ")") && --depth == 0) {
                    pos++;
                    return;
                }
                pos++;
            }
        }

        /**
         * Reads the '{' block at pos: an anonymous class body after "Type(...)", else statements.
         * An anonymous class body left open is read again as the code around it.
         */
        private void block(Scope owner)
        {
            // After a ')' the scan walks back to its matching '('; only a non-keyword before that
            // '(', as in new Runnable() {, makes an anonymous class body, so if (x) { and a
            // lambda's -> { are read as statements.
            int i = pos - 1;
            if (is(i, ")"))
                for (int depth = 0; i >= 0; i--)
                    if (t[i].equals(")"))
                        depth++;
                    else if (t[i].equals("(") && --depth == 0)
                        break;
            boolean anonymous = i > 0 && i < pos - 1 && !KEYWORDS.contains(t[i - 1]);
            int start = ++pos;
            if (!anonymous)
                parseBlock(owner);
            else if (parseTypeBody(new Scope(null, null, "", 0, 0)) < 0)
                pos = start;
        }

        /**
         * Reads statements up to the closing '}' and returns its line, adding the local variables
         * to method when not null. Stops before a line that begins a member, as a '}' is missing.
         */
        private int parseBlock(Scope method)
        {
            // statement is true where a new statement may begin, and only there is a local
            // declaration tried; inCatch is true right after "catch (".
            boolean statement = true, inCatch = false;
            while (pos < n) {
                int d = declarationStart(pos);
                if (is(pos, "}"))
                    return ln[pos++];
                // A line starting a member means this block's '}' is missing; the block ends on
                // the previous token's line without consuming the member.
                if (d == 1)
                    return line(pos - 1);
                // A line that looks like a declaration (2 or 3) is tried even mid-statement, so a
                // declaration after a line missing its ';' is still found.
                if ((statement || d > 1) && local(method, inCatch)) {
                    statement = true;
                    continue;
                }
                String s = t[pos];
                if (s.equals("{")) {
                    block(method);
                    statement = true;
                    continue;
                }
                // Statements begin after ';', after ':' of labels and cases, and after the '(' of
                // for, catch and try, so for (int i = 0 and try (Reader r = ...) declare locals.
                statement = s.equals(";") || s.equals(":")
                    || s.equals("(") && (is(pos - 1, "for") || is(pos - 1, "catch") || is(pos - 1, "try"));
                inCatch = s.equals("(") && is(pos - 1, "catch");
                pos++;
            }
            return lastLine;
        }

        /** Reads a local variable or local type declaration at pos; false when there is none. */
        private boolean local(Scope method, boolean inCatch)
        {
            int start = pos, mods = 32;
            for (; is(pos, "final"); pos++)
                mods |= 64;
            if (isTypeStart(pos)) {
                parseType(new Scope(null, null, "", 0, 0), 0);
                return true;
            }
            int j = skipType(pos);
            while (inCatch && j >= 0 && is(j, "|"))
                j = skipType(j + 1);
            // A type and name count as a declaration when followed by =, ;, ,, : or [, by ')' in a
            // catch, or by a line break, so a half-typed String s still counts; a = b; and
            // foo.bar(x); fail because no name follows the type.
            if (j >= 0 && isName(j) && (Arrays.asList("=", ";", ",", ":", "[").contains(at(j + 1)) || inCatch && is(j + 1, ")")
                                        || line(j + 1) != ln[j])) {
                String type = text(pos, j);
                pos = j;
                declarators(method, type, mods);
                return true;
            }
            pos = start;
            return false;
        }
    }
}
