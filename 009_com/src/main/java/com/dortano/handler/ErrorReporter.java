package com.dortano.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

public class ErrorReporter
{
  /**
   * setHandler must run before any send method, since every send dereferences this field.
   */
  private static Handler handler;
  
  public static void setHandler(Handler paramHandler)
  {
    handler = paramHandler;
  }
  
  public static void sendEmpty(int paramInt)
  {
    handler.sendMessage(handler.obtainMessage(paramInt));
  }
  
  /**
   * Payload keys are "msgstr" for strings, "msgbuf" for bytes and "msgarg" for ints and
   * serializables. The message code is the "what" of the message.
   */
  public static void sendString(int paramInt, String paramString)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString("msgstr", paramString);
    Message localMessage = handler.obtainMessage(paramInt);
    localMessage.setData(localBundle);
    handler.sendMessage(localMessage);
  }
  
  public static void sendBytes(int paramInt, byte[] paramArrayOfByte)
  {
    Bundle localBundle = new Bundle();
    localBundle.putByteArray("msgbuf", paramArrayOfByte);
    Message localMessage = handler.obtainMessage(paramInt);
    localMessage.setData(localBundle);
    handler.sendMessage(localMessage);
  }
  
  /**
   * sendInt and sendSerializable share the key "msgarg", so receivers must tell them apart by
   * message code.
   */
  public static void sendInt(int paramInt1, int paramInt2)
  {
    Bundle localBundle = new Bundle();
    localBundle.putInt("msgarg", paramInt2);
    Message localMessage = handler.obtainMessage(paramInt1);
    localMessage.setData(localBundle);
    handler.sendMessage(localMessage);
  }
  
  public static void sendSerializable(int paramInt, Serializable paramSerializable)
  {
    Bundle localBundle = new Bundle();
    localBundle.putSerializable("msgarg", paramSerializable);
    Message localMessage = handler.obtainMessage(paramInt);
    localMessage.setData(localBundle);
    handler.sendMessage(localMessage);
  }
}
