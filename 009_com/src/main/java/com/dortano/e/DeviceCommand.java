/*
 * A protobuf message with thirteen optional fields: a nested DeviceConfig, four unsigned and two
 * signed integers, two enums and four byte-string fields. The stream constructor reads tags, fills
 * the matching fields and records each field's presence as a bit in one mask. The has methods read
 * that mask, and writeTo and getSerializedSize emit only the fields whose bit is set, followed by
 * any unknown fields kept from parsing. A shared default instance holds the initFields values, and
 * isInitialized accepts a message only if config, controlBits and magicNum are present and config
 * itself is initialized.
 */
package com.dortano.e;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;

public final class DeviceCommand extends com.google.protobuf.GeneratedMessage
  implements DeviceCommandOrBuilder {
  // Use DeviceCommand.newBuilder() to construct.
  private DeviceCommand(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    // Keeps the unknown fields collected by the builder so that writeTo writes them back out.
    super(builder);
    this.unknownFields = builder.getUnknownFields();
  }
  /**
   * Skips field setup; its only use is the static block, which calls initFields itself.
   */
  private DeviceCommand(boolean noInit) { this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance();}

  /**
   * Shared instance holding the initFields defaults, created once in the static block when the
   * class loads.
   */
  private static final DeviceCommand defaultInstance;
  public static DeviceCommand getDefaultInstance() {
    return defaultInstance;
  }

  public DeviceCommand getDefaultInstanceForType() {
    return defaultInstance;
  }

  /**
   * Tags this message did not recognize, kept so that serializing it again preserves them.
   */
  private final com.google.protobuf.UnknownFieldSet unknownFields;
  @java.lang.Override
  public final com.google.protobuf.UnknownFieldSet
      getUnknownFields() {
    return this.unknownFields;
  }
  // Reads the message from the wire; unrecognized tags and enum values go to the unknown fields.
  DeviceCommand(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Starts from the defaults so that fields absent from the input read as the initFields values
    // rather than null.
    initFields();
    int mutable_bitField0_ = 0;
    // Collects unrecognized tags in a local builder; the finally block turns it into the final
    // unknown field set.
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag packs the field number and wire type as number * 8 + type, so 10 is field 1
        // length-delimited, 16 is field 2 varint, 90 is field 11 length-delimited and 138 is field
        // 17 length-delimited; readTag returns 0 at end of input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Unrecognized tags are kept; when parseUnknownField returns false, parsing of this
            // message stops.
            if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            DeviceConfigBuilder subBuilder = null;
            // A second occurrence of field 1 is merged into the config read earlier rather than
            // replacing it.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
              subBuilder = config.toBuilder();
            }
            config = input.readMessage(DeviceConfig.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(config);
              config = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          case 16: {
            bitField0_ |= 0x00000002;
            controlBits = input.readUInt32();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            magicNum = input.readUInt32();
            break;
          }
          case 32: {
            bitField0_ |= 0x00000008;
            magicNumCrc = input.readUInt32();
            break;
          }
          case 40: {
            int rawValue = input.readEnum();
            // A number with no matching constant is kept as unknown field 5, and kind keeps its
            // default with its presence bit unset.
            DeviceChatType value = DeviceChatType.forNumber(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(5, rawValue);
            } else {
              bitField0_ |= 0x00000010;
              kind = value;
            }
            break;
          }
          case 48: {
            bitField0_ |= 0x00000020;
            param4 = input.readUInt32();
            break;
          }
          case 90: {
            bitField0_ |= 0x00000040;
            payload = input.readBytes();
            break;
          }
          case 96: {
            int rawValue = input.readEnum();
            // Same handling as kind: an unmatched number is kept as unknown field 12 and platform
            // stays at its default.
            PlatformType value = PlatformType.forNumber(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(12, rawValue);
            } else {
              bitField0_ |= 0x00000080;
              platform = value;
            }
            break;
          }
          case 106: {
            bitField0_ |= 0x00000100;
            label = input.readBytes();
            break;
          }
          case 114: {
            bitField0_ |= 0x00000200;
            alias = input.readBytes();
            break;
          }
          case 120: {
            bitField0_ |= 0x00000400;
            level = input.readInt32();
            break;
          }
          case 128: {
            bitField0_ |= 0x00000800;
            mode = input.readInt32();
            break;
          }
          case 138: {
            bitField0_ |= 0x00001000;
            extra = input.readBytes();
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // Attaches the partly parsed message to the exception so that callers can see what was read
      // before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Any other I/O failure is wrapped in the protobuf exception type, carrying the same partial
      // message.
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e.getMessage()).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so the unknown fields are always built before the
      // constructor exits.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  @java.lang.Override
  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    // Reflection accessors come from accessorTable6 in ProtoDescriptors, bound here to this class
    // and DeviceCommandBuilder.
    return ProtoDescriptors.accessorTable6.ensureFieldAccessorsInitialized(DeviceCommand.class, DeviceCommandBuilder.class);
  }

  /**
   * Parser returned by getParserForType.
   */
  public static com.google.protobuf.Parser<DeviceCommand> PARSER = new DeviceCommandParser();

  @java.lang.Override
  public com.google.protobuf.Parser<DeviceCommand> getParserForType() {
    return PARSER;
  }

  /**
   * Presence mask with one bit per field in declaration order, from 0x1 for config through 0x1000
   * for extra; for example, reading tag 24 sets 0x4, so hasMagicNum returns true.
   */
  private int bitField0_;
  private DeviceConfig config;
  public boolean hasConfig() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  public DeviceConfig getConfig() {
    return config;
  }

  private int controlBits;
  public boolean hasControlBits() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  public int getControlBits() {
    return controlBits;
  }

  private int magicNum;
  public boolean hasMagicNum() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  public int getMagicNum() {
    return magicNum;
  }

  private int magicNumCrc;
  public boolean hasMagicNumCrc() {
    return ((bitField0_ & 0x00000008) == 0x00000008);
  }
  public int getMagicNumCrc() {
    return magicNumCrc;
  }

  private DeviceChatType kind;
  public boolean hasKind() {
    return ((bitField0_ & 0x00000010) == 0x00000010);
  }
  public DeviceChatType getKind() {
    return kind;
  }

  private int param4;
  public boolean hasParam4() {
    return ((bitField0_ & 0x00000020) == 0x00000020);
  }
  public int getParam4() {
    return param4;
  }

  // Holds a String until first read, then the converted bytes are cached.
  private Object payload;
  public boolean hasPayload() {
    return ((bitField0_ & 0x00000040) == 0x00000040);
  }
  public com.google.protobuf.ByteString getPayload() {
    Object ref = payload;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8((String) ref);
      payload = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  private PlatformType platform;
  public boolean hasPlatform() {
    return ((bitField0_ & 0x00000080) == 0x00000080);
  }
  public PlatformType getPlatform() {
    return platform;
  }

  private Object label;
  public boolean hasLabel() {
    return ((bitField0_ & 0x00000100) == 0x00000100);
  }
  public com.google.protobuf.ByteString getLabel() {
    Object ref = label;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8((String) ref);
      label = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  private Object alias;
  public boolean hasAlias() {
    return ((bitField0_ & 0x00000200) == 0x00000200);
  }
  public com.google.protobuf.ByteString getAlias() {
    Object ref = alias;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8((String) ref);
      alias = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  private int level;
  public boolean hasLevel() {
    return ((bitField0_ & 0x00000400) == 0x00000400);
  }
  public int getLevel() {
    return level;
  }

  private int mode;
  public boolean hasMode() {
    return ((bitField0_ & 0x00000800) == 0x00000800);
  }
  public int getMode() {
    return mode;
  }

  private Object extra;
  public boolean hasExtra() {
    return ((bitField0_ & 0x00001000) == 0x00001000);
  }
  public com.google.protobuf.ByteString getExtra() {
    Object ref = extra;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8((String) ref);
      extra = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Numbers start at zero, config at its default instance, and the enums at the named constants;
   * the byte fields start as empty Strings and become ByteStrings on first read.
   */
  private void initFields() {
    config = DeviceConfig.getDefaultInstance();
    controlBits = 0;
    magicNum = 0;
    magicNumCrc = 0;
    kind = DeviceChatType.EIS_deviceChat;
    param4 = 0;
    payload = "";
    platform = PlatformType.EPT_ios;
    label = "";
    alias = "";
    level = 0;
    mode = 0;
    extra = "";
  }
  /**
   * Cached result of isInitialized: -1 means not yet computed, 0 false and 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized != -1) return isInitialized == 1;

    // magicNumCrc and the fields after it are optional; only config, controlBits and magicNum are
    // checked here.
    if (!hasConfig()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasControlBits()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasMagicNum()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!getConfig().isInitialized()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Computes and caches the sizes first, so nested length prefixes are ready before any bytes
    // are written.
    getSerializedSize();
    // Fields are written in field-number order and only when their presence bit is set; a present
    // field equal to its default is still written.
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      output.writeMessage(1, config);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      output.writeUInt32(2, controlBits);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      output.writeUInt32(3, magicNum);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      output.writeUInt32(4, magicNumCrc);
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      output.writeEnum(5, kind.getNumber());
    }
    if (((bitField0_ & 0x00000020) == 0x00000020)) {
      output.writeUInt32(6, param4);
    }
    if (((bitField0_ & 0x00000040) == 0x00000040)) {
      // Uses the getter rather than the field, so a String value is converted to UTF-8 bytes
      // before it is written.
      output.writeBytes(11, getPayload());
    }
    if (((bitField0_ & 0x00000080) == 0x00000080)) {
      output.writeEnum(12, platform.getNumber());
    }
    if (((bitField0_ & 0x00000100) == 0x00000100)) {
      output.writeBytes(13, getLabel());
    }
    if (((bitField0_ & 0x00000200) == 0x00000200)) {
      output.writeBytes(14, getAlias());
    }
    if (((bitField0_ & 0x00000400) == 0x00000400)) {
      output.writeInt32(15, level);
    }
    if (((bitField0_ & 0x00000800) == 0x00000800)) {
      output.writeInt32(16, mode);
    }
    if (((bitField0_ & 0x00001000) == 0x00001000)) {
      output.writeBytes(17, getExtra());
    }
    // Unknown fields from parsing go last, so serializing the message again keeps them.
    getUnknownFields().writeTo(output);
  }

  /**
   * Cached wire size, where -1 means not yet computed.
   */
  private int memoizedSerializedSize = -1;
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    // Each present field adds its tag bytes plus its value bytes; for example, controlBits 5 adds
    // 2 bytes, one for tag 16 and one for the varint 5.
    size = 0;
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, config);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt32Size(2, controlBits);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt32Size(3, magicNum);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt32Size(4, magicNumCrc);
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(5, kind.getNumber());
    }
    if (((bitField0_ & 0x00000020) == 0x00000020)) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt32Size(6, param4);
    }
    if (((bitField0_ & 0x00000040) == 0x00000040)) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(11, getPayload());
    }
    if (((bitField0_ & 0x00000080) == 0x00000080)) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(12, platform.getNumber());
    }
    if (((bitField0_ & 0x00000100) == 0x00000100)) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(13, getLabel());
    }
    if (((bitField0_ & 0x00000200) == 0x00000200)) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(14, getAlias());
    }
    if (((bitField0_ & 0x00000400) == 0x00000400)) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(15, level);
    }
    if (((bitField0_ & 0x00000800) == 0x00000800)) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(16, mode);
    }
    if (((bitField0_ & 0x00001000) == 0x00001000)) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(17, getExtra());
    }
    // Unknown fields count toward the size because writeTo also emits them.
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  public static DeviceCommandBuilder newBuilder() { return DeviceCommandBuilder.create(); }
  public DeviceCommandBuilder newBuilderForType() { return newBuilder(); }
  public static DeviceCommandBuilder newBuilderFrom(DeviceCommand prototype) {
    // Seeds a fresh builder with every set field of the prototype through mergeFrom.
    return newBuilder().mergeFrom(prototype);
  }
  public DeviceCommandBuilder toBuilder() { return newBuilderFrom(this); }

  protected DeviceCommandBuilder newBuilderWith(
      com.google.protobuf.GeneratedMessage.BuilderParent parent) {
    return new DeviceCommandBuilder();
  }

  @java.lang.Override
  protected Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
    return newBuilderWith(parent);
  }

  static {
    // Built through the no-init constructor and then given its defaults, once, when the class
    // loads.
    defaultInstance = new DeviceCommand(true);
    defaultInstance.initFields();
  }
}
