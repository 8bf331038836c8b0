/*
 * Lists the three tax classifications that determineTaxType can return, each with a fixed display
 * label returned by getLabel.
 */
package com.calbetra.securities.tax;

public enum TaxType {
  WITHHOLDING_TAX("Withholding Tax"),
  WITHOUT_WITHHOLDING_TAX("Without Withholding Tax"),
  DA_1_RU_1("DA-1/RU-1");
  
  private String label;
  
  TaxType(String label) {
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }
}
