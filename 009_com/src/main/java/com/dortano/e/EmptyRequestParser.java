package com.dortano.e;

import com.b.a.ej;
import com.b.a.fm;
import com.b.a.gq;
import com.b.a.n;

final class EmptyRequestParser extends gq<EmptyRequest> {

    @Override
    public EmptyRequest a(n input, ej registry) throws fm {
        return new EmptyRequest(input, registry);
    }
}
