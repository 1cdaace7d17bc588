package com.dortano.e;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;

/**
 * Receives the file descriptor built from ProtoDescriptors' descriptor data. That data is blank, so
 * the file declares no message types: the per-message descriptors and accessor tables stay unset,
 * and only the hand-written parsing and writing of the messages works.
 */
final class DescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        ProtoDescriptors.descriptor = root;
        return null;
    }
}
