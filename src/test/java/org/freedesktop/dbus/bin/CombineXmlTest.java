/*
 * Tests the command that merges D-Bus introspection files: two inputs become one root node holding
 * each input's interfaces in order, and a missing input makes main throw.
 */
package org.freedesktop.dbus.bin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class CombineXmlTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so the file names
     * can repeat between tests.
     */
    @TempDir
    Path dir;

    @Test
    void combinesTheInterfacesOfBothFilesUnderOneNode() throws Exception {
        // The first input has a DOCTYPE and a named root while the second has neither, so both
        // forms must be accepted.
        Path a = Files.writeString(dir.resolve("a.xml"),
                "<!DOCTYPE node PUBLIC \"-//freedesktop//DTD D-BUS Object Introspection 1.0//EN\" "
                + "\"http://www.freedesktop.org/standards/dbus/1.0/introspect.dtd\">"
                + "<node name=\"/a\"><interface name=\"com.example.A\"><method name=\"ping\"/></interface></node>");
        Path b = Files.writeString(dir.resolve("b.xml"),
                "<node><interface name=\"com.example.B\"><signal name=\"changed\"/></interface></node>");
        Path out = dir.resolve("combined.xml");

        CombineXml.main(new String[] {"--out", out.toString(), a.toString(), b.toString()});

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(out.toFile()).getDocumentElement();
        assertEquals("node", root.getTagName());
        NodeList interfaces = root.getElementsByTagName("interface");
        assertEquals(2, interfaces.getLength());
        // Interfaces appear in the order the input paths were given on the command line.
        assertEquals("com.example.A", ((Element) interfaces.item(0)).getAttribute("name"));
        assertEquals("com.example.B", ((Element) interfaces.item(1)).getAttribute("name"));
    }

    @Test
    void aMissingInputFileFails() throws Exception {
        Path a = Files.writeString(dir.resolve("a.xml"), "<node/>");
        // No --out here, so the failure must come from reading the missing second input.
        assertThrows(FileNotFoundException.class,
                () -> CombineXml.main(new String[] {a.toString(), dir.resolve("missing.xml").toString()}));
    }
}
