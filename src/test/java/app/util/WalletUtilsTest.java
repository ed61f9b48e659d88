/*
 * Pins down WalletUtils' pure helpers through fixed inputs and outputs: amount formatting per
 * currency, splitting e-mail addresses, and mapping paths to file-type codes, MIME types, folders
 * and display names.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletUtilsTest {

    @Test
    public void amountsShowWholePointsWithSeparatorsAndCoinsFlooredToCents() {
        // Point amounts drop the fraction toward zero, so 1234567.89 gives 1,234,567 and -1234.5
        // gives -1,234. The currency name matches regardless of case.
        assertEquals("1,234,567", WalletUtils.formatAmountForCurrency("X Point", 1234567.89));
        assertEquals("-1,234", WalletUtils.formatAmount("x point", -1234.5));
        // Coin amounts floor to two decimals: 12.349 gives 12.34, and -1.231 goes down to -1.24,
        // not toward zero.
        assertEquals("12.34", WalletUtils.formatAmountForCurrency("USDT", 12.349));
        assertEquals("-1.24", WalletUtils.formatAmountForCurrency("USDT", -1.231));
        // A string that already holds a fraction comes back unchanged.
        assertEquals("1234.5", WalletUtils.addThousandsSeparators("1234.5"));
    }

    @Test
    public void emailSplitsIntoLocalPartAndDomain() {
        // Spaces around either part of the address are trimmed, and a null address gives an empty
        // domain.
        assertEquals("alice", WalletUtils.getLocalPart(" alice @r9x888.ix"));
        assertEquals("r9x888.ix", WalletUtils.getDomainFromEmail("alice@ r9x888.ix "));
        assertEquals("", WalletUtils.getDomainFromEmail(null));
        assertTrue(WalletUtils.isValidEmail("alice@r9x888.ix"));
        assertFalse(WalletUtils.isValidEmail("alice"));
        assertTrue(WalletUtils.isR2DropPeer("x@r2drop.example"));
        assertFalse(WalletUtils.isR2DropPeer("x@r9x888.ix"));
    }

    @Test
    public void fileTypeComesFromTheLowerCasedSuffix() {
        // Suffix case does not matter, and a null path gets the same code as the .txt file.
        assertEquals(1, WalletUtils.getFileTypeFromPath("a/Report.PDF"));
        assertEquals(2, WalletUtils.getFileType("photo.jpeg"));
        assertEquals(3, WalletUtils.getFileTypeFromPath("clip.mov"));
        assertEquals(4, WalletUtils.getFileTypeFromPath("voice.aac"));
        assertEquals(6, WalletUtils.getFileTypeFromPath("sheet.xlsx"));
        assertEquals(5, WalletUtils.getFileTypeFromPath("notes.txt"));
        assertEquals(5, WalletUtils.getFileTypeFromPath(null));
        // A trailing .link is looked past to the suffix before it, and a path ending in mediaFiles
        // counts as a folder.
        assertEquals("image/jpeg", WalletUtils.getFileMimeType("secret/photo.JPG.link"));
        assertEquals("folder", WalletUtils.getFileMimeType("secret/mediaFiles"));
        assertEquals("mediaFiles", WalletUtils.getFolderNameForMimeType(WalletUtils.getMimeType("a.png")));
        assertEquals("documentsFiles", WalletUtils.getFolderNameForMimeType(WalletUtils.getMimeType("a.mp4")));
        // Everything up to and including the underscore is dropped from the shown name.
        assertEquals("report.pdf", WalletUtils.getDisplayFileName("ab12>s3p2p_report.pdf"));
    }
}
