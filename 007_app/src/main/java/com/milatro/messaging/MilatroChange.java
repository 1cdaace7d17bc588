/*
 * Pairs an INSERT, UPDATE or DELETE type with the object it concerns; both are fixed at
 * construction and read back unchanged.
 */
package com.milatro.messaging;

/**
 * One change of a local object, passed to ChangeEventListener.
 */
public class MilatroChange {

    public enum Type {
        INSERT, UPDATE, DELETE
    }

    private final Type type;
    private final MilatroObject object;

    public MilatroChange(Type type, MilatroObject object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public MilatroObject getObject() {
        return object;
    }
}
