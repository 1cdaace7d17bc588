package com.dortano.e;

public interface ResponseOrBuilder extends com.b.a.gh {
}
