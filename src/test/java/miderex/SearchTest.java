/*
 * Runs the whole search through the form, end to end. Each test writes FASTA files that hold
 * copies of a random gene, opens the form on them, fills the query and its name, and presses start
 * through FormCase.start. It then compares the files named after the query name, found in the
 * temporary folder, with the records it planted.
 */
package miderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

public class SearchTest extends FormCase {

    /**
     * The seed fixes the sequences for a given order of calls. The generator is static and shared,
     * so each value depends on which tests drew numbers before.
     */
    static Random random = new Random(7);
    static Lev lev = new Lev();

    static String dna(int length) {
        StringBuilder rez = new StringBuilder();
        for (int i = 0; i < length; i++) rez.append("ACGT".charAt(random.nextInt(4)));
        return rez.toString();
    }

    // The query at 90% identity: every tenth letter changed.
    static String mutate(String gene) {
        char[] c = gene.toCharArray();
        // At positions 5, 15, 25 and so on, A becomes C, C becomes G, G becomes T and T becomes A,
        // so each change gives a different letter: 30 changes in 300 letters.
        for (int i = 5; i < c.length; i += 10) c[i] = "CGTA".charAt("ACGT".indexOf(c[i]));
        return new String(c);
    }

    // Records in lower case, 70 letters a line.
    File fasta(String name, String... records) throws Exception {
        StringBuilder text = new StringBuilder();
        // The arguments come in pairs of record name and sequence. A header ends in "\r\n" and a
        // sequence line in "\n", so the search meets both line endings.
        for (int r = 0; r < records.length; r += 2) {
            text.append('>').append(records[r]).append("\r\n");
            for (int i = 0; i < records[r + 1].length(); i += 70) {
                text.append(records[r + 1].substring(i, Math.min(i + 70, records[r + 1].length())).toLowerCase()).append('\n');
            }
        }
        File file = dir.newFile(name);
        // A name ending in ".gz" gets gzip-compressed content.
        try (OutputStream os = name.endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            os.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    List<String> read(String name) throws Exception {
        return Files.readAllLines(new File(dir.getRoot(), name).toPath());
    }

    void query(String gene, String name) throws Exception {
        ((JTextArea) get("txtSEQ")).setText(gene);
        ((JTextField) get("txtName")).setText(name);
    }

    @Test
    public void searchWritesEveryHitWithProteinAndFlanks() throws Exception {
        String gene = dna(300), near = mutate(gene);
        String[] f = {dna(400), dna(400), dna(400), dna(400), dna(400), dna(1000), dna(400)};
        // Record one holds the 90% copy. Two holds the gene on the reverse strand, since the whole
        // record is reverse-complemented. Three holds two copies. Four holds none, which makes
        // four hits in all.
        String[] records = {"one", f[0] + near + f[1], "two", lev.CompPal(f[2] + gene + f[3]),
            "three", f[4] + gene + f[5] + gene + f[6], "four", dna(1500)};
        open(fasta("genes.fasta", records).getPath());
        // The query is split over two lines with half of it in lower case, so it must be cleaned
        // before it can match.
        query(gene.substring(0, 150) + "\n" + gene.substring(150).toLowerCase(), "result");
        ((JCheckBox) get("chkTranslate")).setSelected(true);
        ((JTextField) get("txtFlanc")).setText("50");

        assertTrue(start().contains("Найдено 4 из 4"));
        assertEquals(Arrays.asList(">one", near, ">two", gene, ">three", gene, ">three", gene), read("result.fasta"));
        assertEquals(Arrays.asList(">one", lev.translation(near), ">two", lev.translation(gene),
            ">three", lev.translation(gene), ">three", lev.translation(gene)), read("result_protein.fasta"));
        // With flanks of 50, f[0].substring(350) is the last 50 letters of a 400-letter flank, and
        // f[5].substring(950) is the last 50 of the 1000-letter one between the two copies in
        // record three.
        assertEquals(Arrays.asList(">one", f[0].substring(350) + near + f[1].substring(0, 50),
            ">two", f[2].substring(350) + gene + f[3].substring(0, 50),
            ">three", f[4].substring(350) + gene + f[5].substring(0, 50),
            ">three", f[5].substring(950) + gene + f[6].substring(0, 50)), read("result_flanc.fasta"));

        List<String> tsv = read("result.tsv");
        assertEquals("Name\tpercent\tDNA Len\tDNA seq\tprotein percent\tprotein Len\tprotein seq"
            + "\tFragmentWithFlanc\tLeftFlancRegion\tRightFlancRegion", tsv.get(0));
        // One header line and one row for each of the four hits.
        assertEquals(5, tsv.size());
        String[] row = tsv.get(1).split("\t");
        assertEquals(Arrays.asList("one", "90", "300", near), Arrays.asList(row).subList(0, 4));
        // Columns five and six of the reverse-strand hit: protein identity 100 and protein length
        // 100, which is 300 / 3.
        assertEquals(Arrays.asList("two", "100", "300", gene, "100", "100"), Arrays.asList(tsv.get(2).split("\t")).subList(0, 6));
        // Columns nine and ten hold the left and right flanks of hit one.
        assertEquals(Arrays.asList(f[0].substring(350), f[1].substring(0, 50)), Arrays.asList(row).subList(8, 10));

        ((JTextField) get("tFASTA")).setText(fasta("genes.fasta.gz", records).getPath());
        query(gene, "packed");
        assertTrue(start().contains("Найдено 4 из 4"));
        assertEquals(read("result.tsv"), read("packed.tsv"));
    }

    @Test
    public void directComparisonAlignsTheWholeRecord() throws Exception {
        String gene = dna(200), near = mutate(gene);
        open(fasta("genes.fasta", "one", dna(300) + near + dna(300), "two", dna(800)).getPath());
        query(gene, "direct");
        ((JCheckBox) get("chkDirect")).setSelected(true);
        ((JCheckBox) get("chkDebugger")).setSelected(true);

        assertTrue(start().contains("Найдено 1 из 2"));
        assertEquals(Arrays.asList(">one", near), read("direct.fasta"));
        assertEquals("one\t90\t200\t" + near, read("direct.tsv").get(1));
    }

    @Test
    public void searchOfARecordEndsWhenItsEndsFitInReverseOrder() throws Exception {
        String gene = dna(300);
        // In circle the gene's second half comes before its first half, so its ends fit in reverse
        // order. Only whole is expected as a hit.
        open(fasta("genes.fasta", "circle", dna(400) + gene.substring(150) + gene.substring(0, 150) + dna(400),
            "whole", dna(400) + gene + dna(400)).getPath());
        query(gene, "circle");

        assertTrue(start().contains("Найдено 1 из 2"));
        assertEquals(Arrays.asList(">whole", gene), read("circle.fasta"));
    }

    @Test
    public void failedRunShowsTheErrorAndFreesTheButton() throws Exception {
        // The FASTA file does not exist, so the run must report the exception and give the start
        // button its label back.
        open(new File(dir.getRoot(), "none.fasta").getPath());
        query("ACGT", "none");

        assertTrue(start().contains("Ошибка: java.io.FileNotFoundException"));
        assertEquals("Начать работу", ((JButton) get("btnStart")).getText());
    }

    @Test
    public void emptyQueryFindsNothing() throws Exception {
        open(fasta("genes.fasta", "one", dna(500)).getPath());
        query("", "empty");
        ((JCheckBox) get("chkDebugger")).setSelected(true);

        assertTrue(start().contains("Найдено 0 из 1"));
        // With no translation or flanks chosen, the table has only the four DNA columns in its
        // header and no rows.
        assertEquals(Arrays.asList("Name\tpercent\tDNA Len\tDNA seq"), read("empty.tsv"));
    }
}
