package com.dortano.e;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Same layout as ManufactureRequest, but field 1 holds an EmptyResponse; fields 1 and 2 are
 * required for isInitialized() to return true.
 */
public final class ManufactureEnvelope extends GeneratedMessage
  implements ManufactureEnvelopeOrBuilder
{
  /**
   * Shared immutable default returned by getDefaultInstance and getDefaultCopy.
   */
  private static final ManufactureEnvelope DEFAULT_INSTANCE = new ManufactureEnvelope(true);
  private final UnknownFieldSet unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private ManufactureEnvelope(GeneratedMessage.Builder<?> paramep)
  {
    super(paramep);
    this.unknownFields = paramep.getUnknownFields();
  }

  private ManufactureEnvelope(boolean paramBoolean)
  {
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  public static ManufactureEnvelope getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public ManufactureEnvelope getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final UnknownFieldSet getUnknownFields()
  {
    return this.unknownFields;
  }

  /**
   * Parsing constructor: loops until tag 0 or an unhandled tag, keeping unknown fields gathered so
   * far even on failure.
   */
  ManufactureEnvelope(CodedInputStream paramn, ExtensionRegistryLite paramej)
    throws InvalidProtocolBufferException
  {
    initFields();
    int i = 0;
    UnknownFieldSet.Builder localhu = UnknownFieldSet.newBuilder();
    try
    {
      int j = 0;
      while (j == 0)
      {
        int k = paramn.readTag();
        ServiceType localServiceType;
        switch (k)
        {
        default:
          if (parseUnknownField(paramn, localhu, paramej, k))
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
          this.info = paramn.readMessage(EmptyResponse.PARSER, paramej);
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
          this.data = paramn.readBytes();
          break;
        // Tag 24 means field 3 varint; unknown enum numbers leave hasServiceType() false and the
        // default value in place.
        case 24:
          int m = paramn.readEnum();
          localServiceType = ServiceType.forNumber(m);
          if (localServiceType == null)
          {
            // unrecognised enum values are kept as unknown varint fields
            localhu.mergeVarintField(3, m);
            continue;
          }
          this.bitField0 |= 4;
          this.serviceType = localServiceType;
        }
      }
    }
    catch (InvalidProtocolBufferException localfm)
    {
      // Rethrows with the partial message attached.
      throw localfm.setUnfinishedMessage(this);
    }
    catch (IOException localIOException)
    {
      throw new InvalidProtocolBufferException(localIOException.getMessage()).setUnfinishedMessage(this);
    }
    finally
    {
      // Unknown fields are stored whether or not parsing succeeded.
      this.unknownFields = localhu.build();
      makeExtensionsImmutable();
    }
  }

  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable()
  {
    return ProtoDescriptors.accessorTable7.ensureFieldAccessorsInitialized(ManufactureEnvelope.class, ManufactureEnvelopeBuilder.class);
  }

  public Parser<ManufactureEnvelope> getParserForType()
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

  public ByteString getData()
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
    this.data = ByteString.EMPTY;
    // Default used when field 3 is absent or carried an unrecognised number.
    this.serviceType = ServiceType.EDDT_manufatureSvr;
  }

  /**
   * Memoized check: -1 unknown, 0 not initialized, 1 initialized.
   */
  public final boolean isInitialized()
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

  public void writeTo(CodedOutputStream paramp)
    throws IOException
  {
    // Fills the size cache before writing so nested lengths are known.
    getSerializedSize();
    if ((this.bitField0 & 0x1) == 1)
      paramp.writeMessage(1, this.info);
    if ((this.bitField0 & 0x2) == 2)
      paramp.writeBytes(2, this.data);
    if ((this.bitField0 & 0x4) == 4)
      paramp.writeEnum(3, this.serviceType.getNumber());
    getUnknownFields().writeTo(paramp);
  }

  /**
   * Computed once; later calls return memoizedSize.
   */
  public int getSerializedSize()
  {
    int i = this.memoizedSize;
    if (i != -1)
      return i;
    int j = 0;
    if ((this.bitField0 & 0x1) == 1)
      j += CodedOutputStream.computeMessageSize(1, this.info);
    if ((this.bitField0 & 0x2) == 2)
      j += CodedOutputStream.computeBytesSize(2, this.data);
    if ((this.bitField0 & 0x4) == 4)
      j += CodedOutputStream.computeEnumSize(3, this.serviceType.getNumber());
    j += getUnknownFields().getSerializedSize();
    this.memoizedSize = j;
    return j;
  }

  /**
   * Throws InvalidProtocolBufferException on malformed input through the shared PARSER.
   */
  public static ManufactureEnvelope parseFrom(byte[] paramArrayOfByte)
    throws InvalidProtocolBufferException
  {
    return PARSER.parseFrom(paramArrayOfByte);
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

  protected ManufactureEnvelopeBuilder newBuilderForParent(GeneratedMessage.BuilderParent paramer)
  {
    return new ManufactureEnvelopeBuilder();
  }

  protected Message.Builder newBuilderForType(GeneratedMessage.BuilderParent paramer)
  {
    return newBuilderForParent(paramer);
  }

  public Message getDefaultInstanceForType()
  {
    return getDefaultCopy();
  }

  public static Parser<ManufactureEnvelope> PARSER = new ManufactureEnvelopeParser();
  int bitField0;
  EmptyResponse info;
  ByteString data;
  ServiceType serviceType;
}
