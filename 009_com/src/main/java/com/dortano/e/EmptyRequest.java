package com.dortano.e;

import com.b.a.ej;
import com.b.a.en;
import com.b.a.ep;
import com.b.a.er;
import com.b.a.ex;
import com.b.a.fm;
import com.b.a.gc;
import com.b.a.gd;
import com.b.a.gf;
import com.b.a.gq;
import com.b.a.hs;
import com.b.a.hu;
import com.b.a.n;
import com.b.a.p;

import java.io.IOException;

/**
 * Message with no declared fields; everything on the wire is kept as unknown fields.
 */
public final class EmptyRequest extends en
  implements EmptyRequestOrBuilder
{
  /**
   * Shared immutable default instance.
   */
  private static final EmptyRequest DEFAULT_INSTANCE = new EmptyRequest(true);
  private final hs unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private EmptyRequest(ep<?> paramep)
  {
    super(paramep);
    this.unknownFields = paramep.h();
  }

  private EmptyRequest(boolean paramBoolean)
  {
    this.unknownFields = hs.e();
  }

  public static EmptyRequest getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public EmptyRequest getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final hs h()
  {
    return this.unknownFields;
  }

  /**
   * Parsing constructor: every nonzero tag goes to the unknown-field handler; tag 0 or a declined
   * tag ends the loop.
   */
  EmptyRequest(n paramn, ej paramej)
    throws fm
  {
    initFields();
    hu localhu = hs.c();
    try
    {
      int i = 0;
      while (i == 0)
      {
        int j = paramn.a();
        switch (j)
        {
        default:
          if (a(paramn, localhu, paramej, j))
            continue;
          i = 1;
          break;
        case 0:
          i = 1;
        }
      }
    }
    catch (fm localfm)
    {
      // Rethrows with the partial message attached.
      throw localfm.a(this);
    }
    catch (IOException localIOException)
    {
      throw new fm(localIOException.getMessage()).a(this);
    }
    finally
    {
      // Unknown fields are stored even when parsing fails.
      this.unknownFields = localhu.b();
      X();
    }
  }

  protected ex a_()
  {
    return ProtoDescriptors.accessorTable2.a(EmptyRequest.class, EmptyRequestBuilder.class);
  }

  public gq<EmptyRequest> j()
  {
    return PARSER;
  }

  private void initFields()
  {
  }

  /**
   * With no required fields this always yields true after the first call.
   */
  public final boolean a()
  {
    byte b = this.memoizedIsInitialized;
    if (b != -1)
      return b == 1;
    this.memoizedIsInitialized = 1;
    return true;
  }

  public void a(p paramp)
    throws IOException
  {
    // Computes the size cache first; the body writes only the unknown fields.
    b();
    h().a(paramp);
  }

  /**
   * Size equals the size of the unknown fields, cached after the first call.
   */
  public int b()
  {
    int i = this.memoizedSize;
    if (i != -1)
      return i;
    int j = 0;
    j += h().b();
    this.memoizedSize = j;
    return j;
  }

  public static EmptyRequestBuilder newBuilder()
  {
    return EmptyRequestBuilder.create();
  }

  public EmptyRequestBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static EmptyRequestBuilder newBuilderFrom(EmptyRequest paramEmptyRequest)
  {
    return newBuilder().mergeFrom(paramEmptyRequest);
  }

  public EmptyRequestBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  protected EmptyRequestBuilder newBuilderForParent(er paramer)
  {
    return new EmptyRequestBuilder(paramer);
  }

  protected gd b(er paramer)
  {
    return newBuilderForParent(paramer);
  }

  public gd z()
  {
    return newBuilderForType();
  }

  public gf A()
  {
    return toBuilder();
  }

  public gc B()
  {
    return getDefaultCopy();
  }

  public static gq<EmptyRequest> PARSER = new EmptyRequestParser();
}
