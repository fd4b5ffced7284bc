/*
 * Checks CreateChecksum and VerifyChecksum end to end on files in a temporary folder: seal writes
 * plain lines and runs the sealer's main, and verify reads the result back through verifyFile. The
 * tests pin down the sealed layout, failure on a wrong PIN or an edited line, that a short PIN
 * matches its zero-padded form, and the errors raised for bad PINs and unsealed input.
 */
package com.telnenia.tbcb.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Seals files with CreateChecksum and checks them with VerifyChecksum.
 */
public class ChecksumToolsTest {

  /**
   * Each test gets a fresh folder that is removed afterwards, so sealed files never leak between
   * tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File seal(String pin, String... lines) throws Exception {
    File in = folder.newFile();
    Files.write(in.toPath(), List.of(lines));
    // The output sits beside the input with a ".sealed" suffix, and is passed to main as the
    // second argument after the input path and before the PIN.
    File out = new File(folder.getRoot(), in.getName() + ".sealed");
    CreateChecksum.main(new String[] { in.getPath(), out.getPath(), pin });
    return out;
  }

  private static boolean verify(File sealed, String pin) throws Exception {
    try (BufferedReader br = new BufferedReader(new FileReader(sealed))) {
      // The file's byte length is passed along with the reader, and try-with-resources closes the
      // reader even when verifyFile throws.
      return VerifyChecksum.verifyFile(br, sealed.length(), pin);
    }
  }

  @Test
  public void sealsAndVerifiesFile() throws Exception {
    File sealed = seal("1234", "alpha", "  beta  ", "gamma");
    String text = Files.readString(sealed.toPath());
    // Each marker line is followed by a space, 64 hex digits of either case, which is 32 bytes,
    // and CRLF.
    String hex = " [0-9a-fA-F]{64}\r\n";
    // Inner spaces in "  beta  " survive sealing, and every line ends in CRLF whatever separator
    // Files.write used.
    assertTrue(text, text.matches("\\[SBC0200\\]" + hex
      + "alpha\r\n  beta  \r\ngamma\r\n\\[EBC0200\\]" + hex));
    assertTrue(verify(sealed, "1234"));
  }

  @Test
  public void changedLineOrWrongPinFails() throws Exception {
    File sealed = seal("1234", "alpha", "beta");
    assertFalse(verify(sealed, "4321"));
    String text = Files.readString(sealed.toPath());
    Files.writeString(sealed.toPath(), text.replace("beta", "betA"));
    assertFalse(verify(sealed, "1234"));
  }

  @Test
  public void shortPinMatchesZeroPaddedPin() throws Exception {
    // A PIN of "42" must seal the same way as "000042", so short PINs are treated as left-padded
    // with zeros to six digits.
    assertTrue(verify(seal("42", "alpha"), "000042"));
  }

  @Test
  public void rejectsBadPinAndMissingHeader() throws Exception {
    File plain = folder.newFile();
    Files.writeString(plain.toPath(), "alpha\r\n");
    // "12a" is not all digits and "1234567" has seven digits; digest and verify must both reject
    // each with "Invalid salt", so verify checks the PIN before it finds the missing header.
    for (String pin : new String[] { "12a", "1234567" }) {
      Exception ex = assertThrows(Exception.class, () -> CreateChecksum.digest(
        new BufferedReader(new StringReader("alpha")), 5L, pin));
      assertEquals("Invalid salt", ex.getMessage());
      ex = assertThrows(Exception.class, () -> verify(plain, pin));
      assertEquals("Invalid salt", ex.getMessage());
    }
    Exception ex = assertThrows(Exception.class, () -> verify(plain, "1234"));
    assertEquals("Invalid file format", ex.getMessage());
    File sealed = seal("1234", "alpha");
    String text = Files.readString(sealed.toPath());
    // main with a bad PIN must neither throw nor overwrite an existing sealed file, which the next
    // line checks byte for byte.
    CreateChecksum.main(new String[] { plain.getPath(), sealed.getPath(), "12a" });
    assertEquals(text, Files.readString(sealed.toPath()));
  }
}
