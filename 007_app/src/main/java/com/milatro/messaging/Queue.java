package com.milatro.messaging;

/**
 * A live-chat queue of a portal.
 */
public class Queue {
    public String id;
    public String name;
}
