/*
 * Defines a protobuf message with no declared fields: parsing keeps every tag it reads in an
 * UnknownFieldSet, and serializing writes back only those fields. One shared default instance
 * serves getDefaultInstance and getDefaultCopy. New values are built with EmptyRequestBuilder, and
 * PARSER drives the parsing constructor. Size and initialization results are cached per instance.
 * ManufactureRequest nests this type as its field 1.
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

public final class EmptyRequest extends GeneratedMessage
  implements EmptyRequestOrBuilder
{
  /**
   * Made with the flag constructor so no builder is needed; the static block then runs the empty
   * initFields on it.
   */
  private static final EmptyRequest DEFAULT_INSTANCE = new EmptyRequest(true);
  private final UnknownFieldSet unknownFields;
  /**
   * Cache for isInitialized: -1 means not yet computed and 1 means true; with nothing required,
   * the code never stores 0.
   */
  private byte memoizedIsInitialized = -1;
  /**
   * Cache for getSerializedSize, where -1 means not computed; a message with no unknown fields
   * caches 0.
   */
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private EmptyRequest(GeneratedMessage.Builder<?> builder)
  {
    super(builder);
    this.unknownFields = builder.getUnknownFields();
  }

  /**
   * The flag is ignored. Only DEFAULT_INSTANCE uses this constructor, and it gets the empty
   * default unknown-field set.
   */
  private EmptyRequest(boolean noInit)
  {
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  public static EmptyRequest getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  /**
   * Returns the shared instance itself, not a new object.
   */
  public EmptyRequest getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final UnknownFieldSet getUnknownFields()
  {
    return this.unknownFields;
  }

  /**
   * Every non-zero tag goes to parseUnknownField. Reading stops at tag 0 (end of input) or when
   * that call returns false, as it does for an end-group tag. The finally block stores what was
   * collected even when parsing fails, so the unfinished message attached to the exception still
   * carries those fields. A plain IOException is rewrapped with the same message.
   */
  EmptyRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
    return ProtoDescriptors.accessorTable2.ensureFieldAccessorsInitialized(EmptyRequest.class, EmptyRequestBuilder.class);
  }

  public Parser<EmptyRequest> getParserForType()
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
    // Called only to fill memoizedSize before writing; the returned size is discarded.
    getSerializedSize();
    getUnknownFields().writeTo(output);
  }

  public int getSerializedSize()
  {
    int memoized = this.memoizedSize;
    if (memoized != -1)
      return memoized;
    int size = 0;
    size += getUnknownFields().getSerializedSize();
    this.memoizedSize = size;
    return size;
  }

  public static EmptyRequestBuilder newBuilder()
  {
    return EmptyRequestBuilder.create();
  }

  public EmptyRequestBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static EmptyRequestBuilder newBuilderFrom(EmptyRequest prototype)
  {
    return newBuilder().mergeFrom(prototype);
  }

  public EmptyRequestBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  /**
   * The parent is not used; the returned builder is not attached to it.
   */
  protected EmptyRequestBuilder newBuilderForParent(GeneratedMessage.BuilderParent parent)
  {
    return new EmptyRequestBuilder();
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
   * Shared parser, returned by getParserForType and used by ManufactureRequest to read its field
   * 1.
   */
  public static Parser<EmptyRequest> PARSER = new EmptyRequestParser();
}
