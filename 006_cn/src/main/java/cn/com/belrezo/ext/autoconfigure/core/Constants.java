/*
 * Holds shared string keys: an HTTP header name and a request attribute name.
 */
package cn.com.belrezo.ext.autoconfigure.core;

public class Constants {

  private Constants() {
  }

  public static final String X_RPC_CLIENT = "X-Rpc-Client";

  public static final String HTTP_REQUEST_ATTRIBUTE_RPC_ARGS = "Http-Req-Attr-Rpc-Args";
}
