package pritadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Test;

public class CompletionTest
{
    static final String SOURCE =
        "package demo;\n"
        + "import java.util.List;\n"
        + "import java.util.concurrent.*;\n"
        + "import java.util.Map.Entry;\n"
        + "public class Sample\n"
        + "{\n"
        + "    private java.util.Map<String, Integer> counts;\n"
        + "    public void run(String text, int[] numbers)\n"
        + "    {\n"
        + "        List<String> names = new java.util.ArrayList<String>();\n"
        + "        ExecutorService pool = null;\n"
        + "        Entry<String, Integer>[] entries = null;\n"
        + "        \n"                                            // line 12: the caret
        + "        String late = text;\n"
        + "    }\n"
        + "}\n";

    static JavaSourceInfo parse(String source)
    {
        JavaSourceInfo sourceInfo = new JavaSourceInfo();
        sourceInfo.parse(source);
        return sourceInfo;
    }

    /**
     * flag is a one-element out array that resolveExpression fills with whether the expression
     * names a type rather than a value; for example, Math sets it and names does not.
     */
    private static Class type(String expression, boolean namesType)
    {
        boolean[] flag = new boolean[1];
        Class type = PritaDex.resolveExpression(parse(SOURCE), 12, expression, flag);
        assertEquals(expression, namesType, flag[0]);
        return type;
    }

    private static List labels(String expression, String prefix)
    {
        // completions hands back reflection Members, and label renders each one in a form such as
        // "size() : int", so that the tests can compare plain strings.
        List members = PritaDex.completions(parse(SOURCE), 12, expression, prefix);
        List labels = new ArrayList();
        for (int i = 0; i < members.size(); i++)
            labels.add(PritaDex.label((java.lang.reflect.Member)members.get(i)));
        return labels;
    }

    @Test
    public void expressionsResolveInScope()
    {
        // Type arguments are dropped, so List<String> resolves to the raw List and its iterator's
        // next() gives Object; the space inside "iterator( )" is tolerated.
        assertEquals(List.class, type("names", false));
        assertEquals(String.class, type("text", false));
        assertEquals(int[].class, type("numbers", false));
        assertEquals(java.util.Map.class, type("counts", false));
        assertEquals(java.util.Iterator.class, type("names.iterator()", false));
        assertEquals(Object.class, type("names.iterator( ).next()", false));
        assertEquals(int.class, type("text.trim().length()", false));
        // ExecutorService is reachable only through the wildcard import, while Entry comes through
        // a single-type import and keeps its array dimension.
        assertEquals(java.util.concurrent.ExecutorService.class, type("pool", false));
        assertEquals(java.util.Map.Entry[].class, type("entries", false));
        assertEquals(Math.class, type("Math", true));
        assertEquals(java.util.Collections.class, type("java.util.Collections", true));
        assertEquals(java.util.Map.Entry.class, type("java.util.Map.Entry", true));
        // A static field on a type yields a value, so the type flag is false even though the
        // expression starts with a class name.
        assertEquals(java.io.PrintStream.class, type("System.out", false));
        // Each of these yields null: a local declared after the caret, an unknown name, and an
        // unknown method.
        assertNull(type("late", false));
        assertNull(type("nothing", false));
        assertNull(type("names.nothing()", false));
        assertEquals(Math.class, ClassUtilities.resolveClass("Math", "demo", new String[0]));
        assertEquals(java.util.concurrent.TimeUnit.class, ClassUtilities.resolveClass("TimeUnit", "", new String[] {"java.util.concurrent.*"}));
    }

    @Test
    public void completionFiltersByPrefixAndStatic()
    {
        // Only names starting with the prefix are kept, so "si" leaves just size.
        assertEquals("[size() : int]", labels("names", "si").toString());
        List all = labels("names", "");
        // An instance expression also lists Object's methods, and a member inherited along more
        // than one path appears only once.
        assertTrue(all.contains("add(Object) : boolean") && all.contains("clear() : void") && all.contains("hashCode() : int"));
        assertEquals(all.size(), new java.util.HashSet(all).size());

        List math = labels("Math", "");
        assertTrue(math.contains("PI : double") && math.contains("abs(int) : int"));
        // A type name offers only static members, which is why PI and abs are listed but hashCode
        // is not.
        assertFalse(math.contains("hashCode() : int"));

        assertTrue(labels("nothing", "").isEmpty());
        assertTrue(labels("names", "zz").isEmpty());
        // The scan runs back from the end and stops at a space or "=", but it keeps balanced call
        // parentheses and a trailing dot; an unmatched "(" is cut off.
        assertEquals("names.iterator().ne", PritaDex.expressionBefore("for (x = names.iterator().ne"));
        assertEquals("list.get(a.b(c)).", PritaDex.expressionBefore("  (list.get(a.b(c))."));
    }

    @Test
    public void extraClasspathIsSearched() throws Exception
    {
        File dir = Files.createTempDirectory("classpath").toFile();
        File source = new File(dir, "Tool.java");
        Files.write(source.toPath(), "package extra; public class Tool { public static int twice(int n) { return 2 * n; } }".getBytes());
        // Compiling needs the JDK's system compiler, which returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));

        assertNull(ClassUtilities.resolveClass("extra.Tool", "", null));
        // The nonexistent first entry shows that a bad path element does not prevent the later one
        // from being searched.
        ClassUtilities.setAdditionalClasspath("/no/such/dir" + File.pathSeparator + dir.getPath());
        try {
            assertEquals("[twice(int) : int]", labels("extra.Tool", "tw").toString());
        } finally {
            // Resetting in finally keeps the extra path from leaking into other tests, and the
            // following assertion checks that the reset really hides the class again.
            ClassUtilities.setAdditionalClasspath(null);
        }
        assertNull(ClassUtilities.resolveClass("extra.Tool", "", null));
    }
}
