/*
 * Reads one block of a paged shop list into a list the caller owns. parseElement appends the shops
 * and records which block to ask for next.
 */
package it.nbf.applibrary;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One block of a PDVLIST reply. The shops are appended to the caller's list, followed by an "N"
 * row while further blocks remain.
 */
public class PdvData extends XmlParserBase {

    private List<PdvItem> items;
    private Integer blockNumber = 1;
    private Integer blockSize = 0;

    public PdvData(Document doc, AppActivity act, List<PdvItem> items) {
        // Assigned before parse, because parseElement adds to this list.
        this.items = items;
        parse(doc, act);
    }

    @Override
    protected void parseElement(XmlHelper helper, Element applicationData) {
        // Non-numeric block fields make Integer.parseInt throw NumberFormatException.
        int block = Integer.parseInt(helper.getValue(applicationData, "AD_numblocco"));
        int blocks = Integer.parseInt(helper.getValue(applicationData, "AD_numblocchitot"));
        blockSize = Integer.parseInt(helper.getValue(applicationData, "AD_numrecordblocco"));
        // For block 2 of 5, blockNumber becomes 3, and the "N" row is appended because 2 < 5. On
        // block 5 of 5 no "N" row is added.
        blockNumber = block + 1;
        NodeList lists = applicationData.getElementsByTagName("AD_ArrayOf_pdvlist");
        if (lists.getLength() > 0) {
            for (Node node = lists.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    items.add(new PdvItem(helper, (Element) node));
                }
            }
        }
        if (block < blocks) {
            items.add(new PdvItem());
        }
    }

    public String getNoticeMessage() {
        return getMessage();
    }

    /**
     * Returns the caller's own list, not a copy.
     */
    public List<PdvItem> getItems() {
        return items;
    }

    public Integer getBlockNumber() {
        return blockNumber;
    }

    /**
     * Lets the caller set the block requested next, overriding the value parseElement stored.
     */
    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    public Integer getBlockSize() {
        return blockSize;
    }
}
