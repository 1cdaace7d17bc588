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
 * Message with a DeviceConfig header (field 1) and a bytes payload (field 2); both must be present
 * and the header must itself pass a().
 */
public final class SessionEnvelope extends en
  implements SessionEnvelopeOrBuilder
{
  private static final SessionEnvelope DEFAULT_INSTANCE = new SessionEnvelope(true);
  private final hs unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private SessionEnvelope(ep<?> paramep)
  {
    super(paramep);
    this.unknownFields = paramep.h();
  }

  private SessionEnvelope(boolean paramBoolean)
  {
    this.unknownFields = hs.e();
  }

  public static SessionEnvelope getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public SessionEnvelope getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final hs h()
  {
    return this.unknownFields;
  }

  /**
   * Parsing constructor: ends at tag 0 or an unhandled tag and keeps unknown fields even when an
   * exception escapes.
   */
  SessionEnvelope(n paramn, ej paramej)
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
          DeviceConfigBuilder localDeviceConfigBuilder = null;
          // A repeated header is merged into the earlier one.
          if ((this.bitField0 & 0x1) == 1)
            localDeviceConfigBuilder = this.header.toBuilder();
          // Tag 10 is field 1, length-delimited.
          this.header = paramn.a(DeviceConfig.PARSER, paramej);
          if (localDeviceConfigBuilder != null)
          {
            localDeviceConfigBuilder.mergeFrom(this.header);
            this.header = localDeviceConfigBuilder.buildPartial();
          }
          this.bitField0 |= 1;
          break;
        // Tag 18 is field 2; a later value replaces an earlier one.
        case 18:
          this.bitField0 |= 2;
          this.data = paramn.m();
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
      // Executed on every exit path so unknown fields are retained.
      this.unknownFields = localhu.b();
      X();
    }
  }

  protected ex a_()
  {
    return ProtoDescriptors.accessorTable4.a(SessionEnvelope.class, SessionEnvelopeBuilder.class);
  }

  public gq<SessionEnvelope> j()
  {
    return PARSER;
  }

  public boolean hasHeader()
  {
    return (this.bitField0 & 0x1) == 1;
  }

  public DeviceConfig getHeader()
  {
    return this.header;
  }

  public boolean hasData()
  {
    return (this.bitField0 & 0x2) == 2;
  }

  public g getData()
  {
    return this.data;
  }

  private void initFields()
  {
    this.header = DeviceConfig.getDefaultInstance();
    this.data = g.a;
  }

  /**
   * Cached result: -1 unknown, 0 false, 1 true; a missing header fails before its own check runs.
   */
  public final boolean a()
  {
    byte b = this.memoizedIsInitialized;
    if (b != -1)
      return b == 1;
    if (!hasHeader())
    {
      this.memoizedIsInitialized = 0;
      return false;
    }
    if (!hasData())
    {
      this.memoizedIsInitialized = 0;
      return false;
    }
    // The header's own required fields are checked as well.
    if (!getHeader().a())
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
    // Fills the size cache before nested messages are written.
    b();
    if ((this.bitField0 & 0x1) == 1)
      paramp.b(1, this.header);
    if ((this.bitField0 & 0x2) == 2)
      paramp.a(2, this.data);
    h().a(paramp);
  }

  /**
   * Computed once and reused from memoizedSize.
   */
  public int b()
  {
    int i = this.memoizedSize;
    if (i != -1)
      return i;
    int j = 0;
    if ((this.bitField0 & 0x1) == 1)
      j += p.e(1, this.header);
    if ((this.bitField0 & 0x2) == 2)
      j += p.c(2, this.data);
    j += h().b();
    this.memoizedSize = j;
    return j;
  }

  public static SessionEnvelopeBuilder newBuilder()
  {
    return SessionEnvelopeBuilder.create();
  }

  public SessionEnvelopeBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static SessionEnvelopeBuilder newBuilderFrom(SessionEnvelope paramSessionEnvelope)
  {
    return newBuilder().mergeFrom(paramSessionEnvelope);
  }

  public SessionEnvelopeBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  protected SessionEnvelopeBuilder newBuilderForParent(er paramer)
  {
    return new SessionEnvelopeBuilder(paramer);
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

  public static gq<SessionEnvelope> PARSER = new SessionEnvelopeParser();
  int bitField0;
  DeviceConfig header;
  g data;
}
