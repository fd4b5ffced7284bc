/*
 * Keeps field and value strings in two parallel lists in insertion order, so index i of one
 * belongs with index i of the other. Duplicate fields are kept as separate entries.
 */
package net.evsatro.vulcan.common;

import java.util.ArrayList;

/**
 * A pair of Strings value, pairedString.getValue(int i) will return the value
 * for the given field in pairedString.getField(int i).
 *
 */
public class PairedString {

  private ArrayList<String> fields = null;
  private ArrayList<String> values = null;

  public PairedString() {
    this(10);
  }

  public PairedString(int initialCapacity) {
    fields = new ArrayList<String>(initialCapacity);
    values = new ArrayList<String>(initialCapacity);
  }

  /**
   * Adding to both lists together keeps the pairing; getFields and getValues return the lists
   * themselves, so changes made through them bypass it.
   */
  public final void put(String field, String value) {
    fields.add(field);
    values.add(value);
  }

  public final String getField(int index) {
    return fields.get(index);
  }

  public final String getValue(int index) {
    return values.get(index);
  }

  public final ArrayList<String> getFields() {
    return fields;
  }

  public final ArrayList<String> getValues() {
    return values;
  }

  /**
   * Counts pairs by the fields list, which is correct only while both lists have equal length.
   */
  public final int getSize() {
    return fields.size();
  }

}
