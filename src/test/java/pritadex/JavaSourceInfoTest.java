/*
 * Tests how JavaSourceInfo parses one sample source into a tree of Scopes. Type, method and
 * constructor scopes hold their nested scopes, and fields, parameters and locals appear as
 * String[] rows. A fresh parse in setUp gives every test the root and its first type, Shop. The
 * tests check the parsed declarations and the flat rows from getScopeTree, including their
 * filters, sorting and ":nearest" mark. They also check listener calls on reparse, the
 * ScopeTreeModel view of the same tree, and MemberPanel masks applied to those rows.
 */
package pritadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class JavaSourceInfoTest
{
    /**
     * The sample includes hazards for the parser: a brace inside a doc comment, a "}" inside a
     * string literal, a lambda body, anonymous classes, and half-typed lines inside broken that
     * leave a parenthesis unclosed.
     */
    private static final String SRC = String.join("\n",
        "package demo.app;",
        "",
        "import java.util.List;",
        "import java.util.*;",
        "import static java.lang.Math.max;",
        "",
        "/** The shop { */",
        "@SuppressWarnings(\"unchecked\")",
        "public class Shop extends Base<String> implements Runnable, java.io.Serializable",
        "{",
        "    private static final int LIMIT = 10;",
        "    protected int a, b;",
        "    java.util.List<String> names;",
        "    Map.Entry<String, int[]> entry;",
        "    Runnable task = () -> { int inLambda = 0; };",
        "    int[] sizes = {1, 2};",
        "    Object lock = new Object() { public String toString() { return \"}\"; } };",
        "",
        "    public Shop(int size)",
        "    {",
        "        a = size;",
        "    }",
        "",
        "    @Override",
        "    public void run()",
        "    {",
        "        Runnable later = new Runnable() {",
        "            public void run() { }",
        "        };",
        "    }",
        "",
        "    void add(String item, int count)",
        "    {",
        "        final int total = count * 2;",
        "        for (String s : names) { }",
        "        a = total;",
        "        names.clear();",
        "    }",
        "",
        "    int add(String... items)",
        "    {",
        "        return items.length;",
        "    }",
        "",
        "    <T extends Comparable<T>> T max(List<? extends T> xs) throws Exception",
        "    {",
        "        return null;",
        "    }",
        "",
        "    static class Cart",
        "    {",
        "        String owner;",
        "        void clear() { }",
        "    }",
        "",
        "    interface Listener",
        "    {",
        "        void changed(Shop shop);",
        "        default void reset() { }",
        "    }",
        "",
        "    enum Size { SMALL, LARGE }",
        "",
        "    void broken()",
        "    {",
        "        int half = ",
        "        foo.",
        "    public void bar(",
        "    public String later(List<String> list)",
        "    {",
        "        return null;",
        "    }",
        "}");

    private JavaSourceInfo info;
    private Scope root;
    private Scope shop;

    @Before
    public void setUp()
    {
        info = new JavaSourceInfo();
        info.parse(SRC);
        root = info.getRootScope();
        shop = (Scope)root.get(0);
    }

    /**
     * Gives the zero-based line of the first occurrence of text. For text on the first line the
     * substring is empty, split returns one element, and the result is 0; the -1 limit keeps
     * trailing empty pieces so that blank lines still count.
     */
    private static int lineOf(String text)
    {
        return SRC.substring(0, SRC.indexOf(text)).split("\n", -1).length - 1;
    }

    /**
     * Returns the index-th direct Scope child of shop with that name, skipping field rows. The
     * post-decrement means index 0 takes the first match and index 1 the second, which is how the
     * overloaded add methods are told apart.
     */
    private Scope member(String name, int index)
    {
        for (Object o : shop)
            if (o instanceof Scope && ((Scope)o).getScopeName().equals(name) && index-- == 0)
                return (Scope)o;
        return null;
    }

    private static List<String> describe(Scope scope)
    {
        List<String> list = new ArrayList<String>();
        for (Object o : scope) {
            if (o instanceof Scope) {
                Scope s = (Scope)o;
                list.add(s.getScopeKind() + " " + s.getScopeName() + " " + s.getModifiers() + " "
                         + Arrays.toString(s.getParameters()));
            } else {
                String[] f = (String[])o;
                list.add(f[0] + " " + f[1] + " " + f[2] + " @" + f[3]);
            }
        }
        return list;
    }

    @Test
    public void parsesDeclarations()
    {
        assertEquals("demo.app", info.getPackageName());
        // The static import is absent, and the wildcard import is kept as written.
        assertArrayEquals(new String[] {"java.util.List", "java.util.*"}, info.getImports());
        assertEquals("Shop", info.getClassName());
        assertNull(root.getScopeKind());
        assertEquals("", root.getScopeName());
        assertEquals(0, root.getLevel());
        assertEquals(1, root.size());

        assertEquals("class(Shop)", shop.getScopeKind());
        assertEquals(1, shop.getLevel());
        assertEquals(1, shop.getModifiers());
        assertSame(root, shop.getParentScope());
        assertEquals(lineOf("class Shop"), shop.getBeginLine());
        // Shop ends on the last line, so the brace in the doc comment and the "}" in the string
        // did not end the type early.
        assertEquals(SRC.split("\n").length - 1, shop.getEndLine());
        assertEquals("Base<String>", shop.getSuperclassName());
        assertArrayEquals(new String[] {"Runnable", "java.io.Serializable"}, shop.getInterfaceNames());
        assertFalse(shop.isInterface());

        int fields = lineOf("LIMIT");
        // Members keep source order and the numbers are the parser's own modifier values. Both
        // "int a, b" declarations land on one line, and the anonymous class and lambda bodies
        // contribute no members. The generic method keeps T as its return type but drops its type
        // parameters and throws clause. Varargs stay as "String...", and the half-typed code in
        // broken still leaves bar and later as separate methods.
        assertEquals(Arrays.asList(
            "int LIMIT 82 @" + fields,
            "int a 132 @" + (fields + 1),
            "int b 132 @" + (fields + 1),
            "java.util.List<String> names 128 @" + (fields + 2),
            "Map.Entry<String, int[]> entry 128 @" + (fields + 3),
            "Runnable task 128 @" + (fields + 4),
            "int[] sizes 128 @" + (fields + 5),
            "Object lock 128 @" + (fields + 6),
            "constructor(Shop) Shop 129 [int]",
            "method(void) run 129 []",
            "method(void) add 128 [String, int]",
            "method(int) add 128 [String...]",
            "method(T) max 128 [List<? extends T>]",
            "class(Cart) Cart 16 []",
            "class(Listener) Listener 16 []",
            "class(Size) Size 16 []",
            "method(void) broken 128 []",
            "method(void) bar 129 []",
            "method(String) later 129 [List<String>]"), describe(shop));

        // Parameters and locals of a method, not the expression statements.
        Scope add = member("add", 0);
        assertEquals(lineOf("void add(String item"), add.getBeginLine());
        // The end line is the closing brace, one line after the last statement.
        assertEquals(lineOf("names.clear") + 1, add.getEndLine());
        assertEquals(2, add.getLevel());
        int line = add.getBeginLine();
        // Parameters share the method's begin line. The final local total carries a different
        // value (96) from the plain locals (32), and the for-each variable s counts as a local.
        assertEquals(Arrays.asList("String item 32 @" + line, "int count 32 @" + line, "int total 96 @" + (line + 2),
                                   "String s 32 @" + (line + 3)), describe(add));

        Scope cart = member("Cart", 0);
        assertEquals(Arrays.asList("String owner 128 @" + lineOf("String owner"), "method(void) clear 128 []"), describe(cart));
        // A method inside a nested type sits one level deeper than Shop's own methods.
        assertEquals(3, ((Scope)cart.get(1)).getLevel());
        Scope listener = member("Listener", 0);
        assertTrue(listener.isInterface());
        assertEquals(Arrays.asList("method(void) changed 137 [Shop]", "method(void) reset 129 []"), describe(listener));
        int sizeLine = lineOf("enum Size");
        // Each enum constant becomes a field row of the enum's own type on the enum's line.
        assertEquals(Arrays.asList("Size SMALL 81 @" + sizeLine, "Size LARGE 81 @" + sizeLine), describe(member("Size", 0)));

        // The half-typed lines neither hide nor swallow what follows.
        assertEquals(Arrays.asList("int half 32 @" + lineOf("int half")), describe(member("broken", 0)));
        assertEquals(lineOf("public void bar("), member("bar", 0).getBeginLine());
        Scope later = member("later", 0);
        assertEquals(lineOf("String later"), later.getBeginLine());
        assertEquals(lineOf("String later") + 3, later.getEndLine());

        assertSame(add, root.getInnermostScope(lineOf("int total")));
        assertSame(cart, root.getInnermostScope(lineOf("String owner")));
        assertSame(root, root.getInnermostScope(0));
    }

    @Test
    public void reparseNotifiesListenersWithNewRoot()
    {
        final List<Object> calls = new ArrayList<Object>();
        JavaSourceListener listener = new JavaSourceListener()
        {
            public void wasReparsed(JavaSourceInfo sourceInfo, String fileName)
            {
                calls.add(sourceInfo);
                calls.add(fileName);
                // The listener removes itself during its first callback, so the second parse must
                // not reach it, and calls ends up with exactly one pair.
                sourceInfo.removeJavaSourceListener(this);
            }
        };
        info.addJavaSourceListener(listener);
        info.parse("class Other { }");
        info.parse("class Third { }");
        // A parse of a bare string reports an empty file name.
        assertEquals(Arrays.asList(info, ""), calls);
        assertNotSame(root, info.getRootScope());
        assertEquals("Third", info.getClassName());
        // The package name is reset to empty when the new source has no package clause.
        assertEquals("", info.getPackageName());
    }

    private static List<String> column(List rows, int index)
    {
        List<String> list = new ArrayList<String>();
        for (Object row : rows)
            list.add(((String[])row)[index]);
        return list;
    }

    @Test
    public void scopeTreeRowsFlagsSortAndNearest()
    {
        // The boolean arguments, in the order this test uses them, are sorting, fields, methods,
        // nested classes and the root row. Each row reads kind, level, name, begin line, end line,
        // modifiers.
        ArrayList rows = root.getScopeTree(lineOf("int total"), false, true, true, true, true);
        assertArrayEquals(new String[] {"class(Shop)", "1", "Shop", "" + shop.getBeginLine(), "" + shop.getEndLine(), "1"},
                          (String[])rows.get(0));
        int i = column(rows, 2).indexOf("add");
        int line = lineOf("void add(String item");
        // A method's kind carries its parameter list, and the scope spanning the caret line gets
        // the ":nearest" suffix. Only that scope lists its parameters and locals, here at level 3.
        assertArrayEquals(new String[] {"method(void)(String,int):nearest", "2", "add", "" + line, "" + (line + 6), "128"},
                          (String[])rows.get(i));
        assertArrayEquals(new String[] {"field(String)", "3", "item", "" + line, "" + line, "32"}, (String[])rows.get(i + 1));
        assertEquals(Arrays.asList("count", "total", "s", "add"), column(rows, 2).subList(i + 2, i + 6));
        assertEquals("field(int)", ((String[])rows.get(i + 3))[0]);
        assertEquals("96", ((String[])rows.get(i + 3))[5]);
        assertEquals("method(int)(String...)", ((String[])rows.get(i + 5))[0]);
        // Splitting the joined kinds on ":nearest" yields one more piece than there are marks, so
        // subtracting 1 gives the count, which must be exactly one.
        assertEquals(1, String.join(" ", column(rows, 0)).split(":nearest", -1).length - 1);
        List<String> kinds = column(root.getScopeTree(lineOf("String owner"), false, true, true, true, true), 0);
        // On a field line inside Cart, the mark goes to Cart itself.
        assertTrue(kinds.contains("class(Cart):nearest"));

        // Outside any type: no nearest and no locals.
        List all = root.getScopeTree(0, false, true, true, true, true);
        assertEquals(rows.size() - 4, all.size());
        assertFalse(String.join(" ", column(all, 0)).contains(":nearest"));

        List<String> noFields = column(root.getScopeTree(0, false, false, true, true, true), 0);
        assertFalse(String.join(" ", noFields).contains("field"));
        assertTrue(noFields.contains("constructor(Shop)(int)"));
        List<String> noMethods = column(root.getScopeTree(0, false, true, false, true, true), 0);
        assertFalse(String.join(" ", noMethods).contains("method") || String.join(" ", noMethods).contains("constructor"));
        assertTrue(noMethods.contains("class(Cart)") && noMethods.contains("field(String)"));
        // Without nested classes, Shop still stays, but Cart, its members and any level-3 row are
        // gone.
        List noClasses = root.getScopeTree(0, false, true, true, false, true);
        assertEquals("Shop", column(noClasses, 2).get(0));
        assertFalse(column(noClasses, 2).contains("Cart") || column(noClasses, 2).contains("owner"));
        assertFalse(column(noClasses, 1).contains("3"));
        List noRoots = root.getScopeTree(0, false, true, true, true, false);
        // Leaving out the root row drops only the first row.
        assertEquals(column(all, 2).subList(1, all.size()), column(noRoots, 2));

        List sorted = root.getScopeTree(0, true, true, true, true, true);
        List<String> names = column(sorted, 2);
        // Names are ordered without regard to case, as "broken, Cart, entry" shows, and each
        // nested type's members follow it directly in their own sorted order.
        assertEquals(Arrays.asList("Shop", "a", "add", "add", "b", "bar", "broken", "Cart", "clear", "owner", "entry",
                                   "later", "LIMIT", "Listener", "changed", "reset", "lock", "max", "names", "run",
                                   "Shop", "Size", "LARGE", "SMALL", "sizes", "task"), names);
    }

    @Test
    public void treeModelChildren()
    {
        ScopeTreeModel model = new ScopeTreeModel(root);
        assertSame(root, model.getRoot());
        assertEquals(1, model.getChildCount(root));
        assertSame(shop, model.getChild(root, 0));
        assertFalse(model.isLeaf(shop));
        // The model's view of these rows is checked here. Field rows are String[] and therefore
        // leaves.
        assertEquals(shop.size(), model.getChildCount(shop));
        assertTrue(model.getChild(shop, 0) instanceof String[]);
        Scope add = member("add", 0);
        assertEquals(shop.indexOf(add), model.getIndexOfChild(shop, add));
        assertEquals(shop.indexOf(member("add", 1)), model.getIndexOfChild(shop, member("add", 1)));
        // A method scope is a leaf even though it holds parameters and locals, because isLeaf
        // opens only kinds that start with "class".
        assertTrue(model.isLeaf(add));
        assertEquals(0, model.getChildCount(add));
        assertTrue(model.isLeaf(model.getChild(shop, 0)));
        Scope cart = member("Cart", 0);
        assertEquals(2, model.getChildCount(cart));
        assertTrue(model.getChild(cart, 0) instanceof String[]);

        ScopeTreeModel empty = new ScopeTreeModel(null);
        // With a null root, isLeaf(null) is true because null is not a Scope, so the child count
        // is 0.
        assertEquals(0, empty.getChildCount(empty.getRoot()));
    }

    @Test
    public void masksReadScopeTreeRows()
    {
        List rows = root.getScopeTree(0, false, true, true, true, true);
        List<String> names = column(rows, 2);
        String[] add = (String[])rows.get(names.indexOf("add"));
        // Mask placeholders read the row: %n the name, %a the parameters taken from the kind, and
        // %t the type.
        assertEquals("add(String,int) : void", MemberPanel.applyMask("%n(%a) : %t", add[2], null, add));
        String[] limit = (String[])rows.get(names.indexOf("LIMIT"));
        assertEquals("private static final int LIMIT;", MemberPanel.applyMask("%m %t %n;", limit[2], null, limit));
        String[] list = (String[])rows.get(names.indexOf("names"));
        // %t shortens a qualified type to its simple name while %T keeps the type as written.
        assertEquals("List<String> names / java.util.List<String>", MemberPanel.applyMask("%t %n / %T", list[2], null, list));
        String[] ctor = (String[])rows.get(column(rows, 0).indexOf("constructor(Shop)(int)"));
        // %m renders the modifier value as words, and %A gives the constructor's parameter list.
        assertEquals("public Shop(int)", MemberPanel.applyMask("%m %n(%A)", ctor[2], null, ctor));
    }
}
