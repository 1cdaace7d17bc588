package com.dortano.e;

import com.b.a.ej;
import com.b.a.fm;
import com.b.a.gq;
import com.b.a.n;

final class EmptyResponseParser extends gq<EmptyResponse> {

    @Override
    public EmptyResponse a(n input, ej registry) throws fm {
        return new EmptyResponse(input, registry);
    }
}
