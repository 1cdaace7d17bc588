package com.milatro.messaging;

/**
 * Marks the objects a change event can carry: conversations, messages and users.
 */
public interface MilatroObject {
}
