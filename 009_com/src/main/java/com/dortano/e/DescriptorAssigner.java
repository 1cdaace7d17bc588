package com.dortano.e;

import com.b.a.dw;
import com.b.a.dx;
import com.b.a.ej;

/**
 * Receives the file descriptor built from ProtoDescriptors' descriptor data. That data is blank, so
 * the file declares no message types: the per-message descriptors and accessor tables stay unset,
 * and only the hand-written parsing and writing of the messages works.
 */
final class DescriptorAssigner implements dx {

    @Override
    public ej a(dw root) {
        ProtoDescriptors.descriptor = root;
        return null;
    }
}
