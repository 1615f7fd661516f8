package net.coreprotect.language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.coreprotect.utility.Color;

import org.junit.jupiter.api.Test;

class PhraseTest {

    @Test
    void selectorsPickAlternativesAndParamsFillPositions() {
        assertEquals("The inspector is now enabled.", Phrase.build(Phrase.INSPECTOR_TOGGLED));
        assertEquals("The inspector is now disabled.", Phrase.build(Phrase.INSPECTOR_TOGGLED, "\0{2}"));
        assertEquals("The inspector is now enabled.", Phrase.build(Phrase.INSPECTOR_TOGGLED, "\0{9}"));
        // The selector takes a position of its own, but fills no {N}.
        assertEquals("WorldEdit integration disabled successfully.", Phrase.build(Phrase.INTEGRATION_SUCCESS, "WorldEdit", "\0{2}"));
        assertEquals("The preview was stopped: cancelled", Phrase.build(Phrase.ROLLBACK_ABORTED, "cancelled", "\0{3}"));
        // A colour is a parameter like any other, and a value is never expanded again.
        assertEquals("Command \"" + Color.WHITE + "/hp x\" not found.", Phrase.build(Phrase.COMMAND_NOT_FOUND, Color.WHITE, "/hp x"));
        assertEquals("{1} 26.4 is not supported.", Phrase.build(Phrase.VERSION_INCOMPATIBLE, "{1}", "26.4"));
        // A missing parameter stays as written.
        assertEquals("Java {1} or higher is required.", Phrase.build(Phrase.VERSION_REQUIRED, "Java"));
    }
}
