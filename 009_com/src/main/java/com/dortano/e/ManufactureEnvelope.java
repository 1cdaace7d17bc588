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
 * Same layout as ManufactureRequest, but field 1 holds an EmptyResponse; fields 1 and 2 are
 * required for a() to return true.
 */
public final class ManufactureEnvelope extends en
  implements ManufactureEnvelopeOrBuilder
{
  /**
   * Shared immutable default returned by getDefaultInstance and getDefaultCopy.
   */
  private static final ManufactureEnvelope DEFAULT_INSTANCE = new ManufactureEnvelope(true);
  private final hs unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private ManufactureEnvelope(ep<?> paramep)
  {
    super(paramep);
    this.unknownFields = paramep.h();
  }

  private ManufactureEnvelope(boolean paramBoolean)
  {
    this.unknownFields = hs.e();
  }

  public static ManufactureEnvelope getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public ManufactureEnvelope getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final hs h()
  {
    return this.unknownFields;
  }

  /**
   * Parsing constructor: loops until tag 0 or an unhandled tag, keeping unknown fields gathered so
   * far even on failure.
   */
  ManufactureEnvelope(n paramn, ej paramej)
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
          if (a(paramn, localhu, paramej, k))
            continue;
          j = 1;
          break;
        case 0:
          j = 1;
          break;
        case 10:
          EmptyResponseBuilder localEmptyResponseBuilder = null;
          // A second field 1 on the wire is merged into the first rather than replacing it.
          if ((this.bitField0 & 0x1) == 1)
            localEmptyResponseBuilder = this.info.toBuilder();
          // Tag 10 means field 1, length-delimited.
          this.info = paramn.a(EmptyResponse.PARSER, paramej);
          if (localEmptyResponseBuilder != null)
          {
            localEmptyResponseBuilder.mergeFrom(this.info);
            this.info = localEmptyResponseBuilder.buildPartial();
          }
          this.bitField0 |= 1;
          break;
        // Tag 18 means field 2, bytes; the last occurrence wins.
        case 18:
          this.bitField0 |= 2;
          this.data = paramn.m();
          break;
        // Tag 24 means field 3 varint; unknown enum numbers leave hasServiceType() false and the
        // default value in place.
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
      // Rethrows with the partial message attached.
      throw localfm.a(this);
    }
    catch (IOException localIOException)
    {
      throw new fm(localIOException.getMessage()).a(this);
    }
    finally
    {
      // Unknown fields are stored whether or not parsing succeeded.
      this.unknownFields = localhu.b();
      X();
    }
  }

  protected ex a_()
  {
    return ProtoDescriptors.accessorTable7.a(ManufactureEnvelope.class, ManufactureEnvelopeBuilder.class);
  }

  public gq<ManufactureEnvelope> j()
  {
    return PARSER;
  }

  public boolean hasInfo()
  {
    return (this.bitField0 & 0x1) == 1;
  }

  public EmptyResponse getInfo()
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
    this.info = EmptyResponse.getDefaultInstance();
    this.data = g.a;
    // Default used when field 3 is absent or carried an unrecognised number.
    this.serviceType = ServiceType.EDDT_manufatureSvr;
  }

  /**
   * Memoized check: -1 unknown, 0 not initialized, 1 initialized.
   */
  public final boolean a()
  {
    byte b = this.memoizedIsInitialized;
    if (b != -1)
      return b == 1;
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
    // Fills the size cache before writing so nested lengths are known.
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
   * Computed once; later calls return memoizedSize.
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

  /**
   * Throws fm on malformed input through the shared PARSER.
   */
  public static ManufactureEnvelope parseFrom(byte[] paramArrayOfByte)
    throws fm
  {
    return PARSER.b(paramArrayOfByte);
  }

  public static ManufactureEnvelopeBuilder newBuilder()
  {
    return ManufactureEnvelopeBuilder.create();
  }

  public ManufactureEnvelopeBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static ManufactureEnvelopeBuilder newBuilderFrom(ManufactureEnvelope paramManufactureEnvelope)
  {
    return newBuilder().mergeFrom(paramManufactureEnvelope);
  }

  public ManufactureEnvelopeBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  protected ManufactureEnvelopeBuilder newBuilderForParent(er paramer)
  {
    return new ManufactureEnvelopeBuilder(paramer);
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

  public static gq<ManufactureEnvelope> PARSER = new ManufactureEnvelopeParser();
  int bitField0;
  EmptyResponse info;
  g data;
  ServiceType serviceType;
}
