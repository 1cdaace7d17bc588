package com.dortano.e;

import com.b.a.ej;
import com.b.a.fm;
import com.b.a.gq;
import com.b.a.n;

final class EisMessageParser extends gq<EisMessage> {

    @Override
    public EisMessage a(n input, ej registry) throws fm {
        return new EisMessage(input, registry);
    }
}
