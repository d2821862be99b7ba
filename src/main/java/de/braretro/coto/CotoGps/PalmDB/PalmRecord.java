/*
 * Holds one record of a Palm database: where its data starts and ends in the file, its attribute
 * byte, its unique ID bytes and its data. PalmDatabase.read fills the offsets and data, and the
 * category methods let PalmAppInfoBlock.reorderCategories renumber records before writing.
 */
package de.braretro.coto.CotoGps.PalmDB;

/**
 * Basic PalmRecord Class, Palmos Categories are hold in here
 */
public class PalmRecord {

    static final int dmRecAttrCategoryMask = 0x0f;

    protected long localChunkID;
    protected long end;
    protected int attr;
    /**
     * Category id kept apart from attr; reorderCategories compares it with the old ids and then
     * writes the new index with setCategoryId.
     */
    protected int tcat;
    protected int[] uniqueID;
    protected byte[] data;

    public PalmRecord() {
        this(0L, 0, null);
    }

    public PalmRecord(long localChunkID, int attr, int[] uniqueID) {
        this.localChunkID = localChunkID;
        this.attr = attr;
        this.uniqueID = uniqueID;
        this.end = 0L;
        this.data = null;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getTCategoryId() {
        return tcat;
    }

    /**
     * Only the low four bits of attr hold the category, so attr 0x45 gives 5.
     */
    public int getCategoryId() {
        return (attr & dmRecAttrCategoryMask);
    }

    public void setTCategoryId(int categoryId) {
        tcat = categoryId;
    }

    /**
     * Replaces the whole attribute value, so any other bits in attr are cleared.
     */
    public void setCategoryId(int categoryId) {
        attr = categoryId;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("record attr: ");
        sb.append(attr);
        sb.append(PalmDatabase.endl);

        // Records built with the no-argument constructor have no unique ID, so these lines are
        // skipped.
        if (uniqueID != null) {
            sb.append("record uniqueID[0]: " + uniqueID[0] + PalmDatabase.endl);
            sb.append("record uniqueID[1]: " + uniqueID[1] + PalmDatabase.endl);
            sb.append("record uniqueID[2]: " + uniqueID[2] + PalmDatabase.endl);
        }
        return sb.toString();
    }
}
