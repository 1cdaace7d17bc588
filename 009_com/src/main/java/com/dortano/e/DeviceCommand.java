package com.dortano.e;

import com.b.a.er;
import com.b.a.ex;
import com.b.a.gc;
import com.b.a.gd;
import com.b.a.gf;

public final class DeviceCommand extends com.b.a.en
  implements DeviceCommandOrBuilder {
  // Use DeviceCommand.newBuilder() to construct.
  private DeviceCommand(com.b.a.ep<?> builder) {
    super(builder);
    this.unknownFields = builder.h();
  }
  private DeviceCommand(boolean noInit) { this.unknownFields = com.b.a.hs.e();}

  private static final DeviceCommand defaultInstance;
  public static DeviceCommand getDefaultInstance() {
    return defaultInstance;
  }

  public DeviceCommand getDefaultInstanceForType() {
    return defaultInstance;
  }

  private final com.b.a.hs unknownFields;
  @java.lang.Override
  public final com.b.a.hs
      h() {
    return this.unknownFields;
  }
  // Reads the message from the wire; unrecognized tags and enum values go to the unknown fields.
  DeviceCommand(
      com.b.a.n input,
      com.b.a.ej extensionRegistry)
      throws com.b.a.fm {
    initFields();
    int mutable_bitField0_ = 0;
    com.b.a.hu unknownFields =
        com.b.a.hs.c();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.a();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            if (!a(input, unknownFields,
                                     extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            DeviceConfigBuilder subBuilder = null;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
              subBuilder = config.toBuilder();
            }
            config = input.a(DeviceConfig.PARSER, extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(config);
              config = subBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            break;
          }
          case 16: {
            bitField0_ |= 0x00000002;
            param1 = input.n();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            param2 = input.n();
            break;
          }
          case 32: {
            bitField0_ |= 0x00000008;
            param3 = input.n();
            break;
          }
          case 40: {
            int rawValue = input.o();
            DeviceChatType value = DeviceChatType.forNumber(rawValue);
            if (value == null) {
              unknownFields.a(5, rawValue);
            } else {
              bitField0_ |= 0x00000010;
              kind = value;
            }
            break;
          }
          case 48: {
            bitField0_ |= 0x00000020;
            param4 = input.n();
            break;
          }
          case 90: {
            bitField0_ |= 0x00000040;
            payload = input.m();
            break;
          }
          case 96: {
            int rawValue = input.o();
            PlatformType value = PlatformType.forNumber(rawValue);
            if (value == null) {
              unknownFields.a(12, rawValue);
            } else {
              bitField0_ |= 0x00000080;
              platform = value;
            }
            break;
          }
          case 106: {
            bitField0_ |= 0x00000100;
            label = input.m();
            break;
          }
          case 114: {
            bitField0_ |= 0x00000200;
            alias = input.m();
            break;
          }
          case 120: {
            bitField0_ |= 0x00000400;
            level = input.g();
            break;
          }
          case 128: {
            bitField0_ |= 0x00000800;
            mode = input.g();
            break;
          }
          case 138: {
            bitField0_ |= 0x00001000;
            extra = input.m();
            break;
          }
        }
      }
    } catch (com.b.a.fm e) {
      throw e.a(this);
    } catch (java.io.IOException e) {
      throw new com.b.a.fm(
          e.getMessage()).a(this);
    } finally {
      this.unknownFields = unknownFields.b();
      X();
    }
  }

  @java.lang.Override
  protected ex a_() {
    return ProtoDescriptors.accessorTable6.a(DeviceCommand.class, DeviceCommandBuilder.class);
  }

  public static com.b.a.gq<DeviceCommand> PARSER = new DeviceCommandParser();

  @java.lang.Override
  public com.b.a.gq<DeviceCommand> j() {
    return PARSER;
  }

  private int bitField0_;
  private DeviceConfig config;
  public boolean hasConfig() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  public DeviceConfig getConfig() {
    return config;
  }

  private int param1;
  public boolean hasParam1() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  public int getParam1() {
    return param1;
  }

  private int param2;
  public boolean hasParam2() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  public int getParam2() {
    return param2;
  }

  private int param3;
  public boolean hasParam3() {
    return ((bitField0_ & 0x00000008) == 0x00000008);
  }
  public int getParam3() {
    return param3;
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
  public com.b.a.g getPayload() {
    Object ref = payload;
    if (ref instanceof String) {
      com.b.a.g b = 
          com.b.a.g.a((String) ref);
      payload = b;
      return b;
    } else {
      return (com.b.a.g) ref;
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
  public com.b.a.g getLabel() {
    Object ref = label;
    if (ref instanceof String) {
      com.b.a.g b = 
          com.b.a.g.a((String) ref);
      label = b;
      return b;
    } else {
      return (com.b.a.g) ref;
    }
  }

  private Object alias;
  public boolean hasAlias() {
    return ((bitField0_ & 0x00000200) == 0x00000200);
  }
  public com.b.a.g getAlias() {
    Object ref = alias;
    if (ref instanceof String) {
      com.b.a.g b = 
          com.b.a.g.a((String) ref);
      alias = b;
      return b;
    } else {
      return (com.b.a.g) ref;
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
  public com.b.a.g getExtra() {
    Object ref = extra;
    if (ref instanceof String) {
      com.b.a.g b = 
          com.b.a.g.a((String) ref);
      extra = b;
      return b;
    } else {
      return (com.b.a.g) ref;
    }
  }

  private void initFields() {
    config = DeviceConfig.getDefaultInstance();
    param1 = 0;
    param2 = 0;
    param3 = 0;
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
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean a() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized != -1) return isInitialized == 1;

    if (!hasConfig()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasParam1()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasParam2()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!getConfig().a()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void a(com.b.a.p output)
                      throws java.io.IOException {
    b();
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      output.b(1, config);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      output.c(2, param1);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      output.c(3, param2);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      output.c(4, param3);
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      output.d(5, kind.a());
    }
    if (((bitField0_ & 0x00000020) == 0x00000020)) {
      output.c(6, param4);
    }
    if (((bitField0_ & 0x00000040) == 0x00000040)) {
      output.a(11, getPayload());
    }
    if (((bitField0_ & 0x00000080) == 0x00000080)) {
      output.d(12, platform.a());
    }
    if (((bitField0_ & 0x00000100) == 0x00000100)) {
      output.a(13, getLabel());
    }
    if (((bitField0_ & 0x00000200) == 0x00000200)) {
      output.a(14, getAlias());
    }
    if (((bitField0_ & 0x00000400) == 0x00000400)) {
      output.a(15, level);
    }
    if (((bitField0_ & 0x00000800) == 0x00000800)) {
      output.a(16, mode);
    }
    if (((bitField0_ & 0x00001000) == 0x00001000)) {
      output.a(17, getExtra());
    }
    h().a(output);
  }

  private int memoizedSerializedSize = -1;
  @Override
  public int b() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      size += com.b.a.p
        .e(1, config);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += com.b.a.p
        .g(2, param1);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += com.b.a.p
        .g(3, param2);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      size += com.b.a.p
        .g(4, param3);
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      size += com.b.a.p
        .h(5, kind.a());
    }
    if (((bitField0_ & 0x00000020) == 0x00000020)) {
      size += com.b.a.p
        .g(6, param4);
    }
    if (((bitField0_ & 0x00000040) == 0x00000040)) {
      size += com.b.a.p
        .c(11, getPayload());
    }
    if (((bitField0_ & 0x00000080) == 0x00000080)) {
      size += com.b.a.p
        .h(12, platform.a());
    }
    if (((bitField0_ & 0x00000100) == 0x00000100)) {
      size += com.b.a.p
        .c(13, getLabel());
    }
    if (((bitField0_ & 0x00000200) == 0x00000200)) {
      size += com.b.a.p
        .c(14, getAlias());
    }
    if (((bitField0_ & 0x00000400) == 0x00000400)) {
      size += com.b.a.p
        .e(15, level);
    }
    if (((bitField0_ & 0x00000800) == 0x00000800)) {
      size += com.b.a.p
        .e(16, mode);
    }
    if (((bitField0_ & 0x00001000) == 0x00001000)) {
      size += com.b.a.p
        .c(17, getExtra());
    }
    size += h().b();
    memoizedSerializedSize = size;
    return size;
  }

  public static DeviceCommandBuilder newBuilder() { return DeviceCommandBuilder.create(); }
  public DeviceCommandBuilder newBuilderForType() { return newBuilder(); }
  public static DeviceCommandBuilder newBuilderFrom(DeviceCommand prototype) {
    return newBuilder().mergeFrom(prototype);
  }
  public DeviceCommandBuilder toBuilder() { return newBuilderFrom(this); }

  protected DeviceCommandBuilder newBuilderWith(
      com.b.a.er parent) {
    return new DeviceCommandBuilder(parent);
  }

  @java.lang.Override
  protected gd b(er parent) {
    return newBuilderWith(parent);
  }

  @java.lang.Override
  public gd z() {
    return newBuilderForType();
  }

  @java.lang.Override
  public gf A() {
    return toBuilder();
  }

  @java.lang.Override
  public gc B() {
    return getDefaultInstanceForType();
  }

  static {
    defaultInstance = new DeviceCommand(true);
    defaultInstance.initFields();
  }
}
