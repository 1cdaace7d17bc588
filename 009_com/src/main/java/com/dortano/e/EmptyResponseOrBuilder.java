package com.dortano.e;

import com.b.a.gh;

/**
 * Read-side view shared by EmptyResponse and its builder.
 */
public abstract interface EmptyResponseOrBuilder extends gh
{
}
