package de.braretro.coto.CotoGps;

import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.PalmDB.PalmRecord;

import java.io.File;

/**
 * Test helper: a Palm database of any type whose records are given as bytes, or read back as they
 * are.
 */
public class TestDB extends PalmDatabase {

    public PalmRecord[] records;

    /** Reads the file through PalmDatabase.read(). */
    public TestDB(File file) throws CotoGpsException {
        super(file.getPath());
        read();
    }

    /** Writes the records as a database of the given type and creator. */
    public TestDB(File file, String type, String creator, byte[]... data) throws CotoGpsException {
        super(file.getPath());
        // The name is fixed here. TrackTest renames the file and calls write() again.
        setName("test");
        setType(type);
        setCreator(creator);
        records = new PalmRecord[data.length];
        for (int i = 0; i < data.length; i++) {
            records[i] = new PalmRecord();
            records[i].setData(data[i]);
        }
        write();
    }

    /**
     * Hook for read(): keeps the records as parsed.
     */
    protected void readRecords(PalmRecord[] r) {
        records = r;
    }

    /**
     * Hook for write(): the current array is written, so changes to records show in the next
     * write().
     */
    protected PalmRecord[] writeRecords() {
        return records;
    }
}
