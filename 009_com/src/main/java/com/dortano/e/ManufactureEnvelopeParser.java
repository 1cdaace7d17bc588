package com.dortano.e;

import com.b.a.ej;
import com.b.a.fm;
import com.b.a.gq;
import com.b.a.n;

final class ManufactureEnvelopeParser extends gq<ManufactureEnvelope> {

    @Override
    public ManufactureEnvelope a(n input, ej registry) throws fm {
        return new ManufactureEnvelope(input, registry);
    }
}
