/*
 * Runs the plugin host's start on a sample page with no licence. It captures standard output to
 * check the report. Each listed macro must be reported, the licence message must appear 11 times,
 * the index text must be present and three create events must be tracked.
 */
package net.customware.confluence.plugin.composition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.PluginHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void theStartRendersEveryMacroOfTheSamplePageBehindTheLicenceAndReportsThePage() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured in UTF-8 and decoded the same way below. The finally block restores
        // the real stream even if the start throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            PluginHost.main(new String[] {"stubs/pages/sample.xml"});
        } finally {
            System.setOut(out);
        }
        String output = printed.toString("UTF-8");
        for (String macro : Arrays.asList("banner", "card", "cloak", "composition-setup", "deck", "float", "showcase",
                "tab-group", "tab")) {
            assertTrue(output.contains("Macro " + macro + " {"), macro);
        }
        // Counts occurrences by splitting. A text holding the message twice, between other text,
        // splits into three pieces, giving 2.
        assertEquals(11, output.split("Page composition macros is not licensed").length - 1);
        assertTrue(output.contains("Index text: Welcome What this space is for Our team Who we are"));
        for (String event : Arrays.asList("banner", "showcase", "deck")) {
            assertTrue(output.contains("track composition." + event + ".create"), event);
        }
    }
}
