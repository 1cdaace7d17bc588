/*
 * Holds a protobuf message pairing a DeviceConfig header with a byte payload. The parsing
 * constructor reads fields 1 and 2 and records each one in bitField0. Every other tag, including
 * tag 24, goes into the unknown-field set and is written back unchanged. hasHeader, hasData,
 * writeTo and getSerializedSize all test the same bits. isInitialized also delegates to the
 * header's own check, and it and getSerializedSize cache their results per instance.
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
 * Message with a DeviceConfig header (field 1) and a bytes payload (field 2); both must be present
 * and the header must itself pass isInitialized().
 */
public final class SessionEnvelope extends GeneratedMessage
  implements SessionEnvelopeOrBuilder
{
  /**
   * Default instance with no presence bits; its header and data come from initFields in the static
   * block.
   */
  private static final SessionEnvelope DEFAULT_INSTANCE = new SessionEnvelope(true);
  private final UnknownFieldSet unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private SessionEnvelope(GeneratedMessage.Builder<?> builder)
  {
    super(builder);
    this.unknownFields = builder.getUnknownFields();
  }

  private SessionEnvelope(boolean noInit)
  {
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  public static SessionEnvelope getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public SessionEnvelope getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final UnknownFieldSet getUnknownFields()
  {
    return this.unknownFields;
  }

  /**
   * The loop ends on tag 0 or when parseUnknownField returns false. Unknown fields are stored in
   * finally, so a failed parse still attaches them to the unfinished message on the exception.
   */
  SessionEnvelope(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
        // Tag 10 is field 1 (1 << 3 | 2). A repeated header is merged into the earlier one through
        // a DeviceConfig sub-builder, so fields from both occurrences survive.
        case 10:
          DeviceConfigBuilder subBuilder = null;
          if ((this.bitField0 & 0x1) == 1)
            subBuilder = this.header.toBuilder();
          this.header = input.readMessage(DeviceConfig.PARSER, extensionRegistry);
          if (subBuilder != null)
          {
            subBuilder.mergeFrom(this.header);
            this.header = subBuilder.buildPartial();
          }
          this.bitField0 |= 1;
          break;
        // Tag 18 is field 2 (2 << 3 | 2); a later payload replaces an earlier one.
        case 18:
          this.bitField0 |= 2;
          this.data = input.readBytes();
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
    return ProtoDescriptors.accessorTable4.ensureFieldAccessorsInitialized(SessionEnvelope.class, SessionEnvelopeBuilder.class);
  }

  public Parser<SessionEnvelope> getParserForType()
  {
    return PARSER;
  }

  /**
   * Bit 0x1 of bitField0; bitField0 = 2, for example, means the payload is present but the header
   * is not.
   */
  public boolean hasHeader()
  {
    return (this.bitField0 & 0x1) == 1;
  }

  /**
   * Without field 1 a parsed message returns the shared DeviceConfig default, not null.
   */
  public DeviceConfig getHeader()
  {
    return this.header;
  }

  public boolean hasData()
  {
    return (this.bitField0 & 0x2) == 2;
  }

  public ByteString getData()
  {
    return this.data;
  }

  private void initFields()
  {
    this.header = DeviceConfig.getDefaultInstance();
    this.data = ByteString.EMPTY;
  }

  /**
   * Checks run in order: header present, data present, then the header's own isInitialized. The
   * first failure caches 0, and a full pass caches 1.
   */
  public final boolean isInitialized()
  {
    byte isInitialized = this.memoizedIsInitialized;
    if (isInitialized != -1)
      return isInitialized == 1;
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
    if (!getHeader().isInitialized())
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
    // Fills the size caches of this message and of the header first, so writing field 1 reuses the
    // header's cached length. The result is discarded.
    getSerializedSize();
    if ((this.bitField0 & 0x1) == 1)
      output.writeMessage(1, this.header);
    if ((this.bitField0 & 0x2) == 2)
      output.writeBytes(2, this.data);
    // Unknown fields, such as a field 3 this type does not declare, are written after fields 1 and
    // 2.
    getUnknownFields().writeTo(output);
  }

  /**
   * Field 1 costs one tag byte, a varint length and the header's own size. For example, a 20-byte
   * header gives 22 and 4 bytes of data give 6, for 28 with no unknown fields.
   */
  public int getSerializedSize()
  {
    int memoized = this.memoizedSize;
    if (memoized != -1)
      return memoized;
    int size = 0;
    if ((this.bitField0 & 0x1) == 1)
      size += CodedOutputStream.computeMessageSize(1, this.header);
    if ((this.bitField0 & 0x2) == 2)
      size += CodedOutputStream.computeBytesSize(2, this.data);
    size += getUnknownFields().getSerializedSize();
    this.memoizedSize = size;
    return size;
  }

  public static SessionEnvelopeBuilder newBuilder()
  {
    return SessionEnvelopeBuilder.create();
  }

  public SessionEnvelopeBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static SessionEnvelopeBuilder newBuilderFrom(SessionEnvelope prototype)
  {
    return newBuilder().mergeFrom(prototype);
  }

  public SessionEnvelopeBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  /**
   * The parent argument is not used.
   */
  protected SessionEnvelopeBuilder newBuilderForParent(GeneratedMessage.BuilderParent parent)
  {
    return new SessionEnvelopeBuilder();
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
   * Shared parser returned by getParserForType.
   */
  public static Parser<SessionEnvelope> PARSER = new SessionEnvelopeParser();
  /**
   * Presence bits: 0x1 for header, 0x2 for data.
   */
  int bitField0;
  DeviceConfig header;
  ByteString data;
}
