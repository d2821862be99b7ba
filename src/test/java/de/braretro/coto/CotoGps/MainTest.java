/*
 * Drives the main window on the event thread; each test builds a fresh Main and disposes of it
 * afterwards. The tests check that the toolbar opens each panel and sets the window title, that
 * Exit and window closing with unsaved markers ask first and keep running on No, that Help shows
 * the general page and each panel's menu shows its own topic page, and that a file chooser's
 * directory survives a reload of the settings file.
 */
package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.braretro.coto.CotoGps.Util.CotoFileChooser;
import de.braretro.coto.CotoGps.Util.Cube;
import de.braretro.coto.CotoGps.Util.Prefs;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainTest {

    Main main;

    @Before
    public void start() throws Exception {
        Gui.edt(() -> main = new Main());
    }

    @After
    public void stop() throws Exception {
        Gui.edt(() -> main.dispose());
    }

    /**
     * Launcher buttons are found by tooltip text; none matching fails the test at once.
     */
    JButton launcher(String tip) {
        for (Component c : Gui.find(main.getContentPane(), JToolBar.class, null).getComponents())
            if (c instanceof JButton && tip.equals(((JButton) c).getToolTipText()))
                return (JButton) c;
        throw new AssertionError("no launcher button " + tip);
    }

    @Test
    public void startShowsLauncherAndCubeAndOpensEachPanel() throws Exception {
        assertTrue(main.isShowing());
        assertTrue(main.mCurrentPanel instanceof Cube);
        int buttons = 0;
        for (Component c : Gui.find(main.getContentPane(), JToolBar.class, null).getComponents())
            if (c instanceof JButton) buttons++;
        // Six buttons: the four panel launchers plus Exit and Help, both used by later tests.
        assertEquals(6, buttons);

        String[] tips = {"Marker", "Track", "Map", "Log"};
        Class<?>[] panels = {GpsMarkerUI.class, GpsTrackUI.class, GpsMapUI.class, GpsLogUI.class};
        for (int i = 0; i < tips.length; i++) {
            final JButton b = launcher(tips[i]);
            Gui.edt(() -> b.doClick());
            assertEquals(panels[i], main.mCurrentPanel.getClass());
            assertEquals(Main.PRG + " " + tips[i], main.getTitle());
            assertTrue(main.mCurrentPanel.isShowing());
        }
    }

    @Test
    public void exitWithUnsavedMarkersAsksAndNoKeepsRunning() throws Exception {
        Gui.edt(() -> launcher("Track").doClick());
        Gui.edt(() -> launcher("Marker").doClick());
        // Sent straight to the marker panel's actionPerformed so it holds unsaved data without any
        // dialog.
        Gui.edt(() -> ((GpsMarkerUI) main.mMarkerPanel).actionPerformed(
                new ActionEvent(this, 0, GpsMarkerUI.addCmd)));

        // Both ways of quitting get the same No answer, so each must ask; the settings file must
        // not exist afterwards.
        Gui.run(() -> launcher("Exit").doClick(), Gui.click("No"));
        Gui.run(() -> main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING)),
                Gui.click("No"));

        assertTrue(main.isShowing());
        assertFalse("settings written", new File(System.getProperty("user.home"),
                ".gps-desktop.properties").exists());
    }

    String page(JEditorPane pane) {
        URL u = pane.getPage();
        // getPage is null until a page has loaded; the empty string keeps waitFor polling instead
        // of throwing.
        return u == null ? "" : u.getPath();
    }

    @Test
    public void helpShowsGeneralPageAndEachPanelItsOwn() throws Exception {
        final CotoHtmlViewer viewer = CotoHtmlViewer.getHtmlViewer();
        Gui.edt(() -> launcher("Help").doClick());
        // JEditorPane may load HTML asynchronously, so the test polls for the URL rather than
        // checking it right after the click.
        Gui.waitFor(() -> page(viewer.pane).endsWith("/res/help/General.html"));
        assertTrue(viewer.isShowing());
        assertTrue(viewer.pane.getDocument().getLength() > 100);

        String[] tips = {"Marker", "Track", "Map", "Log"};
        for (final String tip : tips) {
            Gui.edt(() -> launcher(tip).doClick());
            final JMenuBar mb = Gui.find(main.mCurrentPanel, JMenuBar.class, null);
            // The Help menu is last in each panel's bar, because done() adds it after the panel's
            // own menus; its item 0 opens the topic.
            Gui.edt(() -> mb.getMenu(mb.getMenuCount() - 1).getItem(0).doClick());
            Gui.waitFor(() -> page(viewer.pane).endsWith("/res/help/" + tip + ".html"));
        }
        // The viewer is a static singleton shared by all tests, so it is hidden again here.
        Gui.edt(() -> viewer.setVisible(false));
    }

    @Test
    public void chosenDirectorySurvivesRestart() throws Exception {
        final File dir = new File("target").getAbsoluteFile();
        // Approving x.pdb in target makes target the chooser's current directory, which the
        // chooser stores under the key "LOAD_test".
        Gui.run(() -> new CotoFileChooser("LOAD_test").showOpenDialog(null),
                Gui.choose(new File(dir, "x.pdb")));
        Prefs.finish();
        // a restart reads the settings file again
        Field props = Prefs.class.getDeclaredField("props");
        props.setAccessible(true);
        props.set(null, null);
        assertEquals(dir, new CotoFileChooser("LOAD_test").getCurrentDirectory());
        // assertTrue checks that finish() wrote the file; deleting it keeps the exit test's check
        // for a missing settings file true.
        assertTrue(new File(System.getProperty("user.home"), ".gps-desktop.properties").delete());
    }
}
