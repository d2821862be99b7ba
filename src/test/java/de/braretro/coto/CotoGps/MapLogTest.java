/*
 * Tests the map and log panels inside a plain frame, answering their choosers and dialogs through
 * Gui. The map test builds a random-pixel PNG, loads it, sets the reference points, saves it and
 * parses the result: record 0 holds the header, and each later record holds a tag, a length and a
 * slice of a JPEG. Further tests check the overwrite prompt, the rejection of a non-image, the log
 * text and the error when a log of the wrong type is loaded.
 */
package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.PalmDB.PalmIO;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

public class MapLogTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own frame, disposed of
     * afterwards.
     */
    JFrame frame = new JFrame();
    File dir = new File("target/maplog");

    @After
    public void close() throws Exception {
        Gui.edt(() -> frame.dispose());
    }

    void show(CotoPanel p) throws Exception {
        dir.mkdirs();
        Gui.edt(() -> {
            frame.getContentPane().add(p);
            frame.setSize(640, 480);
            frame.setVisible(true);
        });
    }

    ActionEvent cmd(String c) {
        return new ActionEvent(this, 0, c);
    }

    @Test
    public void mapSavesHeaderThenJpegChunks() throws Exception {
        BufferedImage img = new BufferedImage(150, 100, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same noisy image on every run; noise compresses poorly, so the
        // JPEG fills more than one data record.
        Random r = new Random(1);
        for (int x = 0; x < 150; x++)
            for (int y = 0; y < 100; y++)
                img.setRGB(x, y, r.nextInt());
        File png = new File(dir, "map.png");
        dir.mkdirs();
        ImageIO.write(img, "png", png);
        File pdb = new File(dir, "street.pdb");
        // Deleted first so the save below meets no overwrite prompt.
        pdb.delete();

        final GpsMapUI ui = new GpsMapUI(frame);
        show(ui);
        Gui.run(() -> ui.actionPerformed(cmd(GpsMapUI.loadCmd)), Gui.choose(png));
        // Width 150 minus one, set when the image loaded.
        assertEquals("149", ui.tf_lrx.getText());
        Gui.edt(() -> {
            ui.tf_ulx.setText("10");
            ui.tf_ullat.setRad(0.8);
            ui.tf_ullon.setRad(-0.15);
            ui.tf_lrlat.setRad(0.7);
            ui.tf_lrlon.setRad(-0.16);
        });
        // Chosen without an extension; doSave adds ".pdb", so the file written is the pdb checked
        // below.
        Gui.run(() -> ui.actionPerformed(cmd(GpsMapUI.saveCmd)),
                Gui.choose(new File(dir, "street")));

        TestDB db = new TestDB(pdb);
        assertEquals("MAPP", db.getType());
        assertEquals("coGP", db.getCreator());
        assertEquals("street", db.getName());
        assertTrue(db.records.length > 2);

        byte[] h = db.records[0].getData();
        PalmIO io = new PalmIO(new ByteArrayInputStream(h), h.length);
        // The header follows setLatLon's argument order: width and height, upper left as 10,0 with
        // 0.8/-0.15, then lower right as 149,99 with 0.7/-0.16.
        assertEquals(0x44424C4B, io.readInt());
        assertEquals(4096, io.readInt());
        assertEquals(1, io.readShort());
        assertEquals(150, io.readShort());
        assertEquals(100, io.readShort());
        assertEquals(10, io.readShort());
        assertEquals(0, io.readShort());
        // The doubles are compared with a 1e-4 tolerance rather than exactly.
        assertEquals(0.8, io.readDouble(), 1e-4);
        assertEquals(-0.15, io.readDouble(), 1e-4);
        assertEquals(149, io.readShort());
        assertEquals(99, io.readShort());
        assertEquals(0.7, io.readDouble(), 1e-4);
        assertEquals(-0.16, io.readDouble(), 1e-4);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        for (int i = 1; i < db.records.length; i++) {
            byte[] d = db.records[i].getData();
            io = new PalmIO(new ByteArrayInputStream(d), d.length);
            assertEquals(0x44424C4B, io.readInt());
            int size = io.readInt();
            // The length field counts the data after its 8-byte prefix (two ints); the slices
            // joined in record order rebuild the JPEG.
            assertEquals(d.length - 8, size);
            jpeg.write(d, 8, size);
        }
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
        // Decoding the joined bytes back to 150×100 shows that no chunk is missing or out of
        // order.
        assertEquals(150, back.getWidth());
        assertEquals(100, back.getHeight());

        // saving onto it again asks first, and No leaves the file alone
        long written = pdb.lastModified();
        // Moves the timestamp back 10 seconds, so a rewrite would show even with coarse
        // file-system timestamps.
        pdb.setLastModified(written - 10000);
        // Choosing the existing file brings up the overwrite question; No must return before
        // anything is written.
        Gui.run(() -> ui.actionPerformed(cmd(GpsMapUI.saveCmd)), Gui.choose(pdb), Gui.click("No"));
        assertEquals(written - 10000, pdb.lastModified());

        // a database that gives no records is written with none
        db.records = null;
        db.write();
        assertEquals(0, new TestDB(pdb).records.length);
    }

    @Test
    public void mapRefusesAFileThatIsNoImage() throws Exception {
        final GpsMapUI ui = new GpsMapUI(frame);
        show(ui);
        String[] msg = new String[1];
        // pom.xml is a text file in the working directory, so ImageIO finds no reader for it.
        Gui.run(() -> ui.actionPerformed(cmd(GpsMapUI.loadCmd)),
                Gui.choose(new File("pom.xml")), Gui.message(msg));
        assertEquals("Not an image: pom.xml", msg[0]);
        assertTrue(!ui.mi_save.isEnabled());
    }

    @Test
    public void logShowsSentencesAndRefusesOtherTypes() throws Exception {
        File log = new File(dir, "log.pdb");
        dir.mkdirs();
        // Each sentence is stored as a NUL-terminated record.
        new TestDB(log, "LOGG", "coGP", "$GPGGA,1*47\0".getBytes(), "$GPRMC,2*6A\0".getBytes());
        final GpsLogUI ui = new GpsLogUI(frame);
        show(ui);
        Gui.run(() -> ui.actionPerformed(cmd(GpsLogUI.loadCmd)), Gui.choose(log));
        // The panel shows each sentence followed by endl, without the extra trailing endl that the
        // command-line print adds.
        assertEquals("$GPGGA,1*47" + PalmDatabase.endl + "$GPRMC,2*6A" + PalmDatabase.endl, ui.text.getText());

        File track = new File(dir, "track.pdb");
        // A track database with no records; loading it must fail with the log type message and
        // keep the earlier text.
        new TestDB(track, "TRCK", "coGP");
        String[] msg = new String[1];
        Gui.run(() -> ui.actionPerformed(cmd(GpsLogUI.loadCmd)), Gui.choose(track), Gui.message(msg));
        assertEquals("Not a cotoGPS LogDB!", msg[0]);
        assertTrue(ui.text.getText().startsWith("$GPGGA"));
    }
}
