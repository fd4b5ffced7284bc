/*
 * Checks that PairedString keeps field/value pairs in put order and counts them.
 */
package net.evsatro.vulcan.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Field/value pairs are read back by index.
 */
public class PairedStringTest {

  @Test
  public void readsPairsBackByIndex() {
    PairedString pairs = new PairedString();
    pairs.put("name", "alpha");
    pairs.put("pin", "1234");
    assertEquals(2, pairs.getSize());
    // Index 1 is the second put, so the pair indexes follow insertion order.
    assertEquals("pin", pairs.getField(1));
    assertEquals("1234", pairs.getValue(1));
    assertEquals("alpha", pairs.getValue(0));
  }
}
