/*
 * Tests PritaDex.overridable, which lists override stubs for the type enclosing a caret line,
 * using four sample classes with a blank caret line in each. Each result is a String[] pair of a
 * label and the stub text. The tests check which methods are offered, the bodies generated for
 * them, and, by splicing every stub back into the source and compiling it, that the output is
 * valid Java.
 */
package pritadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Test;

public class OverrideTest
{
    /**
     * The caret lines, counted from zero, are 6 (Worker), 10 (Plain), 14 (Lost, whose parent
     * cannot be resolved) and 18 (Rows, with nested generic type arguments).
     */
    static final String SOURCE =
        "import java.util.*; import java.util.concurrent.Callable;\n"
        + "class Worker extends Thread implements Comparable<Worker>\n"
        + "{\n"
        + "    public void run()\n"
        + "    {\n"
        + "    }\n"
        + "    \n"                                                    // line 6
        + "}\n"
        + "class Plain\n"
        + "{\n"
        + "    \n"                                                    // line 10
        + "}\n"
        + "class Lost extends NoSuchParent\n"
        + "{\n"
        + "    \n"                                                    // line 14
        + "}\n"
        + "abstract class Rows extends AbstractList<String> implements Callable<Map<String, int[]>>\n"
        + "{\n"
        + "    \n"                                                    // line 18
        + "}\n";

    private static List stubs(int line)
    {
        // The last argument is the indent used for stub bodies.
        return PritaDex.overridable(CompletionTest.parse(SOURCE), line, "    ");
    }

    private static List labels(int line)
    {
        List labels = new ArrayList();
        List stubs = stubs(line);
        for (int i = 0; i < stubs.size(); i++)
            labels.add(((String[])stubs.get(i))[0]);
        return labels;
    }

    @Test
    public void offersWhatTheTypeMayOverride()
    {
        // run is left out because Worker already declares it, and getName and sleep are not
        // offered either. Comparable's type argument is substituted, so compareTo takes Worker and
        // never Object, and no label repeats.
        List worker = labels(6);
        assertTrue(worker.contains("toString() : String") && worker.contains("interrupt() : void")
            && worker.contains("compareTo(Worker) : int"));
        assertFalse(worker.contains("run() : void") || worker.contains("getName() : String")
            || worker.contains("sleep(long) : void") || worker.contains("compareTo(Object) : int"));
        assertEquals(worker.size(), new java.util.HashSet(worker).size());

        // A type with no declared parent is offered Object's overridable methods, sorted by label.
        assertEquals("[clone() : Object, equals(Object) : boolean, finalize() : void, hashCode() : int, toString() : String]",
            labels(10).toString());
        assertTrue(labels(0).isEmpty());
        assertTrue(labels(14).isEmpty());
    }

    @Test
    public void stubsCallSuperOrReturnTheDefault()
    {
        List stubs = stubs(6);
        String toString = null;
        String compareTo = null;
        for (int i = 0; i < stubs.size(); i++)
        {
            String[] stub = (String[])stubs.get(i);
            if (stub[0].startsWith("toString("))
                toString = stub[1];
            else if (stub[0].startsWith("compareTo("))
                compareTo = stub[1];
        }
        // A stub for an inherited class method calls super, while the interface method returns 0
        // and names its parameter arg0; body lines gain the indent twice.
        assertEquals("public String toString()\n    {\n        return super.toString();\n    }", toString);
        assertEquals("public int compareTo(Worker arg0)\n    {\n        return 0;\n    }", compareTo);
    }

    @Test
    public void everyStubCompiles() throws Exception
    {
        StringBuffer source = new StringBuffer();
        String[] lines = SOURCE.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            if (i == 6 || i == 10 || i == 18)
                for (Object stub : stubs(i))
                    source.append("    " + ((String[])stub)[1] + "\n");
            else if (i < 12 || i > 15)
                source.append(lines[i] + (i == 0 ? " import java.util.function.*; import java.util.stream.*;\n" : "\n"));
        }
        File dir = Files.createTempDirectory("stubs").toFile();
        File file = new File(dir, "Worker.java");
        Files.write(file.toPath(), source.toString().getBytes());
        // The source is the failure message, so a stub that fails to compile can be seen in the
        // test report.
        assertEquals(source.toString(), 0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", dir.getPath(), "-nowarn", file.getPath()));
    }
}
