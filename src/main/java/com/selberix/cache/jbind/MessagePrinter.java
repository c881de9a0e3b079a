/*
 * Prints each received message as a line on a stream, System.out by default; setStream(null) stops
 * printing because messageReceived skips a null stream.
 */
package com.selberix.cache.jbind;

import com.selberix.objects.MessageListener;

import java.io.PrintStream;

class MessagePrinter implements MessageListener
{
  private PrintStream mPS;

  public MessagePrinter()
  {
    mPS = System.out;
}

  private void printString(String str)
    {
    mPS.println(str);
    }

  public void setStream(PrintStream ps)
    {
        mPS = ps;
    }

  public void messageReceived(String message)
  {
    if (mPS != null)
      printString(message);
    }
  }
