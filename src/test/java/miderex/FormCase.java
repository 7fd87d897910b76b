package miderex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Opens ExtractorForm as its main does and reaches its controls by their field names.
 */
abstract class FormCase {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    ExtractorForm form;

    /**
     * Writes MideRex.ini with fasta-file and, as fasta-dir, the temporary folder; with a null
     * fastaFile no MideRex.ini is left. Then starts the program.
     */
    void open(String fastaFile) throws Exception {
        // Both MideRex.ini in the working directory and the static props are cleared, so the
        // settings of an earlier test do not carry over.
        File ini = new File("MideRex.ini");
        ini.delete();
        ExtractorForm.props.clear();
        if (fastaFile != null) {
            Properties p = new Properties();
            p.setProperty("fasta-file", fastaFile);
            p.setProperty("fasta-dir", dir.getRoot().getPath());
            try (OutputStream os = new FileOutputStream(ini)) {
                p.store(os, null);
            }
        }
        // The window is looked up on the event thread, after the work main queued there. Frames
        // disposed by earlier tests are still listed, so only a displayable one is taken.
        ExtractorForm.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof ExtractorForm && f.isDisplayable()) form = (ExtractorForm) f;
            }
        });
    }

    @After
    public void close() throws Exception {
        // Runs after each test, and only when open has found a window.
        if (form != null) SwingUtilities.invokeAndWait(form::dispose);
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) throws Exception {
        // Reaches private fields too; the name must be the field's own.
        Field f = ExtractorForm.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(form);
    }

    /**
     * Presses "Начать работу" and waits until the run is over or has failed; returns the message
     * pane. The window must be changed on the event thread only.
     */
    String start() throws Exception {
        JButton btnStart = get("btnStart");
        JTextPane display = get("Display");
        AtomicBoolean offEventThread = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> {
            display.setText("");
            // Records any repaint requested from another thread while the run goes on.
            RepaintManager.setCurrentManager(new RepaintManager() {
                @Override
                public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                    if (!SwingUtilities.isEventDispatchThread()) offEventThread.set(true);
                    super.addDirtyRegion(c, x, y, w, h);
                }
            });
            btnStart.doClick();
        });
        long end = System.currentTimeMillis() + 30000;
        // The run counts as over only when the final or error message shows and the button is
        // enabled again.
        while (!(display.getText().matches("(?s).*(Итоговый файл|Ошибка).*") && btnStart.isEnabled())) {
            assertTrue("the run did not end", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Back to the default manager, so later tests are not watched.
        SwingUtilities.invokeAndWait(() -> RepaintManager.setCurrentManager(null));
        assertFalse("the window was changed off the event thread", offEventThread.get());
        return display.getText();
    }
}
