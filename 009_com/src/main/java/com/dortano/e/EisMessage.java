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
 * Message with a nested EmptyResponse field 1 (deviceInfo), plus syncKey as field 2 and payload as
 * field 3, both com.b.a.g. Bits 0x1, 0x2 and 0x4 of bitField mark each field as present.
 */
public final class EisMessage extends en
        implements ResponseOrBuilder {
    private EisMessage(ep<?> builder) {
        super(builder);
        unknownFields=
                builder.h();
    }
    /**
     * Used only for the shared default instance. Its fields are filled by initFields in the static
     * block.
     */
    private EisMessage(boolean noInit) { this.unknownFields = hs.e(); }

    private static final EisMessage defaultInstance;
    public static EisMessage getDefaultInstance() {
        return defaultInstance;
    }

    public EisMessage getDefault() {
        return defaultInstance;
    }

    private final hs unknownFields;
    @Override
    public final hs h() {
        return this.unknownFields;
    }
    // Reads tagged fields until the end of input; a repeated field 1 is merged into the earlier one.
    EisMessage(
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
                // Tag 0 ends the loop. 10 is field 1, type 2 (1 << 3 | 2); 18 is field 2 and 26 is
                // field 3 (3 << 3 | 2), both type 2.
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
                    case 10: {
                        EmptyResponseBuilder subBuilder = null;
                        // On the first occurrence the bit is still clear, so only a second or
                        // later field 1 is merged. The merged result then replaces deviceInfo.
                        if (((bitField & 0x00000001) == 0x00000001)) {
                            subBuilder = deviceInfo.toBuilder();
                        }
                        deviceInfo = input.a(EmptyResponse.PARSER, extensionRegistry);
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
                        syncKey = input.m();
                        break;
                    }
                    case 26: {
                        bitField |= 0x00000004;
                        payload = input.m();
                        break;
                    }
                }
            }
        } catch (fm e) {
            throw e.a(this);
        } catch (IOException e) {
            // IOException is rewrapped in fm with the same message, so this constructor throws
            // only fm.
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
        return ProtoDescriptors.accessorTable5
                .a(EisMessage.class, EisMessageBuilder.class);
    }

    public static gq<EisMessage> PARSER =
            new EisMessageParser();

    @Override
    public gq<EisMessage> j() {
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

    com.b.a.g syncKey;
    public boolean hasSyncKey() {
        return ((bitField & 0x00000002) == 0x00000002);
    }

    public com.b.a.g getSyncKey() {
        return syncKey;
    }

    com.b.a.g payload;
    public boolean hasPayload() {
        return ((bitField & 0x00000004) == 0x00000004);
    }

    public com.b.a.g getPayload() {
        return payload;
    }

    private void initFields() {
        // These are the values returned when a field is absent: the EmptyResponse default
        // instance, and com.b.a.g.a for syncKey and payload.
        deviceInfo = EmptyResponse.getDefaultInstance();
        syncKey = com.b.a.g.a;
        payload = com.b.a.g.a;
    }
    /**
     * -1 means not yet checked, 0 means false and 1 means true. The result is cached after the
     * first call.
     */
    private byte initialized = -1;
    @Override
    public final boolean a() {
        byte isInitialized = initialized;
        if (isInitialized != -1) return isInitialized == 1;

        // Only the presence of field 1 is checked. Whether deviceInfo passes its own a() is not
        // checked here.
        if (!hasDeviceInfo()) {
            initialized = 0;
            return false;
        }
        initialized = 1;
        return true;
    }

    @Override
    public void a(com.b.a.p output)
            throws IOException {

        // Computes and caches the size before anything is written; the returned value is not used
        // here. Fields go out in order 1, 2, 3, then the unknown fields.
        b();
        if (((bitField & 0x00000001) == 0x00000001)) {
            output.b(1, deviceInfo);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            output.a(2, syncKey);
        }
        if (((bitField & 0x00000004) == 0x00000004)) {
            output.a(3, payload);
        }
        h().a(output);
    }

    /**
     * -1 means not yet computed, and once set the size is never recomputed. The local in b()
     * shares this name, so the cache is reached through this.size.
     */
    private int size = -1;
    @Override
    public int b() {
        int size = this.size;
        if (size != -1) return size;

        size = 0;
        if (((bitField & 0x00000001) == 0x00000001)) {
            size += com.b.a.p
                    .e(1, deviceInfo);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            size += com.b.a.p
                    .c(2, syncKey);
        }
        if (((bitField & 0x00000004) == 0x00000004)) {
            size += com.b.a.p
                    .c(3, payload);
        }
        size += h().b();
        this.size = size;
        return size;
    }

    /**
     * Delegates the whole array to PARSER.b; the only checked exception declared is fm.
     */
    public static EisMessage parseFrom(
            byte[] data)
            throws fm {
        return PARSER.b(data);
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
            er parent) {
        EisMessageBuilder builder = new EisMessageBuilder(parent);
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
        // Built with the noInit constructor, then initFields sets the defaults. Both getDefault
        // and getDefaultInstance return this one instance.
        defaultInstance = new EisMessage(true);
        defaultInstance.initFields();
    }
}
