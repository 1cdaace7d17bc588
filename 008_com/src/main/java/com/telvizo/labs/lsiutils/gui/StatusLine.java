package com.telvizo.labs.lsiutils.gui;

/** Defines a simple method for a class that uses a status line. */
public interface StatusLine
{    
    /**
     * Sets up a string in a status line of the user's client, for example a
     * Web browser.
     * 
     * @param s the String to set the status line to.
     */
    void setStatus(final String s);
}
