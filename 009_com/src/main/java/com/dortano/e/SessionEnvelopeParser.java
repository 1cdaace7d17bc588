package com.dortano.e;

import com.b.a.ej;
import com.b.a.fm;
import com.b.a.gq;
import com.b.a.n;

final class SessionEnvelopeParser extends gq<SessionEnvelope> {

    @Override
    public SessionEnvelope a(n input, ej registry) throws fm {
        return new SessionEnvelope(input, registry);
    }
}
