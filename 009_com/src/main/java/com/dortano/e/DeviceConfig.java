package com.dortano.e;

import com.b.a.ej;
import com.b.a.en;
import com.b.a.ep;
import com.b.a.er;
import com.b.a.ex;
import com.b.a.fm;
import com.b.a.gc;
import com.b.a.gd;
import com.b.a.gf;
import com.b.a.gq;
import com.b.a.hs;
import com.b.a.hu;

import java.io.IOException;

/**
 * Message with an int field 1 (code) and a text field 2. Bit 0x1 of bitField marks code as present
 * and bit 0x2 marks text. When a bit is clear, the getter returns the value set by initFields.
 */
public final class DeviceConfig extends en
        implements PacketHeaderOrBuilder {
    private DeviceConfig(ep<?> builder) {
        super(builder);
        unknownFields=
                builder.h();
    }
    /**
     * Used only for the shared default instance. Its fields are filled by initFields in the static
     * block.
     */
    private DeviceConfig(boolean noInit) { this.unknownFields = hs.e(); }

    private static final DeviceConfig defaultInstance;
    public static DeviceConfig getDefaultInstance() {
        return defaultInstance;
    }

    public DeviceConfig getDefault() {
        return defaultInstance;
    }

    private final hs unknownFields;
    @Override
    public final hs h() {
        return this.unknownFields;
    }
    // Reads tagged fields until the end of input; unrecognized tags are kept as unknown fields.
    DeviceConfig(
            com.b.a.n input,
            ej extensionRegistry)
            throws fm {
        initFields();
        int mutable_bitField0_ = 0;
        hu unknownFields =
                hs.c();
        try {
            boolean done = false;
            while (!done) {
                // Tag 0 ends the loop. Any other tag combines field number and wire type: 8 is
                // field 1, type 0 (1 << 3 | 0), and 18 is field 2, type 2 (2 << 3 | 2).
                int tag = input.a();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Any other tag goes to a(). If it returns false, the loop ends as if the
                    // input were exhausted.
                    default: {
                        if (!a(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 8: {
                        // If field 1 or 2 appears again, the later value overwrites the earlier
                        // one and the presence bit stays set.
                        bitField |= 0x00000001;
                        code = input.g();
                        break;
                    }
                    case 18: {
                        bitField |= 0x00000002;
                        text = input.m();
                        break;
                    }
                }
            }
        } catch (fm e) {
            throw e.a(this);
        } catch (IOException e) {
            throw new fm(
                    e.getMessage()).a(this);
        } finally {
            // Runs even when parsing throws, so the unknown fields gathered so far are stored
            // before X().
            this.unknownFields = unknownFields.b();
            X();
        }
    }
    @Override
    protected ex a_()
    {
        return ProtoDescriptors.accessorTable1
                .a(DeviceConfig.class, DeviceConfigBuilder.class);
    }

    public static gq<DeviceConfig> PARSER =
            new DeviceConfigParser();

    @Override
    public gq<DeviceConfig> j() {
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
     * Holds either the String "" set by initFields or the com.b.a.g value read by the parser.
     * getTextBytes converts a String once and keeps the converted form here.
     */
    Object text;
    public boolean hasText() {
        return ((bitField & 0x00000002) == 0x00000002);
    }

    public com.b.a.g getTextBytes() {
        Object ref = text;
        if (ref instanceof String) {
            com.b.a.g b =
                    com.b.a.g.a((String) ref);
            text = b;
            return b;
        } else {
            return (com.b.a.g) ref;
        }
    }
    private void initFields() {
        code = 0;
        text = "";
    }
    /**
     * -1 means not yet checked, 0 means false and 1 means true. The result is cached after the
     * first call.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean a() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        // Only field 1 is checked, so a message without code reports false even if text is set.
        if (!hasCode()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void a(com.b.a.p output)
            throws IOException {
        // Computes and caches the size before anything is written; the returned value is not used
        // here. Fields are written in field-number order, then the unknown fields.
        b();
        if (((bitField & 0x00000001) == 0x00000001)) {
            output.a(1, code);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            output.a(2, getTextBytes());
        }
        h().a(output);
    }

    /**
     * -1 means not yet computed. Once set, the size is never recomputed, so fields must not change
     * after the first call.
     */
    private int memoizedSize = -1;
    @Override
    public int b() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField & 0x00000001) == 0x00000001)) {
            size += com.b.a.p
                    .e(1, code);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            size += com.b.a.p
                    .c(2, getTextBytes());
        }
        size += h().b();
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

    protected DeviceConfigBuilder createBuilder(
            er parent) {
        DeviceConfigBuilder builder = new DeviceConfigBuilder(parent);
        return builder;
    }

    @Override
    protected gd b(er parent) {
        return createBuilder(parent);
    }

    @Override
    public gd z() {
        return newBuilderInstance();
    }

    @Override
    public gf A() {
        return toBuilder();
    }

    @Override
    public gc B() {
        return getDefault();
    }

    static {
        // Built with the noInit constructor, then initFields sets code 0 and text "". Both
        // getDefault and getDefaultInstance return this one instance.
        defaultInstance = new DeviceConfig(true);
        defaultInstance.initFields();
    }
}
