// Stand-in for Integration Server's IDataXMLCoder, in an XML form of its own: <record> for an IData,
// <array> for a Vector, <value> for a string; a Codable or IDataCodable is a <record> with its class
// name in "javaclass", created again through its public no-argument constructor when read.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IDataXMLCoder {

    public IData decode(InputStream in) throws IOException {
        try {
            // The document element is read as the top record itself, so a file written by
            // Integration Server's coder, whose root <IDataXMLCoder> element wraps the record,
            // ends in the "Unknown element" IOException here.
            return (IData) read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public IData readFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return decode(in);
        }
    }

    public void writeToFile(File file, IData data) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The record is the root element itself, without the <IDataXMLCoder> root that
            // Integration Server's coder writes around it.
            doc.appendChild(write(doc, null, data));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private Element write(Document doc, String name, Object value) throws IOException {
        Element e;
        if (value instanceof String) {
            e = doc.createElement("value");
            e.setTextContent((String) value);
        } else if (value instanceof List) {
            e = doc.createElement("array");
            for (Object item : (List<?>) value) {
                e.appendChild(write(doc, null, item));
            }
        } else if (value instanceof IData) {
            e = doc.createElement("record");
            IDataCursor cursor = ((IData) value).getCursor();
            for (boolean more = cursor.first(); more; more = cursor.next()) {
                e.appendChild(write(doc, cursor.getKey(), cursor.getValue()));
            }
        } else if (value instanceof IDataCodable) {
            e = write(doc, null, ((IDataCodable) value).getIData());
            e.setAttribute("javaclass", value.getClass().getName());
        } else if (value instanceof Codable) {
            e = doc.createElement("record");
            e.setAttribute("javaclass", value.getClass().getName());
            for (String key : ((Codable) value).getValueKeys()) {
                e.appendChild(write(doc, key, ((Codable) value).getValue(key)));
            }
        } else {
            throw new IOException("Cannot encode " + name + ": " + value);
        }
        if (name != null) {
            e.setAttribute("name", name);
        }
        return e;
    }

    private Object read(Element e) throws Exception {
        switch (e.getTagName()) {
            case "value":
                return e.getTextContent();
            case "array":
                Vector<Object> vector = new Vector<>();
                for (Element child : children(e)) {
                    vector.add(read(child));
                }
                return vector;
            case "record":
                IData data = IDataFactory.create();
                IDataCursor cursor = data.getCursor();
                for (Element child : children(e)) {
                    cursor.insertAfter(child.getAttribute("name"), read(child));
                }
                if (!e.hasAttribute("javaclass")) {
                    return data;
                }
                Object object = Class.forName(e.getAttribute("javaclass")).getConstructor().newInstance();
                if (object instanceof IDataCodable) {
                    ((IDataCodable) object).setIData(data);
                } else {
                    for (boolean more = cursor.first(); more; more = cursor.next()) {
                        ((Codable) object).setValue(cursor.getKey(), cursor.getValue());
                    }
                }
                return object;
            default:
                throw new IOException("Unknown element <" + e.getTagName() + ">");
        }
    }

    private static List<Element> children(Element e) {
        List<Element> elements = new Vector<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                elements.add((Element) n);
            }
        }
        return elements;
    }
}
