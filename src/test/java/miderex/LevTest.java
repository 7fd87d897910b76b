/*
 * Unit tests of Lev's alignment output fields and of how it handles odd letters, using random DNA
 * from SearchTest.dna.
 */
package miderex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevTest {

    Lev lev = new Lev();

    @Test
    public void partOfALongQueryScoresAgainstTheWholeQuery() {
        String gene = SearchTest.dna(400);
        // All 200 letters match zond exactly, and SWA_direct divides them by max(200, 400) = 400,
        // which gives 50.
        lev.SWA_direct(gene.substring(0, 200), gene, 10, 0, 10, 4, 0.5);
        assertEquals(gene.substring(0, 200), lev.dna_out);
        assertEquals(50, lev.percent);
        assertEquals("50", lev.str_percent);
    }

    @Test
    public void gapsKeepTheThreeLinesAligned() {
        String gene = SearchTest.dna(120);
        lev.SWA_direct(gene.substring(0, 60) + gene.substring(63), gene, 10, 0, 10, 4, 0.5);
        assertEquals(gene.substring(0, 60) + "---" + gene.substring(63), lev.dna_out);
        assertEquals(gene, lev.zond_out);
        assertEquals("|".repeat(60) + "   " + "|".repeat(57), lev.palki);
        // 117 identical columns out of 120: 11700 / 120 is 97 in integer division.
        assertEquals(97, lev.percent);
    }

    @Test
    public void awkwardLettersArePassedThrough() {
        assertEquals("**NXACGT", lev.CompPal("ACGTXN**"));
        // ATG is M, TAG is '*', ANT and NNN are X, and the trailing GC is dropped.
        assertEquals("M*XX", lev.translation("ATGTAGANTNNNGC"));
        assertEquals("AC*GT", lev.mDna(" ac*g-t1"));
        assertEquals("ACGT", lev.mDNA2(" ac*g-t1\r\n"));
    }
}
