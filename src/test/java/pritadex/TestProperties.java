package pritadex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.gjt.sp.jedit.jEdit;

/**
 * Gives jEdit, which is not started in the tests, an empty property table.
 */
class TestProperties
{
    static void install() throws Exception
    {
        Field field = jEdit.class.getDeclaredField("propMgr");
        field.setAccessible(true);
        if (field.get(null) != null)
            return;
        Constructor constructor = Class.forName("org.gjt.sp.jedit.PropertyManager").getDeclaredConstructor();
        constructor.setAccessible(true);
        field.set(null, constructor.newInstance());
    }
}
