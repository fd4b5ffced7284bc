/*
 * Wraps a text file between a header line carrying a random key and a footer line carrying a
 * salted checksum, so VerifyChecksum can later confirm the content. digest feeds the content lines
 * into a SHA-256 digest that was first primed with the salt. It then reuses the reset digest to
 * build a 32-byte key from the file size and random bytes, and stores the key XORed with the
 * content hash as the checksum. updateFile writes the header, the copied lines and the footer, and
 * main rewinds the input between the two passes.
 */
package com.telnenia.tbcb.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.SecureRandom;

import net.evsatro.vulcan.common.StringTools;

/**
 * The CreateChecksum creates a checksum entry.
 */
public class CreateChecksum {

  /**
   * Lines are matched by startsWith on these markers, so the key or checksum after them is free
   * text.
   */
  public static final String START_OF_FILE = "[SBC0200]";
  public static final String END_OF_FILE = "[EBC0200]";
  public static final String SECURE_RANDOM = "SHA1PRNG";
  public static final String DIGEST = "SHA-256";
  public static final int MAX_SALT_LENGTH = 6;

  /**
   * Records the file content and checksum into a file.
   * @param br Read the file content from a BufferedReader
   * @param bw Output the result to a BufferedWriter
   * @param key input key
   * @param checksum input checksum
   * @throws Exception Exception thrown
   */
  public static final void updateFile(BufferedReader br,
    BufferedWriter bw, String key, String checksum)
  throws Exception {

    //read every lines
    String rec = null;
    // Every line is written with CRLF whatever the input used; the checksum is unaffected because
    // createChecksum hashes lines without terminators.
    bw.write(START_OF_FILE + " " + key + "\r\n");
    while ( (rec = br.readLine()) != null) {
      bw.write(rec + "\r\n");
    }
    bw.write(END_OF_FILE + " " + checksum + "\r\n");
  }

  /**
   * Creates the key and checksum value from the file.
   * The headers and footers are excluded. The file is read line by line.
   * @param br Reader to read from a file
   * @param siz Size of file
   * @return Key and Checksum values are returned as they are unpacked and can
   * be stored in a flat file.
   * @throws Exception Exception is thrown
   */
  public static final String[] digest(BufferedReader br, long siz, String salt)
  throws Exception {
    // A null key makes the four-argument overload generate a fresh random key, so repeated calls
    // on the same file and salt give different key and checksum pairs.
    return digest(br, siz, salt, null);
  }

  /**
   * Creates the key and checksum value from the file.
   * The headers and footers are excluded. The file is read line by line.
   * @param br Reader to read from a file
   * @param siz Size of file
   * @param k Key to calculate the checksum
   * @return Key and Checksum values are returned as they are unpacked and can
   * be stored in a flat file.
   * @throws Exception Exception is thrown
   */
  protected static final String[] digest(BufferedReader br, long siz,
    String salt, String k)
  throws Exception {

    // The salt must be numeric and at most MAX_SALT_LENGTH characters after trimming, so "1234567"
    // is rejected; ensureSufficientZeros then normalises it against that length.
    if (!StringTools.isNumeric(salt)) {
      throw new Exception("Invalid salt");
    } else if (salt.trim().length() > MAX_SALT_LENGTH) {
      throw new Exception("Invalid salt");
    }
    String paddedSalt = StringTools.ensureSufficientZeros(MAX_SALT_LENGTH, salt);

    //calculate checksum first
    MessageDigest md = getDigest(paddedSalt);
    // result[0] is the content hash; result[1] is the trimmed footer line, or null when the input
    // has none.
    Object[] result = createChecksum(md, br);
    byte[] checksumBytes = (byte[])result[0];
    // Reset also discards the salt, so a generated key depends only on the size and the random
    // bytes fed by createKey on this same object.
    md.reset();

    //calculate the key
    byte[] keyBytes = (k == null) ? createKey(md, siz) : StringTools.packHex(k);

    //xor the result
    byte[] xored = new byte[keyBytes.length];
    // A generated key and the hash are both 32 bytes, the SHA-256 length. Each byte is XORed, e.g.
    // key 0x3c with hash 0xa5 gives 0x99; verifyFile repeats this with the stored key and compares
    // the result.
    for (int i = 0; i < keyBytes.length; i++) {
      xored[i] = (byte) (
        (keyBytes[i] & 0x000000ff) ^
        (checksumBytes[i] & 0x000000ff)
      );
    }

    //unpack the parts
    String key = StringTools.unpackHex(keyBytes);
    String checksum = StringTools.unpackHex(xored);
    // Index 0 is the hex key for the header, 1 the hex checksum for the footer, and 2 the footer
    // found in the input, if any.
    return new String[] { key, checksum, (String)result[1] };
  }


  private static final Object[] createChecksum(MessageDigest md,
    BufferedReader br)
  throws Exception {

    //read every line, and skip first and last line
    String rec = null;
    String footer = null;
    // Header lines are skipped wherever they appear, and reading stops at the first footer, so
    // later lines are never hashed. Each line is trimmed and fed with no separator between lines,
    // so surrounding whitespace does not change the checksum.
    while ( (rec = br.readLine()) != null) {
      if (rec.startsWith(START_OF_FILE)) {
        //do nothing here
      } else if (rec.startsWith(END_OF_FILE)) {
        footer = rec.trim();
        break;
      } else {
        md.update(StringTools.toByteArray(rec.trim()));
      }
    }
    return new Object[] { md.digest(), footer };
  }

  /**
   * Creates the key using the message digest and length.
   * @param md Message digest to perform calculation
   * @param siz of file
   * @return key bytes
   * @throws Exception Exception is thrown
   */
  private static final byte[] createKey(MessageDigest md, long siz)
  throws Exception {

    //add in length
    md.update(StringTools.toByteArray(Long.toString(siz)));

    //add in secure random
    SecureRandom random = SecureRandom.getInstance(SECURE_RANDOM);
    // Sixteen random bytes follow the decimal file size in the hash, so the key differs between
    // runs even for equal sizes.
    byte[] randomBytes = new byte[16];
    random.nextBytes(randomBytes);
    md.update(randomBytes);
    return md.digest();
  }

  /**
   * Creates a message digest calculator
   * @param salt salt value to add into the calculation
   * @return MessageDigest instance
   * @throws Exception Exception is thrown
   */
  protected static final MessageDigest getDigest(String salt)
  throws Exception {
    MessageDigest md = MessageDigest.getInstance(DIGEST);
    // The salt bytes go in first, so all content hashed later comes after them; callers receive a
    // digest already primed.
    md.update(StringTools.toByteArray(salt));
    return md;
  }

  public static void main (String[] args) {
    // Arguments are input path, output path and PIN, the PIN serving as the salt.
    if (args.length < 3) {
      System.out.println("Required: [inputFile] [outputFile] [PIN]");
    } else {
      String in = args[0];
      String out = args[1];
      String pin = args[2];

      String[] cryptoValues = null;
      FileInputStream fis = null;
      BufferedReader br = null;
      BufferedWriter bw = null;
      try {
        //get the file
        File file = new File(in);
        fis = new FileInputStream(file);
        br = new BufferedReader(new InputStreamReader(fis));

        //calculate checksum first
        cryptoValues = CreateChecksum.digest(br, file.length(), pin);
        // The reader is dropped without closing so that fis stays open for the second pass.
        br = null;
        bw = new BufferedWriter(new FileWriter(out));

        //re-read file, and do NOT exclude the first and last line
        System.gc();
        // The first reader consumed the stream and may have buffered ahead, so the channel is
        // rewound to zero and a new reader wraps fis to copy from the start.
        fis.getChannel().position(0L);
        br = new BufferedReader(new InputStreamReader(fis));
        // Any header or footer lines already in the input are copied unchanged.
        CreateChecksum.updateFile(br, bw, cryptoValues[0], cryptoValues[1]);
        System.out.println("File output to: " + args[1]);
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        // bw is closed first so the output is flushed. br, when set, wraps the same fis, and
        // errors from these closes are ignored.
        if (bw != null) {
          try { bw.close(); } catch (Exception ignored) { }
          bw = null;
        }
        if (fis != null) {
          try { fis.close(); } catch (Exception ignored) { }
          fis = null;
        }
        if (br != null) {
          try { br.close(); } catch (Exception ignored) { }
          br = null;
        }
      }
    }
  }
}
