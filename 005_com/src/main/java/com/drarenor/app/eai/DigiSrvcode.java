/*
 * Two result codes, success and failure, each holding a fixed three-digit string returned by
 * value().
 */
package com.drarenor.app.eai;

public enum DigiSrvcode {

	  success("000"),
	  failure("100");

	  private String value;
	  DigiSrvcode(String value) {
	    this.value = value;
	  }
	  public String value() {
	    return this.value;
	  }
}
