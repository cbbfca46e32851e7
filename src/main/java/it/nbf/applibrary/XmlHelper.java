package it.nbf.applibrary;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlHelper {

    /**
     * Text of the first descendant with the given tag, or "" when there is none.
     */
    public String getValue(Element elem, String tag) {
        NodeList nodes = elem.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return "";
        }
        return nodes.item(0).getTextContent();
    }
}
