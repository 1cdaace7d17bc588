package com.dortano.e;

import com.b.a.ej;
import com.b.a.fm;
import com.b.a.gq;
import com.b.a.n;

final class ManufactureRequestParser extends gq<ManufactureRequest> {

    @Override
    public ManufactureRequest a(n input, ej registry) throws fm {
        return new ManufactureRequest(input, registry);
    }
}
