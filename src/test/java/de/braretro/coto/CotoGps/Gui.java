package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs actions on the event thread and answers the modal dialogs they open, in order.
 */
public class Gui {

    public interface Action {
        void run() throws Exception;
    }

    public static void edt(final Action a) throws Exception {
        // A one-element array carries the exception out of the lambda.
        final Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                a.run();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        // Rethrows on the calling thread so the test fails there.
        if (err[0] != null) throw err[0];
    }

    /**
     * Starts the action on the event thread, then answers each modal dialog that shows up, one
     * after the other, and waits for the action to end.
     */
    @SafeVarargs
    public static void run(final Action action, Consumer<JDialog>... answers) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] err = new Throwable[1];
        // Uses invokeLater, not invokeAndWait, because a modal dialog opened by the action would
        // block the test thread until answered.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                err[0] = t;
            } finally {
                done.countDown();
            }
        });
        // The test thread answers while the event thread waits inside the modal dialog's own event
        // loop.
        answer(answers);
        assertTrue("action did not end", done.await(30, TimeUnit.SECONDS));
        // Any throwable from the action, including an assertion, fails the test.
        if (err[0] != null) throw new AssertionError(err[0]);
    }

    /**
     * Answers the topmost modal dialog, one answer after the other. An answer may open a further
     * dialog (the next answer goes to it) or leave its dialog open (the next goes to it again).
     */
    @SafeVarargs
    public static void answer(Consumer<JDialog>... answers) throws Exception {
        for (Consumer<JDialog> answer : answers) {
            final JDialog d = waitDialog();
            // Queued rather than run directly, so an answer that opens another modal dialog does
            // not block this thread.
            SwingUtilities.invokeLater(() -> answer.accept(d));
            // This empty event runs only after the answer's event. The modal event loop still
            // processes it when a new dialog opens.
            edt(() -> { });
        }
    }

    /** The newest showing modal dialog. */
    public static JDialog waitDialog() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            JDialog top = null;
            // The last showing modal dialog in getWindows() order wins.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing())
                    top = (JDialog) w;
            if (top != null) {
                Thread.sleep(100); // let it finish showing
                return top;
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("no dialog showed up");
        return null;
    }

    public static void waitFor(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
        // Flushes the event queue, so updates that follow the condition have been processed.
        edt(() -> { });
    }

    public static Consumer<JDialog> click(final String text) {
        return d -> {
            AbstractButton b = find(d, AbstractButton.class, text);
            assertNotNull("no button " + text, b);
            b.doClick();
        };
    }

    public static Consumer<JDialog> choose(final File file) {
        return d -> {
            JFileChooser fc = find(d, JFileChooser.class, null);
            fc.setSelectedFile(file);
            fc.approveSelection();
        };
    }

    /** Keeps the dialog's message in msg[0], then presses its OK button. */
    public static Consumer<JDialog> message(final String[] msg) {
        return d -> {
            // String.valueOf also copes with a message that is not a String.
            msg[0] = String.valueOf(find(d, JOptionPane.class, null).getMessage());
            find(d, AbstractButton.class, "OK").doClick();
        };
    }

    /** Whether this process still holds the file open (read from /proc/self/fd). */
    public static boolean isOpen(File file) throws IOException {
        String path = file.getCanonicalPath();
        // This depends on /proc/self/fd, which exists on Linux.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (path.equals(fd.getCanonicalPath())) return true;
        return false;
    }

    /** The first component of the given class, with the given text when text is not null. */
    public static <T> T find(Container c, Class<T> cls, String text) {
        for (Component child : c.getComponents()) {
            // A non-null text is compared as a button label, so it may be given only when cls is a
            // button type.
            if (cls.isInstance(child)
                    && (text == null || text.equals(((AbstractButton) child).getText())))
                return cls.cast(child);
            // The search is depth-first, so it returns the first match in component order.
            if (child instanceof Container) {
                T t = find((Container) child, cls, text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
