/*
 * Runs one message containing colour codes, component tags, an escape, a bare link and a hex
 * colour through parseComponentMessage into a recording sink, and checks the exact sequence of
 * sink calls. A second test checks which strings parseHttpUri accepts as links.
 */
package net.coreprotect.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import net.coreprotect.utility.ChatComponentParser.LegacyStyle;

import org.junit.jupiter.api.Test;

class ChatComponentParserTest {

    /** Records each call as one line: kind, parts and, for text, the colour and bold flag. */
    private static final class Recorder implements ChatComponentParser.ComponentSink {
        /**
         * Calls are kept in arrival order, so the assertion also checks the order in which the
         * parser emits them.
         */
        final List<String> calls = new ArrayList<>();

        public void appendText(String text, LegacyStyle style) {
            // Shows the hex colour when one is set and the legacy colour character otherwise,
            // followed by B when the style is bold.
            calls.add("text " + text + " " + (style.hexColor() != null ? style.hexColor() : style.legacyColorChar()) + (style.bold() ? "B" : ""));
        }

        public void appendUrl(String text, String url, LegacyStyle style) {
            calls.add("url " + text + " " + url);
        }

        public void appendCommand(String command, String message) {
            calls.add("command " + command + " " + message);
        }

        public void appendPopup(String hoverText, String message) {
            calls.add("popup " + hoverText + " " + message);
        }

        public void appendBypass(String bypass) {
            calls.add("bypass " + bypass);
        }
    }

    @Test
    void tagsStylesEscapesAndLinks() {
        Recorder sink = new Recorder();
        // Traced: §c makes "A" red; the COMMAND tag sends "/hp l" with its remaining fields "x|y";
        // §l adds bold and keeps red; the input \l comes out as "<"; the NOPE tag and the
        // one-field POPUP tag stay literal text; the bare www link becomes an https URL with its
        // trailing dot split off; §x followed by six coded digits sets hex 12abcd and clears bold;
        // SUGGEST yields only its last field "D" as styled text; the bypass string comes last.
        ChatComponentParser.parseComponentMessage("§cA<COMPONENT>COMMAND|/hp l|x|y</COMPONENT>§lB\\l<COMPONENT>NOPE|z</COMPONENT>"
                + "<COMPONENT>POPUP|p</COMPONENT> see www.example.com/a.§x§1§2§a§b§c§dC<COMPONENT>SUGGEST|/hp i|h|D</COMPONENT>", "!", true, sink);
        assertEquals(List.of("text A c", "command /hp l x|y", "text B< cB",
                "text <COMPONENT>NOPE|z</COMPONENT> cB", "text <COMPONENT>POPUP|p</COMPONENT> see  cB",
                "url www.example.com/a https://www.example.com/a", "text . cB", "text C 12abcd", "text D 12abcd", "bypass !"), sink.calls);
    }

    @Test
    void onlyHttpLinksWithAHostAreAccepted() {
        // A bare host gets the https scheme added.
        assertEquals("https://www.example.com", ChatComponentParser.parseHttpUri("www.example.com").toString());
        // A non-HTTP scheme is refused, and so are a host with no dot after www and a URI with no
        // host.
        assertNull(ChatComponentParser.parseHttpUri("ftp://example.com"));
        assertNull(ChatComponentParser.parseHttpUri("www.x"));
        assertNull(ChatComponentParser.parseHttpUri("http://"));
    }
}
