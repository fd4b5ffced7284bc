/*
 * Checks a file produced by CreateChecksum. It takes the hex key from the header, recomputes the
 * salted content hash through CreateChecksum.digest with that key, and compares the resulting XOR
 * with the checksum stored in the footer. The PIN given in main must be the salt used at creation.
 */
package com.telnenia.tbcb.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import net.evsatro.vulcan.common.StringTools;

/**
 * The VerifyChecksum program is used along with CreateChecksum tool.
 * The logic to calculate key and checksum is identical.
 */
public class VerifyChecksum {

  /**
   * Verifies the checksum in an input file.
   * @param br BufferedReader to read from a file
   * @param siz Size of file
   * @param salt Salt value to add in the checksum calculation
   * @throws Exception Exception is being thrown
   * @return true, if verification is OK.
   */
  public static final boolean verifyFile(BufferedReader br, long siz, String salt)
  throws Exception {
    if (!StringTools.isNumeric(salt)) {
      throw new Exception("Invalid salt");
    } else if (salt.trim().length() > CreateChecksum.MAX_SALT_LENGTH) {
      throw new Exception("Invalid salt");
    }
    String paddedSalt = StringTools.ensureSufficientZeros(CreateChecksum.MAX_SALT_LENGTH, salt);

    //get key
    String header = br.readLine();
    // The header must be the very first line; anything else is reported as a format error rather
    // than a mismatch.
    if (header == null || !header.startsWith(CreateChecksum.START_OF_FILE)) {
      throw new Exception("Invalid file format");
    }
    int n = header.lastIndexOf("]");
    // The key is the text after the last ']', e.g. "[SBC0200] ab12" gives "ab12".
    String key = header.substring(n+1).trim();

    // Because a key is passed, digest packs it instead of calling createKey, so siz does not
    // affect the result; the padded salt passes the same checks again.
    String[] cryptoValues = CreateChecksum.digest(br, siz, paddedSalt, key);
    // A missing footer yields false rather than an exception.
    if (cryptoValues[2] == null) {
      return false;
    }
    n = cryptoValues[2].lastIndexOf("]");
    String checksum = cryptoValues[2].substring(n+1).trim();
    // The comparison ignores case, so hex digits written in either case match.
    return (checksum.equalsIgnoreCase(cryptoValues[1]));
  }

  public static void main (String[] args) {
    if (args.length < 2) {
      System.out.println("Required: [inputFile] [PIN]");
    } else {
      String in = args[0];
      String pin = args[1];

      BufferedReader br = null;
      try {
        //get the file
        File file = new File(in);
        br = new BufferedReader(new FileReader(file));

        //calculate checksum first
        boolean isMatched = VerifyChecksum.verifyFile(br, file.length(), pin);
        // A mismatch or missing footer prints false; bad salts and bad headers end in a stack
        // trace instead.
        System.out.println("Checksum matched?: " + isMatched);
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        if (br != null) {
          try { br.close(); } catch (Exception ignored) { }
          br = null;
        }
      }
    }
  }
}
