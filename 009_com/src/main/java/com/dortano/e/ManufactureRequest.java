/*
 * Holds a protobuf message with a nested EmptyRequest, a byte payload and a ServiceType enum, laid
 * out like ManufactureEnvelope. Parsing records each field it reads as a bit in bitField0. The
 * has-methods, writeTo and getSerializedSize all test those bits, so presence and serialization
 * stay in step. initFields gives absent fields non-null values. isInitialized and
 * getSerializedSize memoize their answers per instance.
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
 * Message with an optional nested EmptyRequest (field 1), a bytes payload (field 2) and a
 * ServiceType enum (field 3); isInitialized() reports it as initialized only when fields 1 and 2
 * are present.
 */
public final class ManufactureRequest extends GeneratedMessage
  implements ManufactureRequestOrBuilder
{
  /**
   * Default instance: no presence bits are set, and its field values come from initFields in the
   * static block.
   */
  private static final ManufactureRequest DEFAULT_INSTANCE = new ManufactureRequest(true);
  private final UnknownFieldSet unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private ManufactureRequest(GeneratedMessage.Builder<?> builder)
  {
    super(builder);
    this.unknownFields = builder.getUnknownFields();
  }

  private ManufactureRequest(boolean noInit)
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
  ManufactureRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException
  {
    // Defaults are set first, so any field the input lacks still reads as a non-null value.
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
        // Tag 10 is field 1 as a length-delimited message (1 << 3 | 2). A second occurrence is
        // merged into the first through the sub-builder, not swapped in.
        case 10:
          EmptyRequestBuilder subBuilder = null;
          if ((this.bitField0 & 0x1) == 1)
            subBuilder = this.info.toBuilder();
          this.info = input.readMessage(EmptyRequest.PARSER, extensionRegistry);
          if (subBuilder != null)
          {
            subBuilder.mergeFrom(this.info);
            this.info = subBuilder.buildPartial();
          }
          this.bitField0 |= 1;
          break;
        // Tag 18 is field 2 (2 << 3 | 2). A later occurrence overwrites the earlier bytes.
        case 18:
          this.bitField0 |= 2;
          this.data = input.readBytes();
          break;
        // Tag 24 is field 3 encoded as a varint (3 << 3 | 0).
        case 24:
          int rawValue = input.readEnum();
          value = ServiceType.forNumber(rawValue);
          if (value == null)
          {
            // unrecognised enum values are kept as unknown varint fields
            unknownFields.mergeVarintField(3, rawValue);
            // The presence bit stays clear, so hasServiceType is false unless an earlier known
            // value set it. The raw number goes back out with the unknown fields.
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
    return ProtoDescriptors.accessorTable9.ensureFieldAccessorsInitialized(ManufactureRequest.class, ManufactureRequestBuilder.class);
  }

  public Parser<ManufactureRequest> getParserForType()
  {
    return PARSER;
  }

  /**
   * Bit 0x1 of bitField0. For example, bitField0 = 3 means info and data are present and the
   * service type is not.
   */
  public boolean hasInfo()
  {
    return (this.bitField0 & 0x1) == 1;
  }

  /**
   * Never null for a parsed message: without field 1 it is the shared EmptyRequest default.
   */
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

  /**
   * Reads EDDT_manufatureSvr when field 3 was absent or unrecognised; hasServiceType tells the
   * cases apart.
   */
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
   * The first missing required field caches 0; the nested EmptyRequest is not checked.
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
    // Fills the size caches of this message and of info, so the length prefix for field 1 reuses a
    // cached size. The value returned here is unused.
    getSerializedSize();
    if ((this.bitField0 & 0x1) == 1)
      output.writeMessage(1, this.info);
    if ((this.bitField0 & 0x2) == 2)
      output.writeBytes(2, this.data);
    if ((this.bitField0 & 0x4) == 4)
      output.writeEnum(3, this.serviceType.getNumber());
    // Unknown fields come last, after fields 1 to 3.
    getUnknownFields().writeTo(output);
  }

  /**
   * Example: empty info, 10 bytes of data, service type absent, no unknown fields. Field 1 gives 2
   * bytes (tag and zero length) and field 2 gives 12 (tag, length 10, ten bytes), for 14 in total,
   * which is stored in memoizedSize.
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

  public static ManufactureRequestBuilder newBuilder()
  {
    return ManufactureRequestBuilder.create();
  }

  public ManufactureRequestBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static ManufactureRequestBuilder newBuilderFrom(ManufactureRequest prototype)
  {
    return newBuilder().mergeFrom(prototype);
  }

  public ManufactureRequestBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  /**
   * The parent argument is ignored.
   */
  protected ManufactureRequestBuilder newBuilderForParent(GeneratedMessage.BuilderParent parent)
  {
    return new ManufactureRequestBuilder();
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
   * Shared parser, returned by getParserForType; the parsing constructor is reached through it.
   */
  public static Parser<ManufactureRequest> PARSER = new ManufactureRequestParser();
  /**
   * Presence bits: 0x1 for info, 0x2 for data, 0x4 for serviceType.
   */
  int bitField0;
  EmptyRequest info;
  ByteString data;
  ServiceType serviceType;
}
