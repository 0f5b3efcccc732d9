/*
 * Tests reading plugin options and style settings through jEdit's property table, with jEdit
 * itself not running. The first test sets, leaves unset and corrupts properties to show that each
 * getter falls back to its default. The second writes a set of panel style properties, calls
 * MemberPanel.reconfigure, and inspects the modifier names and style map it builds.
 */
package pritadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;

import org.gjt.sp.jedit.jEdit;
import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest
{
    @BeforeClass
    public static void properties() throws Exception
    {
        // This must run before any jEdit.setProperty call, because the property table exists only
        // once install has created it.
        TestProperties.install();
    }

    @Test
    public void optionsFallBackWhenUnsetOrUnreadable()
    {
        Font fallback = new Font("Dialog", Font.PLAIN, 10);

        jEdit.setProperty("test.flag", "true");
        jEdit.setProperty("test.number", "42");
        jEdit.setFontProperty("test.font", new Font("Serif", Font.BOLD, 17));
        assertTrue(PritaDex.getBooleanOption("test.flag", false));
        assertEquals(42, PritaDex.getIntOption("test.number", -1));
        Font font = PritaDex.getFontOption("test.font", fallback);
        assertEquals("Serif", font.getFamily());
        assertEquals(Font.BOLD, font.getStyle());
        assertEquals(17, font.getSize());

        assertTrue(PritaDex.getBooleanOption("test.unset", true));
        assertEquals(-1, PritaDex.getIntOption("test.unset", -1));
        assertEquals(fallback, PritaDex.getFontOption("test.unset", fallback));

        // Unreadable values give back the passed default.
        jEdit.setProperty("test.flag", "maybe");
        jEdit.setProperty("test.number", "forty");
        // Replacing the size property that setFontProperty stored alongside test.font makes the
        // whole font unreadable, so the fallback is returned.
        jEdit.setProperty("test.fontsize", "big");
        assertFalse(PritaDex.getBooleanOption("test.flag", false));
        assertEquals(-1, PritaDex.getIntOption("test.number", -1));
        assertEquals(fallback, PritaDex.getFontOption("test.font", fallback));
    }

    @Test
    public void reconfigureReadsStyleProperties()
    {
        // Names are split on commas, spaces and newlines and lower-cased, which turns "Static"
        // into "static".
        jEdit.setProperty("pritadex.panel.style-modifiers", "base, Static\nscoped");
        jEdit.setProperty("pritadex.panel.base.bold", "TRUE");
        jEdit.setProperty("pritadex.panel.base.italic", "false");
        jEdit.setProperty("pritadex.panel.base.foreground", "#FF0000");
        // The parenthesised colour is not read, so no entry is stored for it, and the blank
        // underline value stores nothing either.
        jEdit.setProperty("pritadex.panel.static.background", "(#00FF00)");
        jEdit.setProperty("pritadex.panel.static.mask", "%n : %t");
        jEdit.setProperty("pritadex.panel.scoped.underline", " ");

        MemberPanel.reconfigure();

        assertEquals("base static scoped", String.join(" ", MemberPanel.modifierNames));
        assertEquals(Boolean.TRUE, MemberPanel.styleProperties.get("base.bold"));
        assertEquals(Boolean.FALSE, MemberPanel.styleProperties.get("base.italic"));
        assertEquals(Color.red, MemberPanel.styleProperties.get("base.foreground"));
        assertNull(MemberPanel.styleProperties.get("static.background"));
        assertEquals("%n : %t", MemberPanel.styleProperties.get("static.mask"));
        // Only the two booleans, the red foreground and the mask are kept, giving four entries.
        assertEquals(4, MemberPanel.styleProperties.size());
    }
}
