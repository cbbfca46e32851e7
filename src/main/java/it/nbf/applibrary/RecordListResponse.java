/*
 * Base for parsers of paged XML record lists. parseElement reads the paging counters from the root
 * and clears the list. It then walks the children of the first list element, adding a section
 * header whenever the section code changes, followed by the parsed record. Subclasses supply the
 * tags, the item factories and the list object itself. serializeRecords and parseRecords turn the
 * list into a separator-joined string and back.
 */
package it.nbf.applibrary;

import android.util.Log;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class RecordListResponse extends XmlParserBase {
    /**
     * Created and replaced by subclasses through their constructor and clearRecords. It must be
     * non-null before parseRecords or serializeRecords is called.
     */
    protected List<CatalogItem> records;

    private Integer totalRecords = 0;
    private Integer totalBlocks = 0;
    private Integer currentBlock = 0;
    private Integer recordsPerBlock = 0;
    /**
     * Always one more than currentBlock after a parse.
     */
    private Integer nextBlock = 1;

    /**
     * Reset at each parse, so the first kept record always opens a new section.
     */
    private String lastSectionCode = "";

    protected RecordListResponse() {
    }

    public RecordListResponse(Document doc, AppActivity act) {
        super(doc, act);
    }

    public CatalogItem getRecord(int position)
    {
        try {
            // A position outside the list is logged and returns null instead of throwing.
            return records.get(position);
        }
        catch (Exception ex){
            Log.e("ContentValues", ex.toString());
            return null;
        }
    }

    protected abstract CatalogItem createSection(String id);

    protected abstract CatalogItem createSectionWithTitle(String id, String description);

    public abstract void clearRecords();

    @Override
    protected void parseElement(XmlHelper helper, Element xmlElemRoot) {
        super.parseElement(helper, xmlElemRoot);

        lastSectionCode = "";

        this.clearRecords();

        // These four values must be integer text. Otherwise parseInt throws, and the record list
        // stays empty after clearRecords.
        this.totalRecords = Integer.parseInt(helper.getValue(xmlElemRoot, "AD_numrecordtot"));
        this.totalBlocks = Integer.parseInt(helper.getValue(xmlElemRoot, "AD_numblocchitot"));
        this.currentBlock = Integer.parseInt(helper.getValue(xmlElemRoot, "AD_numblocco"));
        this.recordsPerBlock = Integer.parseInt(helper.getValue(xmlElemRoot, "AD_numrecordblocco"));
        this.nextBlock = this.currentBlock + 1;

        // getElementsByTagName searches at any depth, but only the first match is read.
        NodeList lists = xmlElemRoot.getElementsByTagName(this.getListTag());

        if (lists != null && lists.getLength() > 0 && lists.item(0).hasChildNodes()) {

            Node node = lists.item(0).getFirstChild();

            while (node != null) {

                // Text and whitespace nodes between records are skipped.
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    node = node.getNextSibling();
                    continue;
                }

                Element recordElement = (Element) node;

                String recordKey = helper.getValue(recordElement, this.getRecordKeyTag());

                // Records with an empty key are dropped before the section check, so they never
                // open a section.
                if (recordKey.equals(""))
                {
                    node = node.getNextSibling();
                    continue;
                }

                // Headers are added for each run of the same section code, not once per code.
                // Codes A, A, B, A give header A, a1, a2, header B, b1, header A, a3.
                if (!lastSectionCode.equals(helper.getValue(recordElement, this.getCodeTag()))) {
                    // Adding section details
                    records.add(createSectionWithTitle(
                            helper.getValue(recordElement, this.getCodeTag()),
                            helper.getValue(recordElement, this.getTitleTag())));
                    lastSectionCode = helper.getValue(recordElement, this.getCodeTag());
                }

                // Adding item details
                records.add(parseItem(helper, recordElement));

                node = node.getNextSibling();
            }
        }
    }

    protected abstract CatalogItem parseItem(XmlHelper helper, Element xmlElemRoot);

    protected abstract String getRecordKeyTag();

    public void parseRecords(String records) {
        // Appends to the current list without clearing it. String.split drops trailing empty
        // pieces, so "x#@@#y#@@#" gives two items.
        for (String item : records.split("#@@#")) {
            this.records.add(createSection(item));
        }
    }

    public abstract String getListTag();

    protected String getTitleTag() {
        return "AD_seztitolo";
    }

    protected String getCodeTag() {
        return "AD_sezcodice";
    }

    public List<CatalogItem> getRecords() {
        return records;
    }

    public String serializeRecords() {
        // Each item is followed by the separator, so the result ends with one, and an empty list
        // gives "".
        String ret = "";

        for (CatalogItem item : records)
                ret += item.toString() + "#@@#";

        return ret;
    }
}
