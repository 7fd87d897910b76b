/*
 * Searches each record of a FASTA file, plain or gzip-compressed, for fragments that resemble a
 * query sequence, and writes every accepted hit to output files in the input file's folder. The
 * chosen input path and its folder are kept in the static props, which LoadProp and SaveProp read
 * from and write to a settings file. The start button runs ExtractFragment either on the event
 * thread or in a SwingWorker, and the search sends all of its screen updates through InGUI and
 * SMS. The matching itself is done by the Lev object in academik, whose result fields (dna_out,
 * percent, str_percent) are read right after each call, so the order of calls on it matters.
 */
package miderex;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.FileSystems;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The constructor builds the widgets before it loads the settings, so the path field already
 * exists when the saved path is put into it.
 */
public class ExtractorForm extends javax.swing.JFrame {

    /**
     * Static, so every ExtractorForm shares it. It holds the keys fasta-file and fasta-dir, and
     * ExtractFragment also uses fasta-dir as the folder for its output files.
     */
    static java.util.Properties props = new java.util.Properties();
    
    public ExtractorForm() {
        initComponents();

        try {
            // LoadProp writes a settings file with empty values when the file cannot be read, so
            // on a first start the path field shows an empty path.
            LoadProp();
            tFASTA.setText(props.getProperty("fasta-file"));
        } catch (IOException ex) {
            Logger.getLogger(ExtractorForm.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Builds the widgets and arranges them with a GroupLayout. Three text defaults set in this
     * method act as search parameters: the job name "result" becomes the base name of the output
     * files, "80" is the minimum percent, and "0" as the flank size turns off the flank columns
     * and the _flanc file.
     */
    private void initComponents() {

        jLabel3 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        tFASTA = new javax.swing.JTextField();
        jButton3 = new javax.swing.JButton();
        PB = new javax.swing.JProgressBar();
        jsp = new javax.swing.JScrollPane();
        Display = new javax.swing.JTextPane();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtSEQ = new javax.swing.JTextArea();
        btnStart = new javax.swing.JButton();
        btnClear = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        txtName = new javax.swing.JTextField();
        chkDebugger = new javax.swing.JCheckBox();
        jLabel4 = new javax.swing.JLabel();
        txtPercent = new javax.swing.JTextField();
        chkDirect = new javax.swing.JCheckBox();
        btnCompPal = new javax.swing.JButton();
        chkTranslate = new javax.swing.JCheckBox();
        txtFlanc = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();

        jLabel3.setText("jLabel3");

        // Closing the window ends the JVM, which also stops a search running in a SwingWorker.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Fragment Extractor");

        jLabel6.setText("Исходный fasta-файл");

        tFASTA.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tFASTAActionPerformed(evt);
            }
        });

        jButton3.setText("Выбрать");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jsp.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        jsp.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));

        // The message pane is read-only and disabled. Its text changes only through SMS, which
        // appends to it, and through the Clear button or the start of a run, which empty it.
        Display.setEditable(false);
        Display.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        Display.setText("Fragment Extractor 4.2.4\nИванов И.И., Петров П.П., Сидоров С.С.\nЛаборатория-пример");
        Display.setEnabled(false);
        jsp.setViewportView(Display);

        jLabel1.setText("Последовательность для поиска");

        txtSEQ.setColumns(20);
        txtSEQ.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 14));
        txtSEQ.setLineWrap(true);
        txtSEQ.setRows(5);
        jScrollPane1.setViewportView(txtSEQ);

        btnStart.setText("Начать работу");
        btnStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartActionPerformed(evt);
            }
        });

        btnClear.setText("Очистить");
        btnClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClearActionPerformed(evt);
            }
        });

        jLabel2.setText("Название работы");

        // ExtractFragment appends this name to fasta-dir to form the path of every output file, so
        // running again with the same name overwrites the earlier results.
        txtName.setText("result");

        chkDebugger.setText("Отладка");

        jLabel4.setText("Min %");

        // ExtractFragment parses this text as an integer. A hit is kept when academik.percent is
        // at least this value, so a percent of exactly 80 counts with the default.
        txtPercent.setText("80");

        chkDirect.setText("Прямое сравнение");
        chkDirect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkDirectActionPerformed(evt);
            }
        });

        btnCompPal.setText("Сделать комплементарную цепь");
        btnCompPal.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCompPalActionPerformed(evt);
            }
        });

        chkTranslate.setText("Трансляция в АК-последовательность");

        // Parsed as the number of characters taken on each side of a hit. Any value above 0 adds
        // three TSV columns and opens the _flanc.fasta writer.
        txtFlanc.setText("0");

        jLabel5.setText("Размер фланкирующих последовательностей");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The horizontal layout stacks these rows from top to bottom: file choice, job name with
        // percent and direct-search box, flank size, query text, action buttons, start button with
        // message pane, and progress bar.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addComponent(PB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel6)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tFASTA)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButton3))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(btnStart, javax.swing.GroupLayout.PREFERRED_SIZE, 152, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(chkDebugger))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jsp, javax.swing.GroupLayout.DEFAULT_SIZE, 643, Short.MAX_VALUE)
                        .addGap(5, 5, 5))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(chkTranslate)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnCompPal)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnClear))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtName, javax.swing.GroupLayout.PREFERRED_SIZE, 170, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel4)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtPercent, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(chkDirect, javax.swing.GroupLayout.PREFERRED_SIZE, 152, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel5)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtFlanc, javax.swing.GroupLayout.PREFERRED_SIZE, 49, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The vertical layout fixes the query area at 160 pixels high and the start button at 75.
        // The message pane in the same row takes the remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(tFASTA, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(jLabel4)
                    .addComponent(txtPercent, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(chkDirect))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtFlanc, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5)
                    .addComponent(jLabel1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCompPal)
                    .addComponent(chkTranslate)
                    .addComponent(btnClear))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnStart, javax.swing.GroupLayout.PREFERRED_SIZE, 75, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 71, Short.MAX_VALUE)
                        .addComponent(chkDebugger))
                    .addComponent(jsp))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(PB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes of the layout above.
        pack();
    }

    private void tFASTAActionPerformed(ActionEvent evt) {

    }

    /**
     * Reloads the settings first so the chooser opens in the folder saved last. Only an approved
     * choice changes the path field and the stored fasta-file and fasta-dir, and then saves the
     * settings.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {
        try {
            LoadProp();
        } catch (IOException ex) {
            Logger.getLogger(ExtractorForm.class.getName()).log(Level.SEVERE, null, ex);
        }

        JFileChooser dialog = new JFileChooser();

        dialog.setCurrentDirectory(new File(props.getProperty("fasta-dir")));
        // The filter lets the user pick .fasta, .fa and .gz files. ExtractFragment decides whether
        // to decompress only by whether the path ends in .gz.
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Fasta files", "fasta", "fa", "gz");
        dialog.setFileFilter(filter);

        int dialogResult = dialog.showOpenDialog(null);
        // Cancelling or closing the dialog returns here and leaves the field and the settings
        // unchanged.
        if (dialogResult != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File file = dialog.getSelectedFile();
        tFASTA.setText(file.toString());

        props.setProperty("fasta-file", file.toString());
        // The chooser's current directory is stored, not the file's parent. ExtractFragment writes
        // its outputs into this folder.
        props.setProperty("fasta-dir", dialog.getCurrentDirectory().toString());
        try {
            SaveProp();
        } catch (IOException ex) {
            Logger.getLogger(ExtractorForm.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Empties the query text and the message pane. The chosen file and the other parameters stay
     * as they are.
     */
    private void btnClearActionPerformed(ActionEvent evt) {
        txtSEQ.setText("");
        Display.setText("");
    }

    private void btnStartActionPerformed(ActionEvent evt) {
        // With the debug box checked, the search runs on the event thread and an IOException goes
        // to ShowError. Otherwise it runs in a SwingWorker, and done() hands any exception thrown
        // there to ShowError.
        if (chkDebugger.isSelected()) {
            try {
                ExtractFragment();
            } catch (IOException ex) {
                ShowError(ex);
            }
        } else {  //Асинхронный режим

            // doInBackground runs on a worker thread, so ExtractFragment must reach Swing only
            // through InGUI. done() runs on the event thread after the search ends or throws.
            SwingWorker worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {

                    ExtractFragment();
                    return null;
                }

                @Override
                protected void done() {
                    // get() rethrows a failure from doInBackground wrapped in an
                    // ExecutionException. The cause is taken out so that the message shows the
                    // real error, for example a FileNotFoundException.
                    try {
                        get();
                    } catch (InterruptedException | ExecutionException ex) {
                        ShowError(ex.getCause() != null ? ex.getCause() : ex);
                    }
                }

            };
            worker.execute();
        }

    }

    private void chkDirectActionPerformed(ActionEvent evt) {
    }

    /**
     * Passes the query text through mDNA2, the same step ExtractFragment applies to the query
     * before searching. It then passes the result through CompPal and replaces the text box with
     * it. A fresh Lev is put into academik.
     */
    private void btnCompPalActionPerformed(ActionEvent evt) {
        academik = new Lev();
        String gene = academik.mDNA2(txtSEQ.getText());
        gene = academik.CompPal(gene);
        txtSEQ.setText(gene);
    }

    /**
     * Uses the Nimbus look and feel when it is installed and otherwise keeps the default. Any of
     * the four failures is only logged, and start-up goes on.
     */
    public static void main(String args[]) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(ExtractorForm.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ExtractorForm.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ExtractorForm.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ExtractorForm.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // The window is built and shown on the event thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ExtractorForm().setVisible(true);
            }
        });
    }

    /**
     * Runs one whole search. It counts the lines of the input, opens the output writers, and then
     * reads the records one at a time. It searches each record repeatedly and cuts out every
     * accepted hit, so that further hits in the same record can be found. It writes a FASTA entry
     * and a TSV row for each hit, plus optional protein and flank outputs, and closes all files in
     * finally.
     */
    void ExtractFragment() throws FileNotFoundException, IOException {
        // Non-numeric text in the percent or flank fields throws a NumberFormatException here,
        // before the button is disabled or any file is opened. MinSovp is a field because FindSeq
        // reads it as well.
        MinSovp = Integer.parseInt(txtPercent.getText());
        int FlancRegion = Integer.parseInt(txtFlanc.getText());
        boolean DirectSearch = chkDirect.isSelected();
        boolean Translate = chkTranslate.isSelected();

        // In debug mode InGUI runs this at once. From the worker it only queues the change, so
        // these updates can arrive after the search has started.
        InGUI(() -> {
            btnStart.setText("Ждите.....");
            btnStart.setEnabled(false);
            Display.setText("");
        });
        SMS("Начало работы");
        // A new Lev for every run, so no result fields are carried over from an earlier run or
        // from a CompPal click.
        academik = new Lev();

        // Every record is wrapped in this run of asterisks on both sides before it is searched.
        // Because of this, positions found in the record are offset by the length of the run, and
        // a flank that reaches past a record's end, when shorter than the run, takes asterisks
        // rather than being cut off.
        final String sppp = "*****************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************";
        String gene = academik.mDNA2(txtSEQ.getText());
        SMS("Длина последовательности для поиска " + gene.length() + " п.о.");

        String ish_protein = "";
        // The query's protein is computed once and serves as the reference in every hit's protein
        // alignment. When translation is off it stays empty and is never used.
        if (Translate) ish_protein = academik.translation(gene);

        BufferedReader buff;
        if (tFASTA.getText().endsWith(".gz")) buff = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(
                                new FileInputStream(tFASTA.getText())), "UTF-8"));

        else
        buff = new BufferedReader(new InputStreamReader(new FileInputStream(tFASTA.getText()), "UTF-8"));
        
        String line;

        int LinesCount = 0;
        int FastaCount = 0;
        // The first pass only counts lines to set the size of the progress bar. The file is opened
        // again further down for the real pass, and finally closes this first reader even if
        // reading fails.
        try {
            while (buff.readLine() != null) LinesCount++;
        } finally {
            buff.close();
        }


        // The lambda needs an effectively final copy, because LinesCount is changed in the
        // counting loop.
        int Lines = LinesCount;
        InGUI(() -> {
            PB.setMinimum(0);
            PB.setMaximum(Lines);
            PB.setValue(0);
        });
        SMS("Исходный файл: " + LinesCount + " строк \r\n");

        String fileSeparator = FileSystems.getDefault().getSeparator();
        // Example: fasta-dir /data and job name result give /data/result.fasta and
        // /data/result.tsv, and where enabled /data/result_flanc.fasta and
        // /data/result_protein.fasta. FileOutputStream truncates any existing file.
        String OutFileName = props.getProperty("fasta-dir") + fileSeparator + txtName.getText();
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(OutFileName + ".fasta"), "UTF-8");
        OutputStreamWriter osw_tsv = new OutputStreamWriter(new FileOutputStream(OutFileName + ".tsv"), "UTF-8");

        // The header adds its optional column blocks in the same order as each data row: the
        // protein columns first, then the flank columns, followed by one newline.
        osw_tsv.write("Name\tpercent\tDNA Len\tDNA seq");
        if (Translate) osw_tsv.write("\tprotein percent\tprotein Len\tprotein seq");
        OutputStreamWriter osw_flanc = null;
        if (FlancRegion > 0) {
            osw_tsv.write("\tFragmentWithFlanc\tLeftFlancRegion\tRightFlancRegion");
            osw_flanc = new OutputStreamWriter(new FileOutputStream(OutFileName + "_flanc.fasta"), "UTF-8");
        }
        osw_tsv.write("\n");

        OutputStreamWriter osw_protein = null;
        if (Translate)
            osw_protein = new OutputStreamWriter(new FileOutputStream(OutFileName + "_protein.fasta"), "UTF-8");

        int Found = 0;
        // FastaName holds the header of the record being gathered and Bish_dna its sequence lines.
        // Both are empty until the first header has been read.
        String FastaName = "";
        StringBuilder Bish_dna = new StringBuilder();
         if (tFASTA.getText().endsWith(".gz")) buff = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(
                                new FileInputStream(tFASTA.getText())), "UTF-8"));

        else
        buff = new BufferedReader(new InputStreamReader(new FileInputStream(tFASTA.getText()), "UTF-8"));
        
         // A flag rather than a null test on the loop, so the loop body runs once more at end of
         // file and processes the last record.
         boolean isReading = true;
         
        // The finally block below flushes and closes the reader and the writers, also when the
        // search throws.
        try {
        while (isReading) {
            line = buff.readLine();

            // A line containing '>' anywhere, or the end of the file, closes the record gathered
            // so far. Example: a header, two sequence lines and then end of file, where the pass
            // that reads null searches that record.
            if (line == null || line.indexOf(">") > -1) {
                
                if (line == null) isReading = false; //чтобы не пропустить крайнюю последовательность, когда следующей за ней строки нет и все тут
                
                // The first header passes here while FastaName is still empty, and a record with
                // at most one sequence character is skipped without being counted.
                if (FastaName != "" && Bish_dna.length() > 1) {
                    FastaCount++;
                    String ish_dna = sppp + Bish_dna.toString() + sppp;
                    Bish_dna = new StringBuilder();
                   
                    // Writes a progress line to standard output: the record number, its name and
                    // its padded length.
                    System.out.println(FastaCount + "\t" + FastaName+"\t"+ish_dna.length());
                   
                    // The do-while searches the same record again after each accepted hit has been
                    // cut out, so one record can give several hits.
                    boolean isRepeat = true;
                    
                    do { 
                        
                    // Hashing is redone on each pass because ish_dna gets shorter every time a hit
                    // is removed.
                    academik.HASH_dna_2(ish_dna);

                    String tmp = "";
                    String tmp2 = "";

                    // Direct search skips the prefilter and aligns the whole padded record. In
                    // this mode the loop ends only when a hit falls below MinSovp.
                    if (DirectSearch) {
                        tmp2 = ish_dna;
                    } else {
                        // The prefilter is run with 40 and 300, then BeginEndCompar with 40. A
                        // result of at most one character from either step ends the repetition for
                        // this record.
                        tmp = academik.PreFindHASH_2(ish_dna, gene, 40, 300);
                        if (tmp.length() > 1) {
                           tmp2 = academik.BeginEndCompar(tmp, gene, 40, false);
                           if (tmp2.length() <= 1) isRepeat = false;
                        } else isRepeat = false;


                    }
                    // When the prefilter found a candidate but BeginEndCompar returned an empty
                    // string, the candidate is printed to standard output, followed by a blank
                    // line.
                    if (tmp2.length() == 0 && tmp.length() > 0) { 
                       System.out.println(tmp);
                       System.out.println();
                    }
                    
                    if (tmp2.length() > 1) {
                        // SWA_direct leaves its result in academik.dna_out, percent and
                        // str_percent. The DNA str_percent is written to the TSV before
                        // SWA_direct_protein runs, and that call then replaces str_percent with
                        // the protein value.
                        academik.SWA_direct(tmp2, gene, 10, 0, 10, 4, 0.5);
                        
                        tmp = academik.dna_out;
                        if (academik.percent >= MinSovp) {
                              
                            // The hit is passed through mDNA2, and this text is what gets written,
                            // measured and searched for when the flanks are placed and the hit is
                            // cut out.
                            String dna_new = academik.mDNA2(tmp);
                            SMS(FastaName + " - найдено, " + dna_new.length() + " п.о.");
                            SMS("");
                            // The TSV row is begun here and gets its newline only after the
                            // optional protein and flank columns, so each hit stays on a single
                            // row.
                            osw.write(">" + FastaName + '\n');
                            osw.write(dna_new + '\n');
                            osw_tsv.write(FastaName + "\t" + academik.str_percent + "\t" + dna_new.length() + "\t" + dna_new);
                            if (Translate) {
                                String protein = academik.translation(dna_new);
                                academik.SWA_direct_protein(protein, ish_protein, 10, 0, 12, 1, 0.5);
                                osw_tsv.write("\t" + academik.str_percent + "\t" + protein.length() + "\t" + protein);
                                // osw_protein is never null here, because it was opened whenever
                                // Translate is true.
                                osw_protein.write(">" + FastaName + '\n');
                                osw_protein.write(protein + '\n');
                            }
                            if (FlancRegion > 0) {
                                // The hit is looked up in the padded record. If it is not there,
                                // ish_dna is replaced by CompPal of itself and searched again, and
                                // that replacement stays in force for the cut that follows.
                                int begin = ish_dna.indexOf(dna_new);
                                if (begin == -1) {
                                    ish_dna = academik.CompPal(ish_dna);
                                    begin = ish_dna.indexOf(dna_new);
                                }

                                // Example: begin 500, fragment length 300, FlancRegion 100 gives
                                // end 800, bb 400 and ee 900. bb is raised to 0 if negative, and
                                // ee is capped at the padded length.
                                int end = begin + dna_new.length();
                                int bb = begin - FlancRegion;
                                if (bb < 0) bb = 0;
                                int ee = end + FlancRegion;
                                if (ee > ish_dna.length()) ee = ish_dna.length();
                                // The three flank columns are the fragment with its flanks [bb,
                                // ee), the left flank [bb, begin) and the right flank [end, ee).
                                // With bb raised to 0 the left flank is shorter than FlancRegion.
                                String WithFlanc = ish_dna.substring(bb, ee);

                                osw_tsv.write("\t" + WithFlanc);
                                osw_tsv.write("\t" + ish_dna.substring(bb, begin));
                                osw_tsv.write("\t" + ish_dna.substring(end, ee));

                                osw_flanc.write(">" + FastaName + '\n');
                                osw_flanc.write(WithFlanc + '\n');
                            }
                            osw_tsv.write("\n");
                            Found++;

                            //Здесь отрезаем найденное и продолжаем сравнение
                            if (ish_dna.indexOf(dna_new) > -1) {
                                ish_dna = ish_dna.replaceFirst(dna_new, "");
                            } 
                            else ish_dna = ish_dna.replaceFirst(academik.CompPal(dna_new), "");
                    }
                    else isRepeat = false; //цикл поиска для данной запись закончен
                   }
                 } while(isRepeat);
                }
               // The header line with all its '>' characters removed, and cleaned by mTNR, becomes
               // the name of the next record. This is skipped at end of file.
               if(line!=null) FastaName = mTNR(line.replace(">", ""));
                
            } else {
                // Sequence lines are passed through mDna before being appended, so the record is
                // searched in the same form whatever the line layout.
                Bish_dna.append(academik.mDna(line));
            }
            // One step for each line read, so the bar reaches about the line count from the first
            // pass when the file ends.
            InGUI(() -> PB.setValue(PB.getValue() + 1));
           
            
        }
        } finally {
        
        buff.close();

        osw.flush();
        osw.close();
        osw = null;

        osw_tsv.flush();
        osw_tsv.close();
        osw_tsv = null;

        // Each optional writer is closed under the same flag that opened it, so a writer that is
        // null is never touched.
        if (Translate) {
            osw_protein.flush();
            osw_protein.close();
            osw_protein = null;
        }
        if (FlancRegion > 0) {
            osw_flanc.flush();
            osw_flanc.close();
            osw_flanc = null;
        }
        }

        SMS("Готово!");
        // Found can be larger than FastaCount because one record can give several hits. Example: 3
        // hits from 2 records reports 3 of 2.
        SMS("Найдено "+Found+" из "+FastaCount);
        SMS("Итоговый файл: " + OutFileName);
        
        SMS("");

        // After an exception the button is reset by ShowError instead.
        InGUI(() -> {
            // The bar is set back to 0 for the next run.
            PB.setValue(0);
            PB.setVisible(true);
            btnStart.setText("Начать работу");
            btnStart.setEnabled(true);
        });
    }

    /**
     * Runs a search with the same input and output handling as ExtractFragment, but on the calling
     * thread, changing Swing components directly instead of through InGUI. Each record is searched
     * once, without asterisk padding or cutting out hits. The prefilter uses 20 and 200, and the
     * alignment is done with SWA_cut_zond.
     */
    void ExtractFragment_old() throws FileNotFoundException, IOException {
        MinSovp = Integer.parseInt(txtPercent.getText());
        int FlancRegion = Integer.parseInt(txtFlanc.getText());
        boolean DirectSearch = chkDirect.isSelected();
        boolean Translate = chkTranslate.isSelected();

        btnStart.setText("Ждите.....");

        btnStart.setEnabled(false);
        Display.setText("");
        SMS("Начало работы");
        academik = new Lev();

        String gene = academik.mDNA2(txtSEQ.getText());
        SMS("Длина последовательности для поиска " + gene.length() + " п.о.");

        String ish_protein = "";
        if (Translate) ish_protein = academik.translation(gene);

        BufferedReader buff;
        if (tFASTA.getText().endsWith(".gz")) buff = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(
                                new FileInputStream(tFASTA.getText())), "UTF-8"));

        else
        buff = new BufferedReader(new InputStreamReader(new FileInputStream(tFASTA.getText()), "UTF-8"));
        
        String line;

        int LinesCount = 0;
        int FastaCount = 0;
        try {
            while (buff.readLine() != null) LinesCount++;
        } finally {
            buff.close();
        }


        PB.setMinimum(0);
        PB.setMaximum(LinesCount);
        PB.setValue(0);
        SMS("Исходный файл: " + LinesCount + " строк \r\n");

        String fileSeparator = FileSystems.getDefault().getSeparator();
        String OutFileName = props.getProperty("fasta-dir") + fileSeparator + txtName.getText();
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(OutFileName + ".fasta"), "UTF-8");
        OutputStreamWriter osw_tsv = new OutputStreamWriter(new FileOutputStream(OutFileName + ".tsv"), "UTF-8");

        osw_tsv.write("Name\tpercent\tDNA Len\tDNA seq");
        if (Translate) osw_tsv.write("\tprotein percent\tprotein Len\tprotein seq");
        OutputStreamWriter osw_flanc = null;
        if (FlancRegion > 0) {
            osw_tsv.write("\tFragmentWithFlanc\tLeftFlancRegion\tRightFlancRegion");
            osw_flanc = new OutputStreamWriter(new FileOutputStream(OutFileName + "_flanc.fasta"), "UTF-8");
        }
        osw_tsv.write("\n");

        OutputStreamWriter osw_protein = null;
        if (Translate)
            osw_protein = new OutputStreamWriter(new FileOutputStream(OutFileName + "_protein.fasta"), "UTF-8");

        int Found = 0;
        String FastaName = "";
        StringBuilder Bish_dna = new StringBuilder();
         if (tFASTA.getText().endsWith(".gz")) buff = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(
                                new FileInputStream(tFASTA.getText())), "UTF-8"));

        else
        buff = new BufferedReader(new InputStreamReader(new FileInputStream(tFASTA.getText()), "UTF-8"));
        
        try {
        // The first line is read before the loop, and each pass reads the next line at its end, so
        // the loop stops as soon as readLine returns null.
        line = buff.readLine();
        while (line != null) {
            if (line.indexOf(">") > -1) {

                if (FastaName != "" && Bish_dna.length() > 1) {
                    FastaCount++;
                    String ish_dna = Bish_dna.toString();
                    Bish_dna = new StringBuilder();
                   
                    System.out.println(FastaCount + "\t" + FastaName+"\t"+ish_dna.length());
                    academik.HASH_dna_2(ish_dna);

                    String tmp = "";

                    if (DirectSearch)
                        tmp = ish_dna;
                    else {
                        // Either step can return one character or fewer, and then the record is
                        // not aligned.
                        tmp = academik.PreFindHASH_2(ish_dna, gene, 20, 200);
                        if (tmp.length() > 1) tmp = academik.BeginEndCompar(tmp, gene, 40, false);
                    }
                    if (tmp.length() > 1) {
                        academik.SWA_cut_zond(tmp, gene, 10, 0, 10, 4, 0.5);
                        tmp = academik.dna_out;
                        if (academik.percent >= MinSovp) {
                            // The reported length is that of the raw alignment output, taken
                            // before mDNA2. The files get the text after mDNA2.
                            SMS(FastaName + " - найдено, " + tmp.length() + " п.о.");
                            SMS("");
                            String dna_new = academik.mDNA2(tmp);
                            osw.write(">" + FastaName + '\n');
                            osw.write(dna_new + '\n');
                            osw_tsv.write(FastaName + "\t" + academik.str_percent + "\t" + dna_new.length() + "\t" + dna_new);
                            if (Translate) {
                                String protein = academik.translation(dna_new);
                                academik.SWA_direct_protein(ish_protein, protein, 10, 0, 12, 1, 0.5);
                                osw_tsv.write("\t" + academik.str_percent + "\t" + protein.length() + "\t" + protein);
                                osw_protein.write(">" + FastaName + '\n');
                                osw_protein.write(protein + '\n');
                            }
                            if (FlancRegion > 0) {
                                int begin = ish_dna.indexOf(dna_new);
                                if (begin == -1) {
                                    ish_dna = academik.CompPal(ish_dna);
                                    begin = ish_dna.indexOf(dna_new);
                                }

                                int end = begin + dna_new.length();
                                int bb = begin - FlancRegion;
                                if (bb < 0) bb = 0;
                                int ee = end + FlancRegion;
                                if (ee > ish_dna.length()) ee = ish_dna.length();
                                String WithFlanc = ish_dna.substring(bb, ee);

                                osw_tsv.write("\t" + WithFlanc);
                                osw_tsv.write("\t" + ish_dna.substring(bb, begin));
                                osw_tsv.write("\t" + ish_dna.substring(end, ee));

                                osw_flanc.write(">" + FastaName + '\n');
                                osw_flanc.write(WithFlanc + '\n');
                            }
                            osw_tsv.write("\n");
                            Found++;
                        }
                    }
                }
                // The header without its '>' characters, cleaned by mTNR, names the record
                // gathered next.
                FastaName = mTNR(line.replace(">", ""));
                
            } else {
                Bish_dna.append(academik.mDna(line));
            }
            // The progress bar is changed directly, so on a worker thread this would reach Swing
            // from outside the event thread.
            PB.setValue(PB.getValue() + 1);
            line = buff.readLine();
        }
        } finally {
        buff.close();

        osw.flush();
        osw.close();
        osw = null;

        osw_tsv.flush();
        osw_tsv.close();
        osw_tsv = null;

        if (Translate) {
            osw_protein.flush();
            osw_protein.close();
            osw_protein = null;
        }
        if (FlancRegion > 0) {
            osw_flanc.flush();
            osw_flanc.close();
            osw_flanc = null;
        }
        }

        SMS("Готово!");
        SMS("Найдено "+Found+" из "+FastaCount);
        SMS("Итоговый файл: " + OutFileName);
        SMS("");

        PB.setValue(0);
        btnStart.setText("Начать работу");
        btnStart.setEnabled(true);
    }

    /**
     * Turns the last alignment held in academik (dna_out, palki, zond_out) into text. Mode "100"
     * or "100/10" makes blocks of 100 characters with three rows each and a blank line between
     * blocks. "100/10" also adds a space after every 10 characters. Mode "line" gives three
     * unwrapped rows and resizes the window. Any other mode returns an empty string.
     */
    String Display(String mode) {
        String ttt = "";
        int lrez;
        if (mode.equals("100/10") || mode.equals("100")) {
            String p10 = (mode.equals("100/10")) ? " " : "";
            int i = 0;
            lrez = academik.dna_out.length();
            // 120 spaces of padding let the last block read a full 100 characters. Example:
            // dna_out of length 250 gives blocks at 0, 100 and 200, and the last block reads
            // characters 200 to 300 of a 370-character string, so its end is filled with spaces.
            String space120 = "                                                                                                                        ";
            String r1, r2, r3;
            r1 = academik.dna_out + space120;
            r2 = academik.palki + space120;
            r3 = academik.zond_out + space120;
            String rez1, rez2, rez3;
            // A do-while, so even an empty dna_out gives one block, cut from the padding alone.
            do {
                rez1 = " ";
                rez2 = " ";
                rez3 = " ";

                for (int ii = 0; ii < 100; ii += 10) {
                    // Each group is 10 characters taken at offset i+ii, so ten groups cover the
                    // 100 characters of a block, and every row begins with a single space.
                    rez1 += r1.substring(i + ii, i + ii + 10) + p10;
                    rez2 += r2.substring(i + ii, i + ii + 10) + p10;
                    rez3 += r3.substring(i + ii, i + ii + 10) + p10;
                }
                ttt += rez1 + "\r\n";
                ttt += rez2 + "\r\n";
                ttt += rez3 + "\r\n";
                ttt += "\r\n";
                i += 100;
            } while (i < lrez);
        } else if (mode.equals("line")) {
            ttt += "\r\n" + academik.dna_out + "\r\n";
            ttt += academik.palki + "\r\n";
            ttt += academik.zond_out + "\r\n";
            ttt += "\r\n";
            // Only "line" mode resizes the frame, setting it to 1050 by 300 at position 100,100 to
            // fit the long rows.
            this.setBounds(100, 100, 1050, 300);
        }
        return ttt;
    }

    /**
     * Looks for the probe zond in dna. It clears academik's result fields first, so a failed
     * search cannot return values from an earlier alignment. On a match it returns the aligned DNA
     * after mDna. Otherwise it returns one 'Z' for every character of the probe, so "ACGT" gives
     * "ZZZZ". In either case every '*' becomes 'Z'.
     */
    private String FindSeq(String dna, String zond) {
        boolean yes = false;
        academik.dna_out = "";
        academik.palki = "";
        academik.zond_out = "";
        academik.percent = 0;
        String found = polyX(zond.length(), "Z");

        // The prefilter is run with 50 and 400 here. The threshold is MinSovp, which is 0 until
        // ExtractFragment has parsed the percent field.
        String tmp = academik.PreFindHASH_2(dna, zond, 50, 400);
        if (tmp.length() > 1) tmp = academik.BeginEndCompar(tmp, zond, 40, false);

        if (tmp.length() > 1) {
            academik.Lev(tmp, zond);
            tmp = academik.dna_out;
            if (academik.percent >= MinSovp) {
                found = academik.mDna(academik.dna_out);
                yes = true;
            }
        }
        found = found.replace('*', 'Z');
        // When nothing is found the probe is printed to standard output with two blank lines
        // before and after it.
        if (!yes) {
            System.out.println();
            System.out.println();
            System.out.println(zond);
            System.out.println();
            System.out.println();
        }
        return found;
    }

    /**
     * Joins count copies of x. Example: 3 and "Z" give "ZZZ", and a count of 0 or less gives an
     * empty string.
     */
    String polyX(int count, String x) {
        String rez = "";
        for (int i = 0; i < count; i++) rez += x;
        return rez;
    }

    /**
     * Every message is put after a line break, so after the pane is cleared its text begins with
     * an empty line. Moving the caret to the end keeps the newest message in view.
     */
    void SMS(String sms) {

        InGUI(() -> {
            Display.setText(Display.getText() + "\r\n" + sms);
            Display.setCaretPosition(Display.getDocument().getLength());
        });

    }

    /**
     * On the event thread the change is made at once; from the search worker it is handed to the
     * event thread.
     */
    void InGUI(Runnable change) {
        if (SwingUtilities.isEventDispatchThread()) change.run();
        else SwingUtilities.invokeLater(change);
    }

    /**
     * A failed run is logged, its error is shown in the message pane and the start button is
     * given back.
     */
    void ShowError(Throwable ex) {
        Logger.getLogger(ExtractorForm.class.getName()).log(Level.SEVERE, null, ex);
        SMS("Ошибка: " + ex);
        // The button is changed directly. Both callers run on the event thread: the debug branch
        // of the start handler and the worker's done().
        btnStart.setText("Начать работу");
        btnStart.setEnabled(true);
    }

    /**
     * Removes carriage returns, line feeds, tabs and NUL characters. This keeps a record name from
     * breaking the FASTA headers and TSV columns it is written into. Example: "seq1\tx" becomes
     * "seq1x".
     */
    public static String mTNR(String txt) {
        txt = txt.replaceAll("\r", "");
        txt = txt.replaceAll("\n", "");
        txt = txt.replaceAll("\t", "");
        txt = txt.replaceAll("\0", "");
        return txt;
    }

    /**
     * Settings live in MideRex.ini in the current working directory.
     */
    void LoadProp() throws FileNotFoundException, IOException {
        String sFileName = "MideRex.ini";

        String sDirSeparator = System.getProperty("file.separator");
        java.io.File currentDir = new java.io.File(".");
        // The path is built from the canonical form of ".", so it depends on the directory the
        // program was started from, not on where the program's files are.
        String sFilePath = currentDir.getCanonicalPath() + sDirSeparator + sFileName;

        // Any IOException, a missing file among them, leads to writing a new file with both keys
        // set to empty strings. Properties read successfully are merged into the static props, and
        // keys absent from the file keep the values they had.
        try {
            java.io.InputStream is = new java.io.FileInputStream(sFilePath);
            props.load(is);
            is.close();
        } catch (IOException ex) { //файла настроек нет - создаём его с пустыми значениями
            java.io.OutputStream os = new java.io.FileOutputStream(sFilePath);
            props.setProperty("fasta-file", "");
            props.setProperty("fasta-dir", "");
            props.store(os, null);
            os.close();
        }

    }

    /**
     * Overwrites the settings file with every property in props, including the values read by
     * LoadProp and those set by the file chooser.
     */
    void SaveProp() throws FileNotFoundException, IOException {
        String sFileName = "MideRex.ini";
        String sDirSeparator = System.getProperty("file.separator");
        java.io.File currentDir = new java.io.File(".");
        String sFilePath = currentDir.getCanonicalPath() + sDirSeparator + sFileName;
        java.io.OutputStream os = new java.io.FileOutputStream(sFilePath);
        props.store(os, null);
        os.close();
    }

    /**
     * Replaced by a new Lev on each run and on each CompPal click. Display and FindSeq read the
     * result fields of whichever instance is current at that moment.
     */
    Lev academik;

    int MinSovp;
    
    StringBuilder rez;
    // Variables declaration - do not modify                     
    private javax.swing.JTextPane Display;
    /**
     * ExtractFragment sets its maximum to the number of lines in the input file and advances it by
     * one step for each line read.
     */
    private javax.swing.JProgressBar PB;
    private javax.swing.JButton btnClear;
    private javax.swing.JButton btnCompPal;
    private javax.swing.JButton btnStart;
    private javax.swing.JCheckBox chkDebugger;
    private javax.swing.JCheckBox chkDirect;
    private javax.swing.JCheckBox chkTranslate;
    private javax.swing.JButton jButton3;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jsp;
    private javax.swing.JTextField tFASTA;
    private javax.swing.JTextField txtFlanc;
    private javax.swing.JTextField txtName;
    private javax.swing.JTextField txtPercent;
    private javax.swing.JTextArea txtSEQ;
    // End of variables declaration                   
}
