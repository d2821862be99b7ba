/*
 * Drives the marker panel through its action commands and widgets, run through Gui.edt, and checks
 * the list model, the selected marker and the category block after each step. The tests share the
 * fixture's frame and panel. threeMarkers seeds the panel by importing a generated database, and
 * shown reads back the displayed order that the filter, sort and move tests compare against. Field
 * edits are checked only after a later command or a change of selection has moved away from the
 * edited marker, so the order of steps in each test matters.
 */
package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Editing and organising markers in the marker panel.
 */
public class MarkerEditTest extends MarkerFixture {

    /**
     * Sends command c to the panel's actionPerformed as an ActionEvent, run through Gui.edt.
     */
    void cmd(String c) throws Exception {
        Gui.edt(() -> ui.actionPerformed(new ActionEvent(this, 0, c)));
    }

    /**
     * Presses the button labelled text inside c; tf_lat and tf_lon hold such buttons ("S", "W",
     * "0", ">").
     */
    void click(java.awt.Container c, String text) throws Exception {
        Gui.edt(() -> Gui.find(c, AbstractButton.class, text).doClick());
    }

    /** Castle (Sightseeing), Abbey (Unfiled) and Market (Geocaching), in that order. */
    void threeMarkers() throws Exception {
        // Positions are in radians and longitude is stored east-negative, so -9.053 * DEG is 9.053
        // degrees east; category ids 3, 0 and 1 give the categories named in the doc comment.
        importFile(GpsMarkerUI.impCmdCOTO, markerDB(new File(dir, "three.pdb"), new PalmAppInfoBlock(),
                new MarkerPoint("Castle", "hill", 3, 48.519 * DEG, -9.053 * DEG),
                new MarkerPoint("Abbey", "", 0, 48.538123 * DEG, -9.035 * DEG),
                new MarkerPoint("Market", "square", 1, 48.5216 * DEG, -9.0576 * DEG)));
        // The import fills the list later, so the test waits until exactly three markers are
        // there.
        waitMarkers(3);
    }

    /**
     * Uses getSize and getElementAt, which cover only the entries the filters let through, unlike
     * getData, which holds every marker.
     */
    String shown() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ui.lmodel.getSize(); i++)
            b.append(((MarkerPoint) ui.lmodel.getElementAt(i)).name).append(' ');
        // trim drops the trailing space; an empty view gives "".
        return b.toString().trim();
    }

    @Test
    public void addEditAndRemove() throws Exception {
        // The first add opens a blank marker in the editor, which the following field settings
        // fill in.
        cmd(GpsMarkerUI.addCmd);
        Gui.edt(() -> {
            ui.tf_name.setText("Well");
            ui.tf_desc.setText("deep");
            // Index 2 of the category combo is "Travel", as asserted below.
            ui.tf_cat.setSelectedIndex(2);
        });
        // Together these button presses give latitude -0.0 and longitude 100 degrees on the edited
        // marker.
        click(ui.tf_lat, "S");
        click(ui.tf_lon, "0");
        click(ui.tf_lon, ">");

        // the next command saves the edits, and the new marker is the one edited then
        cmd(GpsMarkerUI.addCmd);
        // The edited marker is the first in the data; the second add left a fresh "*new*" marker
        // in the editor.
        MarkerPoint well = marker(0);
        assertEquals("Well", well.name);
        assertEquals("deep", well.descr);
        assertEquals("Travel", ui.tf_cat.getItemAt(2).toString());
        assertEquals(2, well.category_id);
        assertEquals(-0.0, well.lat, 0);
        assertEquals(100 * DEG, well.lon, 1e-9);
        assertEquals("*new*", ui.tf_name.getText());
        // Identity, not equals: the next add makes a marker equal to this one, so only == tells
        // which object is current.
        assertTrue(ui.current == marker(1));
        // a second, equal new marker is the one selected
        cmd(GpsMarkerUI.addCmd);
        assertTrue(ui.current == marker(2));
        // the category filter starts on Show All
        Gui.edt(() -> ui.tf_filter.setText("ho"));
        Gui.edt(() -> ui.tf_filter.setText(""));
        assertEquals(3, ui.lmodel.getSize());

        // Selecting the first entry loads "Well" back into the fields, and removeCmd then deletes
        // that selected marker.
        Gui.edt(() -> ui.list.setSelectedIndex(0));
        assertEquals("Well", ui.tf_name.getText());
        cmd(GpsMarkerUI.removeCmd);
        assertEquals(2, ui.lmodel.getData().size());
        assertEquals("*new*", marker(0).name);
    }

    @Test
    public void aCoordinateEditStaysWithItsMarker() throws Exception {
        threeMarkers();
        double abbey = marker(1).lat;
        // Flips Castle's latitude and then moves the selection away twice; the edit must land on
        // Castle, not on Abbey, which is selected next.
        Gui.edt(() -> ui.list.setSelectedIndex(0));
        click(ui.tf_lat, "S");
        Gui.edt(() -> ui.list.setSelectedIndex(1));
        Gui.edt(() -> ui.list.setSelectedIndex(2));
        assertEquals(-48.519 * DEG, marker(0).lat, 1e-9);
        // A delta of 0, because Abbey must be left exactly as it was.
        assertEquals(abbey, marker(1).lat, 0);

        // once saved, the edit is not unsaved any more, though its marker stays selected
        click(ui.tf_lon, "W");
        // Deleting the file first keeps the export from asking about overwriting an existing file.
        File f = new File(dir, "edited.pdb");
        f.delete();
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.expCmdCOTO)), Gui.choose(f));
        // "W" on Market's stored -9.0576 (east) gives +9.0576 * DEG, that is west.
        assertEquals(9.0576 * DEG, marker(2).lon, 1e-9);
        // Runs with no dialog answers, which works only because the export left nothing unsaved.
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.resetCmd)));
    }

    @Test
    public void equalMarkersStayApart() throws Exception {
        threeMarkers();
        // A second import of the same file asks for a category, answered with OK, and adds three
        // equal copies.
        importFile(GpsMarkerUI.impCmdCOTO, new File(dir, "three.pdb"), Gui.click("OK"));
        waitMarkers(6);
        cmd(GpsMarkerUI.sortAlphaCmd);
        assertEquals("Abbey Abbey Castle Castle Market Market", shown());
        // An identity set counts distinct objects, so a size of 6 proves the copies are separate
        // objects and not shared.
        java.util.Set<Object> all = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        all.addAll(ui.lmodel.getData());
        assertEquals(6, all.size());

        // After the alphabetical sort, entries 0 and 1 are the two equal Abbeys; this keeps the
        // second one to tell them apart.
        Object second = ui.lmodel.getElementAt(1);
        Gui.edt(() -> ui.list.setSelectedIndex(1));
        cmd(GpsMarkerUI.removeCmd);
        // Removal goes by the selected object, so the equal Abbey at index 0 stays.
        assertTrue(ui.lmodel.getElementAt(0) != second);
        assertEquals(5, ui.lmodel.getData().size());
    }

    @Test
    public void filterSortAndMove() throws Exception {
        threeMarkers();
        // "A" matches Castle, Abbey and Market regardless of case, and the unsorted order is kept;
        // "ca" then matches only Castle.
        Gui.edt(() -> ui.tf_filter.setText("A"));
        assertEquals("Castle Abbey Market", shown());
        Gui.edt(() -> ui.tf_filter.setText("ca"));
        assertEquals("Castle", shown());
        Gui.edt(() -> ui.tf_filter.setText(""));
        // Market is the only marker with the Geocaching category id (1).
        Gui.edt(() -> ui.cb_categoryfilter.setCategoryId(ui.aib.getCategoryByName("Geocaching").getId()));
        assertEquals("Market", shown());
        // Setting -1 removes the category filter again.
        Gui.edt(() -> ui.cb_categoryfilter.setCategoryId(-1));

        cmd(GpsMarkerUI.sortAlphaCmd);
        assertEquals("Abbey Castle Market", shown());
        // The distance sort measures from the selected Abbey, which comes first at zero; Market
        // lies about 2.48 km from it and Castle about 2.51 km.
        Gui.edt(() -> ui.list.setSelectedIndex(0));
        cmd(GpsMarkerUI.sortDistCmd);
        assertEquals("Abbey Market Castle", shown());

        // ">" moves the selected marker one place on, "<" one place back
        Gui.edt(() -> ui.list.setSelectedIndex(0));
        // mvdn moves Abbey from index 0 to 1, and the selection follows it.
        cmd(GpsMarkerUI.mvdnCmd);
        assertEquals("Market Abbey Castle", shown());
        assertEquals(1, ui.list.getSelectedIndex());
        // The first mvup brings Abbey back to the top; the second, on the top entry, leaves the
        // order as it is.
        cmd(GpsMarkerUI.mvupCmd);
        cmd(GpsMarkerUI.mvupCmd);
        assertEquals("Abbey Market Castle", shown());
        // The underlying data is reordered too, not only the view.
        assertEquals("Abbey Market Castle", marker(0).name + " " + marker(1).name + " " + marker(2).name);

        Gui.edt(() -> ui.list.clearSelection());
        // A one-element array, because the lambda that Gui.message builds can only write into an
        // effectively final holder.
        String[] msg = new String[1];
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.mvdnCmd)), Gui.message(msg));
        assertEquals("You must select one entry!", msg[0]);
    }

    /**
     * Selects, in the JList that Gui.find locates in the dialog, each entry whose text equals
     * category, so with duplicates the last one stays selected and with no match the selection is
     * unchanged.
     */
    static java.util.function.Consumer<javax.swing.JDialog> select(final String category) {
        return d -> {
            javax.swing.JList list = Gui.find(d, javax.swing.JList.class, null);
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (list.getModel().getElementAt(i).toString().equals(category))
                    list.setSelectedIndex(i);
        };
    }

    /**
     * Fills the dialog's text field and confirms it with OK.
     */
    static java.util.function.Consumer<javax.swing.JDialog> type(final String text) {
        return d -> {
            Gui.find(d, JTextField.class, null).setText(text);
            Gui.click("OK").accept(d);
        };
    }

    @Test
    public void editCategoriesNewRenameDelete() throws Exception {
        threeMarkers();
        Gui.edt(() -> ui.list.setSelectedIndex(0));
        // Picking the last combo entry opens the category editor; the answers then run in order:
        // New with "Bridges", Rename Travel to "Trips", Delete Sightseeing, and OK to close.
        Gui.run(() -> ui.tf_cat.setSelectedIndex(ui.tf_cat.getItemCount() - 1),
                Gui.click("New"), type("Bridges"),
                select("Travel"), Gui.click("Rename"), type("Trips"),
                select("Sightseeing"), Gui.click("Delete"), Gui.click("OK"));

        assertTrue(ui.aib.getCategoryByName("Bridges") != null);
        assertTrue(ui.aib.getCategoryByName("Trips") != null);
        assertNull(ui.aib.getCategoryByName("Travel"));
        assertNull(ui.aib.getCategoryByName("Sightseeing"));
        // the castle's category is gone, so it has none now
        assertEquals(-1, marker(0).category_id);
        assertEquals(7, ui.cb_categoryfilter.getItemCount());
    }

    @Test
    public void editMenuCutCopyPasteAndCrypt() throws Exception {
        threeMarkers();
        // Market is selected, so tf_desc holds "square".
        Gui.edt(() -> ui.list.setSelectedIndex(2));
        // the Edit menu acts on the text field that has the focus
        Gui.edt(() -> ui.tf_desc.requestFocusInWindow());
        // Crypt rotates only the selected letters by 13: "squ" becomes "fdh", and the selection is
        // kept.
        Gui.edt(() -> ui.tf_desc.select(0, 3));
        cmd(GpsMarkerUI.editCryptCmd);
        assertEquals("fdhare", ui.tf_desc.getText());
        assertEquals("fdh", ui.tf_desc.getSelectedText());
        // Applying the same rotation again restores the text.
        cmd(GpsMarkerUI.editCryptCmd);
        assertEquals("square", ui.tf_desc.getText());

        // Cutting "sq" leaves "uare"; pasting at the end gives "uaresq".
        Gui.edt(() -> ui.tf_desc.select(0, 2));
        cmd(GpsMarkerUI.editCutCmd);
        assertEquals("uare", ui.tf_desc.getText());
        Gui.edt(() -> ui.tf_desc.setCaretPosition(4));
        cmd(GpsMarkerUI.editPasteCmd);
        assertEquals("uaresq", ui.tf_desc.getText());
        // Copy leaves the text alone; pasting "uare" at the start gives "uareuaresq".
        Gui.edt(() -> ui.tf_desc.select(0, 4));
        cmd(GpsMarkerUI.editCopyCmd);
        Gui.edt(() -> ui.tf_desc.setCaretPosition(0));
        cmd(GpsMarkerUI.editPasteCmd);
        assertEquals("uareuaresq", ui.tf_desc.getText());
    }

    @Test
    public void resetAsksFirstAndThenEmptiesTheList() throws Exception {
        threeMarkers();
        cmd(GpsMarkerUI.sortAlphaCmd);
        // "No" keeps all three markers; "Yes" empties the data and drops the category block.
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.resetCmd)), Gui.click("No"));
        assertEquals(3, ui.lmodel.getSize());
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.resetCmd)), Gui.click("Yes"));
        assertEquals(0, ui.lmodel.getData().size());
        assertNull(ui.aib);
        // nothing is unsaved now, so a reset asks no more
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.resetCmd)));
    }
}
