/*
 * Holds a protobuf message with a nested EmptyResponse, a byte payload and a ServiceType enum. The
 * parsing constructor fills these fields and records one presence bit per field in bitField0.
 * hasInfo, hasData and hasServiceType read those bits, and so do writeTo and getSerializedSize, so
 * a field is written only when its bit is set. initFields supplies the values returned for fields
 * a parsed message lacks. isInitialized and getSerializedSize each cache their result in a memo
 * field.
 */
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
   * Shared default with no presence bits set; the static block fills its field values through
   * initFields.
   */
  private static final ManufactureEnvelope DEFAULT_INSTANCE = new ManufactureEnvelope(true);
  private final UnknownFieldSet unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private ManufactureEnvelope(GeneratedMessage.Builder<?> builder)
  {
    super(builder);
    this.unknownFields = builder.getUnknownFields();
  }

  private ManufactureEnvelope(boolean noInit)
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

  ManufactureEnvelope(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException
  {
    initFields();
    UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    try
    {
      int done = 0;
      while (done == 0)
      {
        int tag = input.readTag();
        ServiceType value;
        switch (tag)
        {
        default:
          if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
            continue;
          done = 1;
          break;
        case 0:
          done = 1;
          break;
        // Tag 10 is field 1 with wire type 2 (1 << 3 | 2). If field 1 was already read, the new
        // occurrence is merged into the earlier one through a sub-builder, so repeated occurrences
        // combine instead of the last replacing the first.
        case 10:
          EmptyResponseBuilder subBuilder = null;
          if ((this.bitField0 & 0x1) == 1)
            subBuilder = this.info.toBuilder();
          this.info = input.readMessage(EmptyResponse.PARSER, extensionRegistry);
          if (subBuilder != null)
          {
            subBuilder.mergeFrom(this.info);
            this.info = subBuilder.buildPartial();
          }
          this.bitField0 |= 1;
          break;
        // Tag 18 is field 2, length-delimited (2 << 3 | 2). A later occurrence replaces the
        // earlier bytes.
        case 18:
          this.bitField0 |= 2;
          this.data = input.readBytes();
          break;
        // Tag 24 is field 3 sent as a varint (3 << 3 | 0).
        case 24:
          int rawValue = input.readEnum();
          value = ServiceType.forNumber(rawValue);
          if (value == null)
          {
            // unrecognised enum values are kept as unknown varint fields
            unknownFields.mergeVarintField(3, rawValue);
            // The presence bit is not set, so hasServiceType stays false and getServiceType keeps
            // its earlier value. writeTo still re-emits the raw number through getUnknownFields.
            continue;
          }
          this.bitField0 |= 4;
          this.serviceType = value;
        }
      }
    }
    catch (InvalidProtocolBufferException e)
    {
      throw e.setUnfinishedMessage(this);
    }
    catch (IOException e)
    {
      throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
    }
    finally
    {
      this.unknownFields = unknownFields.build();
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

  /**
   * Bit 0x1 of bitField0. For example, bitField0 = 5 means fields 1 and 3 are present and field 2
   * is not.
   */
  public boolean hasInfo()
  {
    return (this.bitField0 & 0x1) == 1;
  }

  /**
   * initFields sets this, so a parsed message without field 1 returns the shared EmptyResponse
   * default rather than null.
   */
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

  /**
   * A parsed message without field 3 returns EDDT_manufatureSvr from initFields; check
   * hasServiceType to tell that default from a sent value.
   */
  public ServiceType getServiceType()
  {
    return this.serviceType;
  }

  private void initFields()
  {
    this.info = EmptyResponse.getDefaultInstance();
    this.data = ByteString.EMPTY;
    this.serviceType = ServiceType.EDDT_manufatureSvr;
  }

  /**
   * Caches 0 at the first missing required field and 1 otherwise; field 3 may be absent.
   */
  public final boolean isInitialized()
  {
    byte isInitialized = this.memoizedIsInitialized;
    if (isInitialized != -1)
      return isInitialized == 1;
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

  public void writeTo(CodedOutputStream output)
    throws IOException
  {
    // Computes and caches the sizes of this message and the nested info, so the length prefix for
    // field 1 reuses the cached value. The return value is discarded.
    getSerializedSize();
    if ((this.bitField0 & 0x1) == 1)
      output.writeMessage(1, this.info);
    if ((this.bitField0 & 0x2) == 2)
      output.writeBytes(2, this.data);
    if ((this.bitField0 & 0x4) == 4)
      output.writeEnum(3, this.serviceType.getNumber());
    // Unknown fields, including unrecognised field-3 numbers, are written after the known fields.
    getUnknownFields().writeTo(output);
  }

  /**
   * Example: info present and empty, 3 bytes of data, no service type, no unknown fields. Field 1
   * takes 2 bytes (tag 10 and length 0) and field 2 takes 5 (tag, length 3, three bytes), for 7 in
   * total, which is cached in memoizedSize.
   */
  public int getSerializedSize()
  {
    int memoized = this.memoizedSize;
    if (memoized != -1)
      return memoized;
    int size = 0;
    if ((this.bitField0 & 0x1) == 1)
      size += CodedOutputStream.computeMessageSize(1, this.info);
    if ((this.bitField0 & 0x2) == 2)
      size += CodedOutputStream.computeBytesSize(2, this.data);
    if ((this.bitField0 & 0x4) == 4)
      size += CodedOutputStream.computeEnumSize(3, this.serviceType.getNumber());
    size += getUnknownFields().getSerializedSize();
    this.memoizedSize = size;
    return size;
  }

  /**
   * Throws InvalidProtocolBufferException on malformed input through the shared PARSER.
   */
  public static ManufactureEnvelope parseFrom(byte[] data)
    throws InvalidProtocolBufferException
  {
    return PARSER.parseFrom(data);
  }

  public static ManufactureEnvelopeBuilder newBuilder()
  {
    return ManufactureEnvelopeBuilder.create();
  }

  public ManufactureEnvelopeBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static ManufactureEnvelopeBuilder newBuilderFrom(ManufactureEnvelope prototype)
  {
    return newBuilder().mergeFrom(prototype);
  }

  public ManufactureEnvelopeBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  /**
   * The parent argument is not used.
   */
  protected ManufactureEnvelopeBuilder newBuilderForParent(GeneratedMessage.BuilderParent parent)
  {
    return new ManufactureEnvelopeBuilder();
  }

  protected Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent)
  {
    return newBuilderForParent(parent);
  }

  public Message getDefaultInstanceForType()
  {
    return getDefaultCopy();
  }

  /**
   * Shared parser, returned by getParserForType and used by parseFrom.
   */
  public static Parser<ManufactureEnvelope> PARSER = new ManufactureEnvelopeParser();
  /**
   * Presence bits: 0x1 for info, 0x2 for data, 0x4 for serviceType; the parsing constructor is the
   * only code shown that sets them.
   */
  int bitField0;
  EmptyResponse info;
  ByteString data;
  ServiceType serviceType;
}
