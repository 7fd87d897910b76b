package miderex;

import java.util.Arrays;

/**
 * The sequence engine of the form: cleaning, reverse complement, translation, the k-mer prefilter
 * and the alignments. Every alignment leaves its result in dna_out, palki, zond_out, percent and
 * str_percent.
 */
public class Lev {

    // The last alignment: the aligned part of dna, '|' where both letters are equal, the aligned
    // part of zond. A gap is '-'.
    String dna_out = "";
    String palki = "";
    String zond_out = "";
    // Identical columns on the 0-100 scale of the "Min %" field, and the same as text.
    int percent = 0;
    String str_percent = "0";

    // The prefilter works with k-mers of K letters and counts hits in diagonal bands of BAND
    // letters.
    static final int K = 8;
    static final int BAND = 100;
    // The index of HASH_dna_2: head[kmer] is the last position of that k-mer, next[position] the
    // one before it, -1 ends the chain.
    int[] head = new int[1 << (2 * K)];
    int[] next = new int[0];

    // The standard genetic code, codons in TCAG order.
    static final String CODE = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";

    /**
     * A FASTA sequence line in upper case, with only the letters and '*' kept.
     */
    String mDna(String line) {
        StringBuilder rez = new StringBuilder();
        for (char c : line.toUpperCase().toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || c == '*') rez.append(c);
        }
        return rez.toString();
    }

    /**
     * The query, or an aligned dna_out, in upper case with only the letters kept: the same letters
     * as mDna keeps, so a cleaned hit is found again in the record.
     */
    String mDNA2(String text) {
        return mDna(text).replace("*", "");
    }

    /**
     * Reverse complement: A and T, C and G swap, every other character is kept.
     */
    String CompPal(String dna) {
        StringBuilder rez = new StringBuilder(dna.length());
        for (int i = dna.length() - 1; i >= 0; i--) {
            char c = dna.charAt(i);
            // The index in ACGT picks the partner in TGCA, so A and T, C and G swap. The loop runs
            // backwards to reverse the order.
            int n = "ACGT".indexOf(c);
            rez.append(n < 0 ? c : "TGCA".charAt(n));
        }
        return rez.toString();
    }

    /**
     * Codons from the first letter. A stop codon is '*', a codon with a letter other than ACGT is
     * 'X', one or two letters left at the end are dropped.
     */
    String translation(String dna) {
        StringBuilder rez = new StringBuilder();
        for (int i = 0; i + 3 <= dna.length(); i += 3) {
            int codon = 0;
            // After a letter outside TCAG, codon stays -1 and the rest of the codon is not read.
            // ATG is 2*16 + 0*4 + 3 = 35, and CODE[35] is 'M'.
            for (int j = i; j < i + 3 && codon >= 0; j++) {
                int n = "TCAG".indexOf(dna.charAt(j));
                codon = n < 0 ? -1 : codon * 4 + n;
            }
            rez.append(codon < 0 ? 'X' : CODE.charAt(codon));
        }
        return rez.toString();
    }

    /**
     * The k-mer starting at position p as a number, or -1 when it holds a letter other than ACGT.
     */
    int kmer(String s, int p) {
        int code = 0;
        for (int i = p; i < p + K; i++) {
            int n = "ACGT".indexOf(s.charAt(i));
            if (n < 0) return -1;
            // Base 4 in ACGT order, 2 bits a letter, so the code stays below head.length. AAAAAAAC
            // gives 1.
            code = code * 4 + n;
        }
        return code;
    }

    /**
     * Indexes every k-mer of dna with its positions, for PreFindHASH_2.
     */
    void HASH_dna_2(String dna) {
        // head is reused from record to record. Without the reset it would point at positions of
        // the last record, out of range of the new next.
        Arrays.fill(head, -1);
        next = new int[dna.length()];
        // Each chain lists positions from last to first. A k-mer with a letter outside ACGT is
        // left out of the index.
        for (int p = 0; p + K <= dna.length(); p++) {
            int code = kmer(dna, p);
            if (code < 0) continue;
            next[p] = head[code];
            head[code] = p;
        }
    }

    /**
     * Looks up the k-mers of zond and of its reverse complement in the index of dna. When at least
     * MinHits of them fall in one diagonal band (two neighbouring bands of BAND letters) on one
     * strand, the stretch of dna where zond would lie there is returned with Margin letters more on
     * either side, in zond's orientation. Otherwise the result is "".
     */
    String PreFindHASH_2(String dna, String zond, int MinHits, int Margin) {
        int len = zond.length();
        // A hit's diagonal p - q + len runs from K to below dna.length + len. This covers every
        // band plus one more for the pair b, b+1. dna 1000 and len 300 give 15.
        int bands = (dna.length() + len) / BAND + 2;
        String[] strands = {zond, CompPal(zond)};
        int best = 0, bestStrand = 0, bestBand = 0;
        for (int s = 0; s < 2; s++) {
            int[] count = new int[bands];
            for (int q = 0; q + K <= len; q++) {
                int code = kmer(strands[s], q);
                // Adding len keeps the diagonal non-negative, since q reaches len - K.
                for (int p = code < 0 ? -1 : head[code]; p >= 0; p = next[p]) count[(p - q + len) / BAND]++;
            }
            for (int b = 0; b + 1 < bands; b++) {
                // Strict >: on a tie the forward strand and the lowest band win. With MinHits 0 or
                // less nothing is rejected, even with no hits.
                if (count[b] + count[b + 1] > best) {
                    best = count[b] + count[b + 1];
                    bestStrand = s;
                    bestBand = b;
                }
            }
        }
        if (best < MinHits) return "";
        // The two bands cover zond starts from bestBand*BAND - len to (bestBand+2)*BAND - len, so
        // the stretch holds the whole of zond. bestBand 4, len 300 and Margin 50 give 50 to 650.
        int from = Math.max(0, bestBand * BAND - len - Margin);
        int to = Math.min(dna.length(), (bestBand + 2) * BAND + Margin);
        String rez = dna.substring(from, to);
        // On the second strand the hits belong to zond's reverse complement, so the stretch is
        // turned round to read as zond.
        return bestStrand == 0 ? rez : CompPal(rez);
    }

    /**
     * Finds where the first len letters of zond and its last len letters fit dna best, and returns
     * dna from the start of the first to the end of the second, or "" when the end falls before the
     * start. With Print set, the two positions are printed to the console.
     */
    String BeginEndCompar(String dna, String zond, int len, boolean Print) {
        len = Math.min(len, zond.length());
        int begin = BestFit(dna, zond.substring(0, len));
        // The end is the position after the last letter of the second fit.
        int end = BestFit(dna, zond.substring(zond.length() - len)) + len;
        if (Print) System.out.println(begin + "\t" + end);
        // end < begin when the tail of zond fits before its head, as in a record with its two
        // halves swapped.
        return end < begin ? "" : dna.substring(begin, end);
    }

    /**
     * The first position in dna where piece has the most equal letters.
     */
    int BestFit(String dna, String piece) {
        int best = -1, rez = 0;
        for (int i = 0; i + piece.length() <= dna.length(); i++) {
            int same = 0;
            for (int j = 0; j < piece.length(); j++) {
                if (dna.charAt(i + j) == piece.charAt(j)) same++;
            }
            // Strict > keeps the first of equal fits. When no position is tried, 0 is returned.
            if (same > best) {
                best = same;
                rez = i;
            }
        }
        return rez;
    }

    /**
     * Smith-Waterman local alignment of dna against zond. An equal letter scores Match, a
     * different one loses Mismatch * Match; no cell falls below Floor (0 makes it local); a gap
     * costs GapOpen for its first letter and GapExt for each further one. percent counts the
     * identical columns against the larger of the column count and zond's length.
     */
    void SWA_direct(String dna, String zond, int Match, int Floor, int GapOpen, int GapExt, double Mismatch) {
        // Mismatch is a fraction of Match: Match 10 and Mismatch 0.5 take 5 off for each different
        // letter.
        int same = Align(dna, zond, Match, Mismatch * Match, Floor, GapOpen, GapExt, true);
        // 200 identical columns against a 400-letter zond give 50, not 100.
        SetPercent(same, Math.max(dna_out.length(), zond.length()));
    }

    /**
     * SWA_direct for two amino-acid sequences.
     */
    void SWA_direct_protein(String dna, String zond, int Match, int Floor, int GapOpen, int GapExt, double Mismatch) {
        SWA_direct(dna, zond, Match, Floor, GapOpen, GapExt, Mismatch);
    }

    /**
     * SWA_direct, with percent counted over the aligned part of zond only.
     */
    void SWA_cut_zond(String dna, String zond, int Match, int Floor, int GapOpen, int GapExt, double Mismatch) {
        int same = Align(dna, zond, Match, Mismatch * Match, Floor, GapOpen, GapExt, true);
        SetPercent(same, dna_out.length());
    }

    /**
     * Global alignment with unit costs for a mismatch and for each gap letter (Levenshtein).
     */
    void Lev(String dna, String zond) {
        // Match 0, Mismatch 1 and a cost of 1 for each gap letter. Floor is unused because the
        // alignment is global.
        int same = Align(dna, zond, 0, 1, 0, 1, 1, false);
        SetPercent(same, dna_out.length());
    }

    void SetPercent(int same, int of) {
        // Integer division rounds down: 117 of 120 gives 97. An empty alignment gives 0.
        percent = of == 0 ? 0 : same * 100 / of;
        str_percent = String.valueOf(percent);
    }

    /**
     * Alignment with affine gaps (Gotoh). Local: no cell falls below Floor and the best cell ends
     * the alignment; global: it runs from end to end. Fills dna_out, palki and zond_out and
     * returns the number of identical columns.
     */
    int Align(String dna, String zond, double Match, double Mismatch, double Floor, double GapOpen, double GapExt, boolean Local) {
        int n = dna.length(), m = zond.length();
        double inf = Double.NEGATIVE_INFINITY;
        // H: best score of a cell; F: ending in a gap in zond; E: ending in a gap in dna. way holds
        // for each cell where H came from (0 start, 1 diagonal, 2 E, 3 F) and whether E (4) and F
        // (8) extend a gap.
        double[] H = new double[m + 1];
        double[] F = new double[m + 1];
        // way grows with n * m, while H and F keep only the previous row.
        byte[] way = new byte[(n + 1) * (m + 1)];
        double best = inf;
        int bi = n, bj = m;
        for (int i = 0; i <= n; i++) {
            // diag is H of the cell up and to the left; E is the gap state of the cell to the left
            // in this row.
            double diag = inf, E = inf;
            for (int j = 0; j <= m; j++) {
                double up = i > 0 ? H[j] : inf;
                int w = 0;
                double f = inf, e = inf;
                if (i > 0) {
                    f = Math.max(up - GapOpen, F[j] - GapExt);
                    // Extending must beat opening strictly; on a tie the gap opens here.
                    if (F[j] - GapExt > up - GapOpen) w |= 8;
                }
                if (j > 0) {
                    e = Math.max(H[j - 1] - GapOpen, E - GapExt);
                    if (E - GapExt > H[j - 1] - GapOpen) w |= 4;
                }
                // A local cell starts from Floor and, with w 0, ends the traceback there. A global
                // cell is reachable only from (0,0).
                double h = Local ? Floor : (i == 0 && j == 0 ? 0 : inf);
                if (i > 0 && j > 0) {
                    double d = diag + (dna.charAt(i - 1) == zond.charAt(j - 1) ? Match : -Mismatch);
                    if (d > h) { h = d; w |= 1; }
                }
                // Strict > in the order diagonal, E, F decides ties. (w & ~3) keeps the gap bits 4
                // and 8.
                if (e > h) { h = e; w = (w & ~3) | 2; }
                if (f > h) { h = f; w = (w & ~3) | 3; }
                way[i * (m + 1) + j] = (byte) w;
                // Saved before H[j] is overwritten, as the diagonal of the next cell.
                diag = up;
                H[j] = h;
                F[j] = f;
                E = e;
                // The first best cell in row order wins. A global alignment always ends at (n, m).
                if (Local && h > best) { best = h; bi = i; bj = j; }
            }
        }

        StringBuilder a = new StringBuilder(), p = new StringBuilder(), b = new StringBuilder();
        int i = bi, j = bj, state = 0, same = 0;
        while (true) {
            int w = way[i * (m + 1) + j];
            // Inside a gap the state comes from the extension bits, not from the cell's origin,
            // which can differ.
            if (state == 0) state = w & 3;
            if (state == 0) break;
            char x = state == 2 ? '-' : dna.charAt(i - 1);
            char y = state == 3 ? '-' : zond.charAt(j - 1);
            a.append(x);
            b.append(y);
            // Columns are compared as characters, so a gap column counts only if the other line
            // also holds '-'.
            p.append(x == y ? '|' : ' ');
            if (x == y) same++;
            if (state != 2) i--;
            if (state != 3) j--;
            // Stay in the gap while this cell's extension bit says it came from the gap's previous
            // letter. Otherwise read the next cell's origin.
            state = (state == 2 && (w & 4) != 0) || (state == 3 && (w & 8) != 0) ? state : 0;
        }
        dna_out = a.reverse().toString();
        palki = p.reverse().toString();
        zond_out = b.reverse().toString();
        return same;
    }
}
