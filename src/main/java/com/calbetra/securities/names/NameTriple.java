/*
 * Holds three strings that are given together to the constructor and can each be replaced later
 * with its own setter. Nothing is checked, so any of the three may be null.
 */
package com.calbetra.securities.names;

public class NameTriple {

  private String first;
  private String second;
  private String third;

  public NameTriple(String first, String second, String third) {
    super();
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public String getFirst() {
    return first;
  }

  public void setFirst(String first) {
    this.first = first;
  }

  public String getSecond() {
    return second;
  }

  public void setSecond(String second) {
    this.second = second;
  }

  public String getThird() {
    return third;
  }

  public void setThird(String third) {
    this.third = third;
  }
}
