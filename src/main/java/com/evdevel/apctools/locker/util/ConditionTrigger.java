/*
 * Describes one trigger as a type, an arbitrary value and a long that starts at Long.MAX_VALUE;
 * equality and hashing use all three.
 */
package com.evdevel.apctools.locker.util;

public class ConditionTrigger  {

  public String type;
  public long longValue;
  public Object value;

  public ConditionTrigger() {
    longValue = Long.MAX_VALUE;
  }
  @Override
  public boolean equals(Object o) {
    ConditionTrigger cp = (ConditionTrigger) o;
    // Equal only when both sides have non-null, matching type and value and the same longValue, so
    // a trigger with a null type or value never compares equal.
    if (type != null && value != null &&
            cp.type != null && cp.value != null
            && type.equals(cp.type) && value.equals(cp.value) &&
            cp.longValue == longValue
            ) {
      return true;
    }

    return false;
  }

  @Override
  public int hashCode() {
    int h = type != null ? type.hashCode() : 0;
    h = 31 * h + (value != null ? value.hashCode() : 0);
    // Folds the 64-bit long into an int by XOR of its high and low halves, as Long.hashCode does.
    h = 31 * h + (int) (longValue ^ (longValue >>> 32));
    return h;
  }
}
