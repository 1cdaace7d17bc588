package com.dortano.e;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Message with a nested EmptyResponse field 1 (deviceInfo), plus syncKey as field 2 and payload as
 * field 3, both ByteString. Bits 0x1, 0x2 and 0x4 of bitField mark each field as present.
 */
public final class EisMessage extends GeneratedMessage
        implements ResponseOrBuilder {
    private EisMessage(GeneratedMessage.Builder<?> builder) {
        super(builder);
        unknownFields=
                builder.getUnknownFields();
    }
    /**
     * Used only for the shared default instance. Its fields are filled by initFields in the static
     * block.
     */
    private EisMessage(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final EisMessage defaultInstance;
    public static EisMessage getDefaultInstance() {
        return defaultInstance;
    }

    public EisMessage getDefault() {
        return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }
    // Reads tagged fields until the end of input; a repeated field 1 is merged into the earlier one.
    EisMessage(
            com.google.protobuf.CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        initFields();
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // Tag 0 ends the loop. 10 is field 1, type 2 (1 << 3 | 2); 18 is field 2 and 26 is
                // field 3 (3 << 3 | 2), both type 2.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Any other tag goes to parseUnknownField(). If it returns false, the loop ends
                    // as if the input were exhausted.
                    default: {
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 10: {
                        EmptyResponseBuilder subBuilder = null;
                        // On the first occurrence the bit is still clear, so only a second or
                        // later field 1 is merged. The merged result then replaces deviceInfo.
                        if (((bitField & 0x00000001) == 0x00000001)) {
                            subBuilder = deviceInfo.toBuilder();
                        }
                        deviceInfo = input.readMessage(EmptyResponse.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(deviceInfo);
                            deviceInfo = subBuilder.buildPartial();
                        }
                        // Set only after the check above, so the check reflects earlier
                        // occurrences only.
                        bitField |= 0x00000001;
                        break;
                    }
                    case 18: {
                        // Unlike field 1, a repeated field 2 or 3 simply replaces the earlier
                        // value.
                        bitField |= 0x00000002;
                        syncKey = input.readBytes();
                        break;
                    }
                    case 26: {
                        bitField |= 0x00000004;
                        payload = input.readBytes();
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // IOException is rewrapped in InvalidProtocolBufferException with the same message, so this constructor throws
            // only InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs even when parsing throws, so the unknown fields gathered so far are stored
            // before makeExtensionsImmutable().
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable()
    {
        return ProtoDescriptors.accessorTable5
                .ensureFieldAccessorsInitialized(EisMessage.class, EisMessageBuilder.class);
    }

    public static Parser<EisMessage> PARSER =
            new EisMessageParser();

    @Override
    public Parser<EisMessage> getParserForType() {
        return PARSER;
    }

    int bitField;
    EmptyResponse deviceInfo;
    public boolean hasDeviceInfo() {
        return ((bitField & 0x00000001) == 0x00000001);
    }

    public EmptyResponse getDeviceInfo() {
        return deviceInfo;
    }

    com.google.protobuf.ByteString syncKey;
    public boolean hasSyncKey() {
        return ((bitField & 0x00000002) == 0x00000002);
    }

    public com.google.protobuf.ByteString getSyncKey() {
        return syncKey;
    }

    com.google.protobuf.ByteString payload;
    public boolean hasPayload() {
        return ((bitField & 0x00000004) == 0x00000004);
    }

    public com.google.protobuf.ByteString getPayload() {
        return payload;
    }

    private void initFields() {
        // These are the values returned when a field is absent: the EmptyResponse default
        // instance, and ByteString.EMPTY for syncKey and payload.
        deviceInfo = EmptyResponse.getDefaultInstance();
        syncKey = com.google.protobuf.ByteString.EMPTY;
        payload = com.google.protobuf.ByteString.EMPTY;
    }
    /**
     * -1 means not yet checked, 0 means false and 1 means true. The result is cached after the
     * first call.
     */
    private byte initialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = initialized;
        if (isInitialized != -1) return isInitialized == 1;

        // Only the presence of field 1 is checked. Whether deviceInfo passes its own isInitialized()
        // is not checked here.
        if (!hasDeviceInfo()) {
            initialized = 0;
            return false;
        }
        initialized = 1;
        return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws IOException {

        // Computes and caches the size before anything is written; the returned value is not used
        // here. Fields go out in order 1, 2, 3, then the unknown fields.
        getSerializedSize();
        if (((bitField & 0x00000001) == 0x00000001)) {
            output.writeMessage(1, deviceInfo);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, syncKey);
        }
        if (((bitField & 0x00000004) == 0x00000004)) {
            output.writeBytes(3, payload);
        }
        getUnknownFields().writeTo(output);
    }

    /**
     * -1 means not yet computed, and once set the size is never recomputed. The local in
     * getSerializedSize() shares this name, so the cache is reached through this.size.
     */
    private int size = -1;
    @Override
    public int getSerializedSize() {
        int size = this.size;
        if (size != -1) return size;

        size = 0;
        if (((bitField & 0x00000001) == 0x00000001)) {
            size += com.google.protobuf.CodedOutputStream
                    .computeMessageSize(1, deviceInfo);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            size += com.google.protobuf.CodedOutputStream
                    .computeBytesSize(2, syncKey);
        }
        if (((bitField & 0x00000004) == 0x00000004)) {
            size += com.google.protobuf.CodedOutputStream
                    .computeBytesSize(3, payload);
        }
        size += getUnknownFields().getSerializedSize();
        this.size = size;
        return size;
    }

    /**
     * Delegates the whole array to PARSER.parseFrom; the only checked exception declared is
     * InvalidProtocolBufferException.
     */
    public static EisMessage parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EisMessageBuilder newBuilder() {
        return EisMessageBuilder.create();
    }
    public EisMessageBuilder newBuilderInstance() {
        return newBuilder();
    }
    public static EisMessageBuilder newBuilderFrom(EisMessage prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public EisMessageBuilder toBuilder() {
        return newBuilderFrom(this);
    }

    protected EisMessageBuilder createBuilder(
            GeneratedMessage.BuilderParent parent) {
        EisMessageBuilder builder = new EisMessageBuilder();
        return builder;
    }

    @Override
    protected Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
        return createBuilder(parent);
    }

    @Override
    public Message.Builder newBuilderForType() {
        return newBuilderInstance();
    }

    @Override
    public Message getDefaultInstanceForType() {
        return getDefault();
    }

    static {
        // Built with the noInit constructor, then initFields sets the defaults. Both getDefault
        // and getDefaultInstance return this one instance.
        defaultInstance = new EisMessage(true);
        defaultInstance.initFields();
    }
}
