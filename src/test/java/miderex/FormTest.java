/*
 * Tests the ExtractorForm window through FormCase: the settings it reads from MideRex.ini at
 * start, the file chooser that saves the chosen file and its folder, and the Clear and
 * complementary-chain buttons. Each test first calls open, which writes or removes MideRex.ini and
 * starts the program. Then it reaches the controls by their field names, and ini reads back what
 * the window saved.
 */
package miderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FormTest extends FormCase {

    /**
     * Reads the same MideRex.ini that open writes in the working directory; if no file is there,
     * the stream throws.
     */
    static Properties ini() throws Exception {
        Properties p = new Properties();
        try (InputStream is = new FileInputStream("MideRex.ini")) {
            p.load(is);
        }
        return p;
    }

    @Test
    public void startShowsTheSavedFileOrCreatesTheSettings() throws Exception {
        open("/data/genes.fasta");
        assertEquals("/data/genes.fasta", ((JTextField) get("tFASTA")).getText());
        // Disposes the first window before the second open, so that open's search finds only the
        // new displayable form.
        close();

        // With null no MideRex.ini exists, so the empty keys read below can only come from a file
        // the program wrote itself.
        open(null);
        assertEquals("", ((JTextField) get("tFASTA")).getText());
        assertEquals("", ini().getProperty("fasta-file"));
        assertEquals("", ini().getProperty("fasta-dir"));
    }

    /**
     * Searches the component tree depth first and returns the first JFileChooser, or null.
     */
    static JFileChooser chooser(Component c) {
        if (c instanceof JFileChooser) return (JFileChooser) c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JFileChooser found = chooser(child);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void chooseSavesTheFileAndItsFolder() throws Exception {
        open("");
        File fasta = dir.newFile("genes.fa");
        JButton choose = get("jButton3");
        // invokeLater lets the test thread go on without waiting for the click, so it can look for
        // the dialog while it is open.
        SwingUtilities.invokeLater(choose::doClick);

        JFileChooser dialog = null;
        // Polls at most 200 times at 50 ms, which is about ten seconds.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && chooser(w) != null) dialog = chooser(w);
            }
        }
        assertTrue("the chooser did not open", dialog != null);
        JFileChooser found = dialog;
        SwingUtilities.invokeAndWait(() -> {
            found.setSelectedFile(fasta);
            found.approveSelection();
        });
        // An empty task on the event thread makes the test wait until the events queued by the
        // approval have run.
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(fasta.toString(), ((JTextField) get("tFASTA")).getText());
        assertEquals(fasta.toString(), ini().getProperty("fasta-file"));
        assertEquals(dir.getRoot().toString(), ini().getProperty("fasta-dir"));
    }

    @Test
    public void clearEmptiesTheQueryAndTheMessages() throws Exception {
        open("");
        JTextArea query = get("txtSEQ");
        JTextPane display = get("Display");
        query.setText("ACGT");
        SwingUtilities.invokeAndWait(((JButton) get("btnClear"))::doClick);
        assertEquals("", query.getText());
        assertEquals("", display.getText());
    }

    @Test
    public void complementaryChainReplacesTheQuery() throws Exception {
        open("");
        JTextArea query = get("txtSEQ");
        // The query holds a digit, spaces, '-', a line break, '*' and lower case. Cleaned it is
        // AACGTNGG, and its reverse complement is CCNACGTT, with N kept.
        query.setText("1 aacg-tN\nGG*");
        SwingUtilities.invokeAndWait(((JButton) get("btnCompPal"))::doClick);
        assertEquals("CCNACGTT", query.getText());
    }
}
