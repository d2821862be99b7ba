package de.braretro.coto.CotoGps.PalmDB;

import de.braretro.coto.CotoGps.CotoGpsException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Baseclass for Palm Databases
 */
public abstract class PalmDatabase {

    /**
     * Line separator used by all toString methods in this package.
     */
    public final static String endl
        = System.getProperty("line.separator");

    /** length of database name */
    final static int dmDBNameLength      = 32;
    /** indicates that database was copied at last backup */
    final static int dmHdrAttrBackup     = 0x0008;
    /** indicates multiple PC records in 1 Palm record */
    final static int dmHdrAttrStream     = 0x0080;
    /** length of PalmAppInfoBlock */
    final static int AIBSIZE = 275;

    /** filename */
    protected String filename;
    /** db name */
    protected String name;
    /** db type */
    protected String type;
    /** db creator */
    protected String creator;
    /** db attributes */
    protected int attr;
    /** db version */
    protected int version;
    /** number of records */
    protected int numRecords;
    /** modification number */
    protected long modificationNumber;
    /** app info id */
    protected long appInfoID;
    /** sort info id */
    protected long sortInfoID;
    /** unique id seed */
    protected long  uniqueIDSeed;
    /** next record list id */
    protected long nextRecordListID;
    /** creation date of db */
    protected long creationDate;
    /** modification date of db */
    protected long modificationDate;
    /** last backup of db */
    protected long lastBackupDate;
    /** app info block, categories and such */
    protected PalmAppInfoBlock aib;

    /**
     * Base class constructor. creates an ``empty'' database.
     */
    public PalmDatabase(String filename) {
        this.filename = filename;
        // A file that does not exist yet has lastModified 0, which gives the Palm value of
        // 1970-01-01.
        creationDate = makeDate(new Date(new File(filename).lastModified()));
        modificationDate = creationDate;
        lastBackupDate = 0;
        attr = 0;
        name = "cotoGPS_UNKWN";
    }

    public String  getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public PalmAppInfoBlock getPalmAppInfoBlock() {
        return aib;
    }

    public void setPalmAppInfoBlock(PalmAppInfoBlock aib) {
        this.aib = aib;
    }

    /**
     * Return name of database.
     * @return the name of the Palm DB
     */
    public String getName() {
        return name;
    }


    /**
     * Change the name of the Palm db
     * @param name the new name of the Palm DB
     */
    public void setName(String name) {
        // Names longer than 32 characters are cut. A name of exactly 32 bytes leaves no
        // terminating zero on disk.
        if (name.length() > dmDBNameLength)
            this.name = name.substring(0, dmDBNameLength);
        else
            this.name = name;
    }


    /**
     * Get the type of the Palm db
     * @return the type of the Palm DB
     */
    public String getType() {
        return type;
    }


    /**
     * Change the type of the Palm db
     * @param type the new type of the Palm DB
     */
    public void setType(String type) {
        // Type and creator must be four characters, since they are written into fixed 4-byte
        // fields; other lengths are ignored with a message.
        if (type.length() == 4)
            this.type = type;
        else
            System.err.println("setType in " +
                "PalmDatabase wrong size! Must be 4!");
    }

    /**
     * Return creator of database.
     * @return the Palm DB creator ID
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Change the creator of the Palm db
     * @param creator the new creator of the Palm DB
     */
    public void setCreator(String creator) {
        if (creator.length() == 4)
            this.creator = creator;
        else
            System.err.println("setCreator in " +
                "PalmDatabase wrong size! Must be 4!");
    }

    /**
     * Get palm handheld to back this database up the next time it synchs.
     */
    public void setBackupBit() {
        attr |= dmHdrAttrBackup;
    }

    public void setStreamBit() {
        attr |= dmHdrAttrStream;
    }

    public Date getCreationDate() {
        return makeDate(creationDate);
    }

    public Date getModificationDate() {
        return makeDate(modificationDate);
    }

    public Date getBackupDate() {
        return makeDate(lastBackupDate);
    }

    public int getRecordCnt() {
        return numRecords;
    }

    /**
     * Read file from harddisk.
     */
    public void read() throws CotoGpsException {

        long   localChunkID;
        int    recordAttr;
        int[]  uniqueID;

        // Fields are reset first so a failed read leaves no values from a previous file.
        aib = null;
        creator = "";
        type = "";
        name = "";

        PalmIO p = null;
        try {
            File file = new File(filename);
            if (!file.canRead()) {
                throw new CotoGpsException("Can't read file \"" +
                    filename + "\"");
            }

            p = new PalmIO(file, PalmIO.READ);

            // The 78-byte header is read in file order; every field is big-endian.
            name = p.readString(dmDBNameLength);
            attr = p.readUnsignedShort();
            version = p.readUnsignedShort();
            creationDate = p.readUnsignedInt();
            modificationDate = p.readUnsignedInt();
            lastBackupDate = p.readUnsignedInt();
            modificationNumber = p.readUnsignedInt();
            appInfoID = p.readUnsignedInt();
            sortInfoID = p.readUnsignedInt();
            type = p.readString(4);
            creator = p.readString(4);
            uniqueIDSeed = p.readUnsignedInt();
            nextRecordListID = p.readUnsignedInt();
            numRecords = p.readUnsignedShort();

            if (nextRecordListID != 0) {
                throw new CotoGpsException("Multiple record lists not supported.");
            }
            PalmRecord[] records = new PalmRecord[numRecords];
            int i;

            // Each 8-byte record entry has a 4-byte offset, one attribute byte and a 3-byte unique
            // id. A record ends where the next one begins, and the last one ends at end of file.
            for (i = 0; i < numRecords; ++i) {
                uniqueID = new int[3];
                localChunkID = p.readUnsignedInt();
                recordAttr = p.readUnsignedByte();
                uniqueID[0] = p.readUnsignedByte();
                uniqueID[1] = p.readUnsignedByte();
                uniqueID[2] = p.readUnsignedByte();

                records[i] = new PalmRecord(localChunkID, recordAttr, uniqueID);

                if (i > 0)
                    records[i-1].setEnd(localChunkID);
            }

            if (i > 0)
                records[i-1].setEnd(file.length());

            // The app info block runs up to the sort info block, else to the first record, else to
            // end of file.
            if (appInfoID != 0) {
                long beginAppInfo = appInfoID;
                long endAppInfo = file.length();
                if (sortInfoID != 0) {
                    endAppInfo = sortInfoID;
                } else if (numRecords > 0) {
                    endAppInfo = records[0].localChunkID;
                }
                if (endAppInfo < beginAppInfo || endAppInfo > file.length()) {
                    throw new CotoGpsException("Invalid app info block offset.");
                }
                int appInfoSize = (int)(endAppInfo - beginAppInfo);
                // reset goes back to the mark set at stream start, so skip takes an absolute file
                // offset. This only works because the mark limit covers the whole file.
                p.reset();
                p.skip(beginAppInfo);
                byte[] appInfoBlockBuf = p.readBytes(appInfoSize);
                readAppInfoBlock(appInfoBlockBuf);
            }

            for (i = 0; i < numRecords; i++) {
                long beginRecord = records[i].localChunkID;
                // Out-of-range or decreasing offsets are rejected before the cast to int and the
                // buffer allocation.
                if (records[i].end < beginRecord || records[i].end > file.length()) {
                    throw new CotoGpsException("Invalid record offset.");
                }
                int size = (int)(records[i].end - records[i].localChunkID);
                p.reset();
                p.skip(beginRecord);
                byte[] buf = p.readBytes(size);
                records[i].setData(buf);
            }
            p.close();

            readRecords(records);

        } catch(IOException e) {
            e.printStackTrace();
            throw new CotoGpsException("exception: " + e);
        } finally {
            // a file that fails to read is let go too
            try {
                if (p != null)
                    p.close();
            } catch(IOException e) {
            }
        }
    }


    /**
     * Write database to hard disk.
     */
    public void write() throws CotoGpsException {

        try{
            File file = new File(filename);

            // writeRecords returning null gives zero records.
            PalmRecord[] records = writeRecords();

            if (records == null)
                numRecords = 0;
            else
                numRecords = records.length;

            version = 0;
            appInfoID = 0;

            // 78 header bytes plus 8 bytes per record entry; with 3 records the app info block
            // starts at 102.
            if (aib != null) {
                // HEADER + numRecords * 8
                appInfoID = 78 + numRecords * 8;
            }

            PalmIO p = new PalmIO(file, PalmIO.WRITE);
            p.writeString(name, dmDBNameLength);  // start 0x00
            p.writeUnsignedShort(attr);           // 0x20
            p.writeUnsignedShort(version);        // 0x22
            p.writeUnsignedInt(creationDate);     // 0x24
            p.writeUnsignedInt(modificationDate); // 0x28
            p.writeUnsignedInt(lastBackupDate);   // 0x2c
            p.writeUnsignedInt(0);                // 0x30
            p.writeUnsignedInt(appInfoID);        // 0x34
            p.writeUnsignedInt(0);                // 0x38
            p.writeString(type, 4);               // 0x3c
            p.writeString(creator, 4);            // 0x40
            p.writeUnsignedInt(0);                // 0x44
            p.writeUnsignedInt(0);                // 0x48
            p.writeUnsignedShort(numRecords);     // 0x4c

            // Data offset of the first record: header, record list and, if present, the
            // AIBSIZE-byte app info block. Categories are reordered here, before the record list
            // writes each record's category byte, in a copy, so the caller's block keeps the ids
            // that its records use.
            long offset = p.size() + numRecords * 8;
            if (aib != null) {
                offset += AIBSIZE;
                aib = new PalmAppInfoBlock(aib);
                if (records != null)
                    aib.reorderCategories(records);
            }

            int[] uniqueID;
            int i;

            for (i = 0; i < numRecords; ++i) {
                int categoryId  = records[i].getCategoryId();
                uniqueID    = new int[3];
                // Unique ids are written as zero, as are modification number, sort info, unique id
                // seed and next record list.
                uniqueID[0] = 0;
                uniqueID[1] = 0;
                uniqueID[2] = 0;

                p.writeUnsignedInt(offset);
                p.writeUnsignedByte(categoryId);
                p.writeUnsignedByte(uniqueID[0]);
                p.writeUnsignedByte(uniqueID[1]);
                p.writeUnsignedByte(uniqueID[2]);
                offset += records[i].getData().length;
            }
            if (aib != null) {
                // The app info block must be exactly AIBSIZE bytes, or every record offset already
                // written is wrong.
                p.writeUnsignedShort(31);
                for (i = 0; i < aib.MAX_CATEGORIES; ++i)
                    p.writeString(aib.categoryLabels[i],
                        aib.MAX_CATEGORY_LEN);
                for (i = 0; i < aib.MAX_CATEGORIES; ++i)
                    p.writeUnsignedByte(aib.categoryUniqIDs[i]);
                p.writeUnsignedByte(15);
            }

            for (i = 0; i < numRecords; i++) {
                p.writeBytes(records[i].getData());
            }
            p.close();
        } catch(IOException e) {
            e.printStackTrace();
            throw new CotoGpsException("exception: " + e);
        }
    }


    /**
     * Parse the app info block (category labels and ids).
     */
    private void readAppInfoBlock(byte[] b) throws CotoGpsException {

        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            PalmIO in = new PalmIO(bais, b.length);

            String[] categoryLabels;
            int[] categoryUniqIDs;
            long renamedCategories;
            int lastUniqID;
            int i;

            categoryLabels = new String[PalmAppInfoBlock.MAX_CATEGORIES];
            categoryUniqIDs = new int[PalmAppInfoBlock.MAX_CATEGORIES];
            renamedCategories = in.readUnsignedShort();

            for (i = 0; i < PalmAppInfoBlock.MAX_CATEGORIES; ++i)
                categoryLabels[i] = in.readString(PalmAppInfoBlock.MAX_CATEGORY_LEN);
            for (i = 0; i < PalmAppInfoBlock.MAX_CATEGORIES; ++i)
                categoryUniqIDs[i] = in.readUnsignedByte();
            lastUniqID = in.readUnsignedByte();

            aib = new PalmAppInfoBlock(categoryLabels, categoryUniqIDs,
                lastUniqID, renamedCategories);

        } catch (IOException e) {
            throw new CotoGpsException(e.getMessage());
        }
    }

    protected abstract void readRecords(PalmRecord[] b)
        throws CotoGpsException;

    /**
     * to be overridden by child class. returns the records
     * for writing to disk
     */
    protected PalmRecord[] writeRecords() throws CotoGpsException {
        return null;
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append(endl);
        sb.append("name            : \"" + name + "\"");
        sb.append(endl);
        sb.append("attr            : " + attr);
        sb.append(endl);
        sb.append("version         : " + version);
        sb.append(endl);
        sb.append("creationDate    : " + makeDate(creationDate));
        sb.append(endl);
        sb.append("modificationDate: " + makeDate(modificationDate));
        sb.append(endl);
        sb.append("lastBackupDate  : " + makeDate(lastBackupDate));
        sb.append(endl);
        sb.append("appInfoID       : " + appInfoID);
        sb.append(endl);
        sb.append("sortInfoID      : " + sortInfoID);
        sb.append(endl);
        sb.append("nextRecordListID: " + nextRecordListID);
        sb.append(endl);
        sb.append("creator         : " + creator);
        sb.append(endl);
        sb.append("type            : " + type);
        sb.append(endl);
        sb.append("numRecords      : " + numRecords);
        sb.append(endl);
        sb.append(endl);
        return sb.toString();
    }

    /**
     * Converts Palm date to Java Date
     *
     * @param palmSeconds seconds since 1904
     * @return java.util.Date of palmSeconds
     */
    public static Date makeDate(long palmSeconds) {
        // 2082844800 is the number of seconds between 1904-01-01 and 1970-01-01.
        long unixSeconds = palmSeconds - 2082844800;
        return new Date(unixSeconds*1000);
    }

    /**
     * Converts Java Date to Palm date. Palm OS counts seconds
     * from 1904, so the offset between 1904 and 1970 is added.
     * @param date java.util.Date
     * @return Date in palm format (palm seconds since 1904)
     */
    public static long makeDate(Date date) {
        // Milliseconds are dropped by integer division.
        return date.getTime() / 1000 + 2082844800;
    }

}
