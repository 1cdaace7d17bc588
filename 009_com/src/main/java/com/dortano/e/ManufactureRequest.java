package com.dortano.e;

import com.b.a.ej;
import com.b.a.en;
import com.b.a.ep;
import com.b.a.er;
import com.b.a.ex;
import com.b.a.fm;
import com.b.a.g;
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
 * Message with an optional nested EmptyRequest (field 1), a bytes payload (field 2) and a
 * ServiceType enum (field 3); a() reports it as initialized only when fields 1 and 2 are present.
 */
public final class ManufactureRequest extends en
  implements ManufactureRequestOrBuilder
{
  /**
   * Shared immutable default; getDefaultCopy() returns this same object, so it must never be
   * mutated.
   */
  private static final ManufactureRequest DEFAULT_INSTANCE = new ManufactureRequest(true);
  private final hs unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    // Field defaults are set here rather than in the boolean constructor, which only installs an
    // empty unknown-field set.
    DEFAULT_INSTANCE.initFields();
  }

  private ManufactureRequest(ep<?> paramep)
  {
    super(paramep);
    this.unknownFields = paramep.h();
  }

  private ManufactureRequest(boolean paramBoolean)
  {
    this.unknownFields = hs.e();
  }

  public static ManufactureRequest getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public ManufactureRequest getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final hs h()
  {
    return this.unknownFields;
  }

  /**
   * Parsing constructor: reads tags until tag 0 or until a() declines a tag, then stores collected
   * unknown fields even if parsing throws.
   */
  ManufactureRequest(n paramn, ej paramej)
    throws fm
  {
    initFields();
    int i = 0;
    hu localhu = hs.c();
    try
    {
      int j = 0;
      while (j == 0)
      {
        int k = paramn.a();
        ServiceType localServiceType;
        switch (k)
        {
        default:
          // A false return stops the loop; a true return means the tag was handled as an unknown
          // field.
          if (a(paramn, localhu, paramej, k))
            continue;
          j = 1;
          break;
        case 0:
          j = 1;
          break;
        case 10:
          EmptyRequestBuilder localEmptyRequestBuilder = null;
          // A repeated field 1 is merged into the earlier value instead of replacing it.
          if ((this.bitField0 & 0x1) == 1)
            localEmptyRequestBuilder = this.info.toBuilder();
          // Tag 10 is field 1 with wire type 2 (1 << 3 | 2).
          this.info = paramn.a(EmptyRequest.PARSER, paramej);
          if (localEmptyRequestBuilder != null)
          {
            localEmptyRequestBuilder.mergeFrom(this.info);
            this.info = localEmptyRequestBuilder.buildPartial();
          }
          this.bitField0 |= 1;
          break;
        // Tag 18 is field 2, length-delimited; a later occurrence overwrites the earlier bytes.
        case 18:
          this.bitField0 |= 2;
          this.data = paramn.m();
          break;
        // Tag 24 is field 3 as a varint (3 << 3 | 0); the presence bit is set only for known enum
        // values.
        case 24:
          int m = paramn.o();
          localServiceType = ServiceType.forNumber(m);
          if (localServiceType == null)
          {
            // unrecognised enum values are kept as unknown varint fields
            localhu.a(3, m);
            continue;
          }
          this.bitField0 |= 4;
          this.serviceType = localServiceType;
        }
      }
    }
    catch (fm localfm)
    {
      // Attaches the partly built message to the exception so callers can inspect what was read.
      throw localfm.a(this);
    }
    catch (IOException localIOException)
    {
      throw new fm(localIOException.getMessage()).a(this);
    }
    finally
    {
      // Runs on success and failure alike, so unknown fields are never lost.
      this.unknownFields = localhu.b();
      X();
    }
  }

  protected ex a_()
  {
    return ProtoDescriptors.accessorTable9.a(ManufactureRequest.class, ManufactureRequestBuilder.class);
  }

  public gq<ManufactureRequest> j()
  {
    return PARSER;
  }

  public boolean hasInfo()
  {
    return (this.bitField0 & 0x1) == 1;
  }

  public EmptyRequest getInfo()
  {
    return this.info;
  }

  public boolean hasData()
  {
    return (this.bitField0 & 0x2) == 2;
  }

  public g getData()
  {
    return this.data;
  }

  public boolean hasServiceType()
  {
    return (this.bitField0 & 0x4) == 4;
  }

  public ServiceType getServiceType()
  {
    return this.serviceType;
  }

  private void initFields()
  {
    this.info = EmptyRequest.getDefaultInstance();
    this.data = g.a;
    this.serviceType = ServiceType.EDDT_manufatureSvr;
  }

  /**
   * Result is cached in memoizedIsInitialized: -1 not computed, 0 false, 1 true.
   */
  public final boolean a()
  {
    byte b1 = this.memoizedIsInitialized;
    if (b1 != -1)
      return b1 == 1;
    if (!hasInfo())
    {
      this.memoizedIsInitialized = 0;
      return false;
    }
    if (!hasData())
    {
      this.memoizedIsInitialized = 0;
      return false;
    }
    this.memoizedIsInitialized = 1;
    return true;
  }

  public void a(p paramp)
    throws IOException
  {
    // Computes and caches the size first so nested length prefixes are available while writing.
    b();
    if ((this.bitField0 & 0x1) == 1)
      paramp.b(1, this.info);
    if ((this.bitField0 & 0x2) == 2)
      paramp.a(2, this.data);
    if ((this.bitField0 & 0x4) == 4)
      paramp.d(3, this.serviceType.a());
    h().a(paramp);
  }

  /**
   * Cached after the first call; safe only because the message is immutable once built.
   */
  public int b()
  {
    int i = this.memoizedSize;
    if (i != -1)
      return i;
    int j = 0;
    if ((this.bitField0 & 0x1) == 1)
      j += p.e(1, this.info);
    if ((this.bitField0 & 0x2) == 2)
      j += p.c(2, this.data);
    if ((this.bitField0 & 0x4) == 4)
      j += p.h(3, this.serviceType.a());
    j += h().b();
    this.memoizedSize = j;
    return j;
  }

  public static ManufactureRequestBuilder newBuilder()
  {
    return ManufactureRequestBuilder.create();
  }

  public ManufactureRequestBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static ManufactureRequestBuilder newBuilderFrom(ManufactureRequest paramManufactureRequest)
  {
    return newBuilder().mergeFrom(paramManufactureRequest);
  }

  public ManufactureRequestBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  protected ManufactureRequestBuilder newBuilderForParent(er paramer)
  {
    return new ManufactureRequestBuilder(paramer);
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

  public static gq<ManufactureRequest> PARSER = new ManufactureRequestParser();
  int bitField0;
  EmptyRequest info;
  g data;
  ServiceType serviceType;
}
