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

/**
 * Message with no declared fields; everything on the wire is kept as unknown fields.
 */
public final class EmptyResponse extends GeneratedMessage
  implements EmptyResponseOrBuilder
{
  /**
   * Shared immutable default instance.
   */
  private static final EmptyResponse DEFAULT_INSTANCE = new EmptyResponse(true);
  private final UnknownFieldSet unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private EmptyResponse(GeneratedMessage.Builder<?> paramep)
  {
    super(paramep);
    this.unknownFields = paramep.getUnknownFields();
  }

  private EmptyResponse(boolean paramBoolean)
  {
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  public static EmptyResponse getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public EmptyResponse getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final UnknownFieldSet getUnknownFields()
  {
    return this.unknownFields;
  }

  /**
   * Parsing constructor: every nonzero tag is passed to the unknown-field handler until tag 0 or a
   * declined tag.
   */
  EmptyResponse(CodedInputStream paramn, ExtensionRegistryLite paramej)
    throws InvalidProtocolBufferException
  {
    initFields();
    UnknownFieldSet.Builder localhu = UnknownFieldSet.newBuilder();
    try
    {
      int i = 0;
      while (i == 0)
      {
        int j = paramn.readTag();
        switch (j)
        {
        default:
          if (parseUnknownField(paramn, localhu, paramej, j))
            continue;
          i = 1;
          break;
        case 0:
          i = 1;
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
      // Unknown fields are stored even when parsing fails.
      this.unknownFields = localhu.build();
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

  /**
   * No required fields, so this always yields true.
   */
  public final boolean isInitialized()
  {
    byte b = this.memoizedIsInitialized;
    if (b != -1)
      return b == 1;
    this.memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream paramp)
    throws IOException
  {
    // Computes the size cache, then writes only the unknown fields.
    getSerializedSize();
    getUnknownFields().writeTo(paramp);
  }

  /**
   * Size is that of the unknown fields, cached after the first call.
   */
  public int getSerializedSize()
  {
    int i = this.memoizedSize;
    if (i != -1)
      return i;
    int j = 0;
    j += getUnknownFields().getSerializedSize();
    this.memoizedSize = j;
    return j;
  }

  public static EmptyResponseBuilder newBuilder()
  {
    return EmptyResponseBuilder.create();
  }

  public EmptyResponseBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static EmptyResponseBuilder newBuilderFrom(EmptyResponse paramEmptyResponse)
  {
    return newBuilder().mergeFrom(paramEmptyResponse);
  }

  public EmptyResponseBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  protected EmptyResponseBuilder newBuilderForParent(GeneratedMessage.BuilderParent paramer)
  {
    return new EmptyResponseBuilder();
  }

  protected Message.Builder newBuilderForType(GeneratedMessage.BuilderParent paramer)
  {
    return newBuilderForParent(paramer);
  }

  public Message getDefaultInstanceForType()
  {
    return getDefaultCopy();
  }

  public static Parser<EmptyResponse> PARSER = new EmptyResponseParser();
}
