/*
 * Checks that IniFile reads a temporary file written in the configuration's own layout. A failed
 * load of a missing path must leave the items already loaded in place. Lookups fall back to the
 * given default only when a section or key is absent. fromStringLines merges new lines over what
 * is already held, and clear empties everything.
 */
package com.beldetia.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class IniFileTest {
    @Test
    public void readsSectionsKeysAndValuesAsTheConfigurationWritesThem() throws Exception {
        File file = File.createTempFile("common", ".ini");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList("[DK3]", "Tracker Height = 2.1", "[XHawk-0]", "Address=VID=0x1F3B,PID=0x0,DID=0"));
        IniFile ini = new IniFile();
        ini.load(file.getPath());
        try {
            // A path that does not exist must throw UncheckedIOException; the lookups below still
            // see the first file's items.
            ini.load(file.getPath() + ".missing");
            fail();
        } catch (UncheckedIOException e) {
        }
        // The file line "Tracker Height = 2.1" is found under the key "Tracker Height" and gives
        // "2.1", so the spaces around "=" are trimmed.
        assertEquals("2.1", ini.getItem("DK3", "Tracker Height", "1.8"));
        assertEquals("VID=0x1F3B,PID=0x0,DID=0", ini.getItem("XHawk-0", "Address", ""));
        assertEquals("1.5", ini.getItem("DK3", "Tracker Depth", "1.5"));
        assertEquals("None", ini.getItem("XCobra-0", "StreamType", "None"));

        // "Address=" overrides the file's value with "", which is returned instead of the default
        // "x".
        ini.fromStringLines(Arrays.asList("[XHawk-0]", "StreamType=Usb", "Address="));
        assertTrue(ini.containsItem("XHawk-0", "StreamType"));
        assertEquals("", ini.getItem("XHawk-0", "Address", "x"));
        assertEquals("2.1", ini.getItem("DK3", "Tracker Height", ""));
        assertFalse(ini.containsItem("DK3", "StreamType"));

        ini.clear();
        assertFalse(ini.containsItem("DK3", "Tracker Height"));
    }
}
