/*
 * Protobuf message holding an int32 code as field 1 and a byte-string text as field 2, each marked
 * present by one bit of bitField. The stream constructor fills these from tags 8 and 18, and
 * PARSER, a DeviceConfigParser, is what getParserForType returns. isInitialized requires only code
 * and caches its answer, while getSerializedSize caches the byte total that writeTo computes
 * before writing present fields in number order, then unknown fields. Builders come from
 * DeviceConfigBuilder, and toBuilder merges this message into a fresh one.
 */
package com.dortano.e;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class DeviceConfig extends GeneratedMessage
        implements PacketHeaderOrBuilder {
    private DeviceConfig(GeneratedMessage.Builder<?> builder) {
        super(builder);
        unknownFields=
                builder.getUnknownFields();
    }
    /**
     * Private and called only by the static block; it starts with an empty unknown-field set and
     * leaves the field values to initFields.
     */
    private DeviceConfig(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final DeviceConfig defaultInstance;
    public static DeviceConfig getDefaultInstance() {
        return defaultInstance;
    }

    public DeviceConfig getDefault() {
        return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }
    // Reads tagged fields until the end of input; unrecognized tags are kept as unknown fields.
    DeviceConfig(
            com.google.protobuf.CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Defaults are set before reading, so a field missing from the input reads as 0 or ""
        // while its presence bit stays clear.
        initFields();
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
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
                    // Tag 8 is field 1 with varint wire type ((1 << 3) | 0); if it repeats, the
                    // last value read replaces code.
                    case 8: {
                        bitField |= 0x00000001;
                        code = input.readInt32();
                        break;
                    }
                    // Tag 18 is field 2 with length-delimited wire type ((2 << 3) | 2), so text
                    // becomes a ByteString rather than a String.
                    case 18: {
                        bitField |= 0x00000002;
                        text = input.readBytes();
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // setUnfinishedMessage attaches the partly filled message to the exception for the
            // caller.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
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
        return ProtoDescriptors.accessorTable1
                .ensureFieldAccessorsInitialized(DeviceConfig.class, DeviceConfigBuilder.class);
    }

    public static Parser<DeviceConfig> PARSER =
            new DeviceConfigParser();

    @Override
    public Parser<DeviceConfig> getParserForType() {
        return PARSER;
    }

    int bitField;
    int code;
    public boolean hasCode() {
        return ((bitField & 0x00000001) == 0x00000001);
    }

    public int getCode() {
        return code;
    }

    /**
     * Holds either the String "" set by initFields or the ByteString value read by the parser.
     * getTextBytes converts a String once and keeps the converted form here.
     */
    Object text;
    public boolean hasText() {
        return ((bitField & 0x00000002) == 0x00000002);
    }

    public com.google.protobuf.ByteString getTextBytes() {
        Object ref = text;
        // A String is present only before conversion, for example the "" from initFields, which
        // becomes an empty ByteString.
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    com.google.protobuf.ByteString.copyFromUtf8((String) ref);
            text = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }
    private void initFields() {
        code = 0;
        text = "";
    }
    /**
     * Cache of isInitialized: -1 means not yet checked, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        // Only code is required; text may be absent, so the default instance, whose bits are all
        // clear, is never initialized.
        if (!hasCode()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws IOException {
        // Fills memoizedSize before any bytes are written; the returned value is not used here.
        getSerializedSize();
        if (((bitField & 0x00000001) == 0x00000001)) {
            output.writeInt32(1, code);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, getTextBytes());
        }
        getUnknownFields().writeTo(output);
    }

    private int memoizedSize = -1;
    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        // Once computed, the cached total is returned without looking at the fields again.
        if (size != -1) return size;

        size = 0;
        if (((bitField & 0x00000001) == 0x00000001)) {
            // For example code 5 takes 1 tag byte plus 1 varint byte, 2 in all; a negative code
            // takes 1 plus 10.
            size += com.google.protobuf.CodedOutputStream
                    .computeInt32Size(1, code);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            // Text "ab" takes 1 tag byte, 1 length byte and 2 data bytes, 4 in all.
            size += com.google.protobuf.CodedOutputStream
                    .computeBytesSize(2, getTextBytes());
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    public static DeviceConfigBuilder newBuilder() {
        return DeviceConfigBuilder.create();
    }

    public DeviceConfigBuilder newBuilderInstance() {
        return newBuilder();
    }
    public static DeviceConfigBuilder newBuilderFrom(DeviceConfig prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public DeviceConfigBuilder toBuilder() {
        return newBuilderFrom(this);
    }

    /**
     * parent is not passed on; the returned builder is a plain new DeviceConfigBuilder.
     */
    protected DeviceConfigBuilder createBuilder(
            GeneratedMessage.BuilderParent parent) {
        DeviceConfigBuilder builder = new DeviceConfigBuilder();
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
        // The noInit constructor followed by initFields gives a default of code 0 and text "" with
        // no presence bits set.
        defaultInstance = new DeviceConfig(true);
        defaultInstance.initFields();
    }
}
