package com.dortano.e;

import com.b.a.gh;

/**
 * Read-side view shared by ManufactureRequest and its builder.
 */
public abstract interface ManufactureRequestOrBuilder extends gh
{
}
