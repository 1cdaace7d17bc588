/*
 * Three call modes, sync, async and fasync, whose value() returns the same text as the constant's
 * name.
 */
package com.drarenor.app.eai;

public enum DigiType {
  sync("sync"),
  async("async"),
  fasync("fasync");
  private String value;
  DigiType(String value) {
    this.value = value;
  }
  public String value() {
    return this.value;
  }
}
