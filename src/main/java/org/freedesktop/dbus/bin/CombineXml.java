package org.freedesktop.dbus.bin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CombineXml {

    private CombineXml() {
    }

    public static void main(final String[] args) throws IOException, ParserConfigurationException, TransformerException, SAXException {

        Document doc;
        Element root;
        final List<Element> inputs = new ArrayList<>();
        final DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
        // external entities (e.g. DTDs) are resolved to empty input instead of being loaded
        dbuilder.setEntityResolver(new EntityResolver() {

            @Override
            public final InputSource resolveEntity(final String publicId, final String systemId) {
                return new InputSource(new StringReader(""));
            }
        });

        // Index of the first input path: "--out" and its file name take two slots, so "--out a.xml
        // b.xml c.xml" gives 2 and reads b.xml and c.xml.
        int baseoffset = 0;
        String out = null;
        if (args.length > 0 && "--out".equals(args[0])) {
            baseoffset = 2;
            if (args.length < 2) {
                System.err.println("No output file specified");
                System.exit(1);
            }
            out = args[1];
        }

        for (int i = baseoffset; i < args.length; i++) {
            // Each remaining argument is parsed as a file; a missing or malformed file ends the
            // run with the thrown exception.
            inputs.add(dbuilder.parse(new InputSource(new InputStreamReader(new FileInputStream(args[i])))).getDocumentElement());
        }
        if (inputs.isEmpty()) {
            System.err.println("No input files specified");
            System.exit(1);
        }

        doc = dbuilder.newDocument();
        root = doc.createElement("node");
        doc.appendChild(root);

        // Only the children of each input root are copied, including text and whitespace nodes;
        // the input root elements and their attributes are dropped.
        for (final Element el : inputs) {
            final NodeList nodes = el.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // The deep clone still belongs to the source document, so it must be adopted
                // before appendChild, which otherwise throws a wrong-document DOMException.
                final Node node = nodes.item(i).cloneNode(true);
                doc.adoptNode(node);
                root.appendChild(node);
            }
        }

        final TransformerFactory tfactory = TransformerFactory.newInstance();
        final Transformer t = tfactory.newTransformer();
        // Without "--out", the result goes to standard output.
        final OutputStream output = null == out ? System.out : new FileOutputStream(new File(out));
        t.transform(new DOMSource(doc), new StreamResult(new OutputStreamWriter(output, "UTF-8")));
    }
}
