// Stand-in for a protobuf 2 runtime under short names: dw describes a .proto file, on protobuf-java's FileDescriptor.
package com.b.a;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;

import java.nio.charset.StandardCharsets;

public final class dw {
    final Descriptors.FileDescriptor file;

    private dw(Descriptors.FileDescriptor file) {
        this.file = file;
    }

    /**
     * Builds a file from its serialized descriptor, given as strings of ISO-8859-1 characters
     * (one per byte), and hands it to the assigner.
     */
    public static void a(String[] descriptorData, dw[] dependencies, dx assigner) {
        StringBuilder data = new StringBuilder();
        for (String part : descriptorData) {
            data.append(part);
        }
        Descriptors.FileDescriptor[] deps = new Descriptors.FileDescriptor[dependencies.length];
        for (int i = 0; i < deps.length; i++) {
            deps[i] = dependencies[i].file;
        }
        try {
            DescriptorProtos.FileDescriptorProto proto = DescriptorProtos.FileDescriptorProto
                    .parseFrom(data.toString().getBytes(StandardCharsets.ISO_8859_1));
            assigner.a(new dw(Descriptors.FileDescriptor.buildFrom(proto, deps)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid embedded descriptor", e);
        }
    }
}
