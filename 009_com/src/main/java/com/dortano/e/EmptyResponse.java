/*
 * Defines a protobuf message with no declared fields. Any tags found while parsing are kept in an
 * UnknownFieldSet, and writeTo emits only that set. A static default instance is returned by both
 * getDefaultInstance and getDefaultCopy. Builders come from EmptyResponseBuilder, and PARSER feeds
 * the parsing constructor. ManufactureEnvelope reads this type through PARSER as its field 1.
 */
package com.dortano.e;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class EmptyResponse extends GeneratedMessage
  implements EmptyResponseOrBuilder
{
  /**
   * Created through the flag constructor; the static block then calls initFields, which sets
   * nothing here.
   */
  private static final EmptyResponse DEFAULT_INSTANCE = new EmptyResponse(true);
  private final UnknownFieldSet unknownFields;
  /**
   * Tri-state cache: -1 unknown, 1 initialized. No other value is ever stored because nothing is
   * required.
   */
  private byte memoizedIsInitialized = -1;
  /**
   * Serialized-size cache, with -1 meaning not yet computed.
   */
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private EmptyResponse(GeneratedMessage.Builder<?> builder)
  {
    super(builder);
    this.unknownFields = builder.getUnknownFields();
  }

  /**
   * The flag is never read. This constructor exists for DEFAULT_INSTANCE, which gets the empty
   * default unknown-field set.
   */
  private EmptyResponse(boolean noInit)
  {
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  public static EmptyResponse getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  /**
   * Hands back the shared default instance, not a fresh copy.
   */
  public EmptyResponse getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final UnknownFieldSet getUnknownFields()
  {
    return this.unknownFields;
  }

  /**
   * Each tag other than 0 goes to parseUnknownField. The loop ends on tag 0 or when that call
   * returns false, as it does for an end-group tag. Because the unknown fields are stored in
   * finally, a failed parse still exposes what was read through the unfinished message on the
   * exception. IOExceptions are rethrown as InvalidProtocolBufferException.
   */
  EmptyResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
    return ProtoDescriptors.accessorTable0.ensureFieldAccessorsInitialized(EmptyResponse.class, EmptyResponseBuilder.class);
  }

  public Parser<EmptyResponse> getParserForType()
  {
    return PARSER;
  }

  private void initFields()
  {
  }

  public final boolean isInitialized()
  {
    byte isInitialized = this.memoizedIsInitialized;
    if (isInitialized != -1)
      return isInitialized == 1;
    this.memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream output)
    throws IOException
  {
    // Fills memoizedSize first; the returned value is not used.
    getSerializedSize();
    getUnknownFields().writeTo(output);
  }

  public int getSerializedSize()
  {
    int memoized = this.memoizedSize;
    if (memoized != -1)
      return memoized;
    int size = 0;
    // With no fields of its own, the size is just the unknown fields; an empty message gives 0.
    size += getUnknownFields().getSerializedSize();
    this.memoizedSize = size;
    return size;
  }

  public static EmptyResponseBuilder newBuilder()
  {
    return EmptyResponseBuilder.create();
  }

  public EmptyResponseBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static EmptyResponseBuilder newBuilderFrom(EmptyResponse prototype)
  {
    return newBuilder().mergeFrom(prototype);
  }

  public EmptyResponseBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  /**
   * The parent argument is ignored, so the builder is not linked to it.
   */
  protected EmptyResponseBuilder newBuilderForParent(GeneratedMessage.BuilderParent parent)
  {
    return new EmptyResponseBuilder();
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
   * Shared parser, returned by getParserForType and used for field 1 of ManufactureEnvelope.
   */
  public static Parser<EmptyResponse> PARSER = new EmptyResponseParser();
}
