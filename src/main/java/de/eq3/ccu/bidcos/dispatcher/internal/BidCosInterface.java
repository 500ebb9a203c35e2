/*
 * Describes one entry of the CCU's interface list file. getInterfacesFromXml parses the file,
 * reads the name and url text of each ipc element, and builds one instance per complete pair.
 * getHttpUrl rewrites the stored url into an http address. Instances hold only the two strings,
 * which are final.
 */
package de.eq3.ccu.bidcos.dispatcher.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A BidCos interface of the CCU as the InterfacesList.xml names it:
 * {@code <interfaces><ipc><name>BidCos-RF</name><url>xmlrpc_bin://127.0.0.1:32001</url></ipc>...</interfaces>}.
 */
public class BidCosInterface {

    private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(BidCosInterface.class);

    private final String name;
    private final String url;

    public BidCosInterface(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    /** @return the interface URL with the http scheme (xmlrpc:// and xmlrpc_bin:// become http://) */
    public String getHttpUrl() {
        return url.replaceFirst("^(xmlrpc_bin|xmlrpc|bin)://", "http://");
    }

    /**
     * Reads the interfaces of the list file; an unreadable file gives an empty list.
     */
    public static List<BidCosInterface> getInterfacesFromXml(String path) {
        List<BidCosInterface> interfaces = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Setting the feature can itself throw. That failure, like a missing or malformed
            // file, ends in the catch, and the method then returns the list as filled so far,
            // which is empty when the failure comes before the loop.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document document = factory.newDocumentBuilder().parse(new File(path));
            // Finds ipc elements at any depth in document order, so the result keeps the file's
            // order.
            NodeList ipcs = document.getElementsByTagName("ipc");
            for (int i = 0; i < ipcs.getLength(); i++) {
                Element ipc = (Element) ipcs.item(i);
                String name = text(ipc, "name");
                String url = text(ipc, "url");
                // An ipc entry lacking a name or url element is skipped instead of failing the
                // whole read.
                if (name != null && url != null) {
                    interfaces.add(new BidCosInterface(name, url));
                }
            }
        } catch (Exception e) {
            log.error("Interface list " + path + " could not be read", e);
        }
        return interfaces;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Searches all descendants, takes the first match and trims its text. The result is null
        // only when the tag is absent.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
