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
 * Message with an optional nested EmptyRequest (field 1), a bytes payload (field 2) and a
 * ServiceType enum (field 3); isInitialized() reports it as initialized only when fields 1 and 2
 * are present.
 */
public final class ManufactureRequest extends GeneratedMessage
  implements ManufactureRequestOrBuilder
{
  /**
   * Shared immutable default; getDefaultCopy() returns this same object, so it must never be
   * mutated.
   */
  private static final ManufactureRequest DEFAULT_INSTANCE = new ManufactureRequest(true);
  private final UnknownFieldSet unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    // Field defaults are set here rather than in the boolean constructor, which only installs an
    // empty unknown-field set.
    DEFAULT_INSTANCE.initFields();
  }

  private ManufactureRequest(GeneratedMessage.Builder<?> paramep)
  {
    super(paramep);
    this.unknownFields = paramep.getUnknownFields();
  }

  private ManufactureRequest(boolean paramBoolean)
  {
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  public static ManufactureRequest getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public ManufactureRequest getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final UnknownFieldSet getUnknownFields()
  {
    return this.unknownFields;
  }

  /**
   * Parsing constructor: reads tags until tag 0 or until parseUnknownField() declines a tag, then
   * stores collected unknown fields even if parsing throws.
   */
  ManufactureRequest(CodedInputStream paramn, ExtensionRegistryLite paramej)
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
          // A false return stops the loop; a true return means the tag was handled as an unknown
          // field.
          if (parseUnknownField(paramn, localhu, paramej, k))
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
          this.info = paramn.readMessage(EmptyRequest.PARSER, paramej);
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
          this.data = paramn.readBytes();
          break;
        // Tag 24 is field 3 as a varint (3 << 3 | 0); the presence bit is set only for known enum
        // values.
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
      // Attaches the partly built message to the exception so callers can inspect what was read.
      throw localfm.setUnfinishedMessage(this);
    }
    catch (IOException localIOException)
    {
      throw new InvalidProtocolBufferException(localIOException.getMessage()).setUnfinishedMessage(this);
    }
    finally
    {
      // Runs on success and failure alike, so unknown fields are never lost.
      this.unknownFields = localhu.build();
      makeExtensionsImmutable();
    }
  }

  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable()
  {
    return ProtoDescriptors.accessorTable9.ensureFieldAccessorsInitialized(ManufactureRequest.class, ManufactureRequestBuilder.class);
  }

  public Parser<ManufactureRequest> getParserForType()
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
    this.info = EmptyRequest.getDefaultInstance();
    this.data = ByteString.EMPTY;
    this.serviceType = ServiceType.EDDT_manufatureSvr;
  }

  /**
   * Result is cached in memoizedIsInitialized: -1 not computed, 0 false, 1 true.
   */
  public final boolean isInitialized()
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

  public void writeTo(CodedOutputStream paramp)
    throws IOException
  {
    // Computes and caches the size first so nested length prefixes are available while writing.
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
   * Cached after the first call; safe only because the message is immutable once built.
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

  protected ManufactureRequestBuilder newBuilderForParent(GeneratedMessage.BuilderParent paramer)
  {
    return new ManufactureRequestBuilder();
  }

  protected Message.Builder newBuilderForType(GeneratedMessage.BuilderParent paramer)
  {
    return newBuilderForParent(paramer);
  }

  public Message getDefaultInstanceForType()
  {
    return getDefaultCopy();
  }

  public static Parser<ManufactureRequest> PARSER = new ManufactureRequestParser();
  int bitField0;
  EmptyRequest info;
  ByteString data;
  ServiceType serviceType;
}
