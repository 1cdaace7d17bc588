package com.dortano.e;

import com.b.a.gh;

/**
 * Read-side view shared by SessionEnvelope and its builder.
 */
public abstract interface SessionEnvelopeOrBuilder extends gh
{
}
