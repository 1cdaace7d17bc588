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
public final class EmptyRequest extends GeneratedMessage
  implements EmptyRequestOrBuilder
{
  /**
   * Shared immutable default instance.
   */
  private static final EmptyRequest DEFAULT_INSTANCE = new EmptyRequest(true);
  private final UnknownFieldSet unknownFields;
  private byte memoizedIsInitialized = -1;
  private int memoizedSize = -1;

  static
  {
    DEFAULT_INSTANCE.initFields();
  }

  private EmptyRequest(GeneratedMessage.Builder<?> paramep)
  {
    super(paramep);
    this.unknownFields = paramep.getUnknownFields();
  }

  private EmptyRequest(boolean paramBoolean)
  {
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  public static EmptyRequest getDefaultInstance()
  {
    return DEFAULT_INSTANCE;
  }

  public EmptyRequest getDefaultCopy()
  {
    return DEFAULT_INSTANCE;
  }

  public final UnknownFieldSet getUnknownFields()
  {
    return this.unknownFields;
  }

  /**
   * Parsing constructor: every nonzero tag goes to the unknown-field handler; tag 0 or a declined
   * tag ends the loop.
   */
  EmptyRequest(CodedInputStream paramn, ExtensionRegistryLite paramej)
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
    return ProtoDescriptors.accessorTable2.ensureFieldAccessorsInitialized(EmptyRequest.class, EmptyRequestBuilder.class);
  }

  public Parser<EmptyRequest> getParserForType()
  {
    return PARSER;
  }

  private void initFields()
  {
  }

  /**
   * With no required fields this always yields true after the first call.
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
    // Computes the size cache first; the body writes only the unknown fields.
    getSerializedSize();
    getUnknownFields().writeTo(paramp);
  }

  /**
   * Size equals the size of the unknown fields, cached after the first call.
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

  public static EmptyRequestBuilder newBuilder()
  {
    return EmptyRequestBuilder.create();
  }

  public EmptyRequestBuilder newBuilderForType()
  {
    return newBuilder();
  }

  public static EmptyRequestBuilder newBuilderFrom(EmptyRequest paramEmptyRequest)
  {
    return newBuilder().mergeFrom(paramEmptyRequest);
  }

  public EmptyRequestBuilder toBuilder()
  {
    return newBuilderFrom(this);
  }

  protected EmptyRequestBuilder newBuilderForParent(GeneratedMessage.BuilderParent paramer)
  {
    return new EmptyRequestBuilder();
  }

  protected Message.Builder newBuilderForType(GeneratedMessage.BuilderParent paramer)
  {
    return newBuilderForParent(paramer);
  }

  public Message getDefaultInstanceForType()
  {
    return getDefaultCopy();
  }

  public static Parser<EmptyRequest> PARSER = new EmptyRequestParser();
}
