package com.dortano.e;

import com.b.a.gh;

/**
 * Read-side view shared by ManufactureEnvelope and its builder.
 */
public abstract interface ManufactureEnvelopeOrBuilder extends gh
{
}
