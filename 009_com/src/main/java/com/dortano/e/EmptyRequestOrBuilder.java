package com.dortano.e;

import com.b.a.gh;

/**
 * Read-side view shared by EmptyRequest and its builder.
 */
public abstract interface EmptyRequestOrBuilder extends gh
{
}
