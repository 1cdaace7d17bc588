/*
 * Forwards codes and payloads to one Android Handler shared by the whole process through static
 * methods. setHandler must be called first, since every send method dereferences the stored
 * handler. Each method obtains a Message tagged with the given what code and posts it to the
 * handler's queue. Payloads go in a Bundle under "msgstr", "msgbuf" or "msgarg". Int and
 * Serializable values share "msgarg", so the receiver must tell them apart by the what code.
 */
package com.dortano.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

public class ErrorReporter
{
  private static Handler handler;
  
  public static void setHandler(Handler messageHandler)
  {
    handler = messageHandler;
  }
  
  public static void sendEmpty(int what)
  {
    handler.sendMessage(handler.obtainMessage(what));
  }
  
  public static void sendString(int what, String text)
  {
    Bundle data = new Bundle();
    data.putString("msgstr", text);
    Message message = handler.obtainMessage(what);
    message.setData(data);
    handler.sendMessage(message);
  }
  
  public static void sendBytes(int what, byte[] bytes)
  {
    Bundle data = new Bundle();
    data.putByteArray("msgbuf", bytes);
    Message message = handler.obtainMessage(what);
    message.setData(data);
    handler.sendMessage(message);
  }
  
  public static void sendInt(int what, int value)
  {
    Bundle data = new Bundle();
    data.putInt("msgarg", value);
    Message message = handler.obtainMessage(what);
    message.setData(data);
    handler.sendMessage(message);
  }
  
  public static void sendSerializable(int what, Serializable value)
  {
    Bundle data = new Bundle();
    data.putSerializable("msgarg", value);
    Message message = handler.obtainMessage(what);
    message.setData(data);
    handler.sendMessage(message);
  }
}
