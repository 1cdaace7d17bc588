/*
 * Holds the duiba.feign serialization setting: a type name bound from configuration, with json as
 * the default. The enum maps each supported type to a content type and to byte-level serialize and
 * deserialize routines. typeOf matches the type name, used for configuration and the X-SERIAL
 * header, while contentTypeOf matches the content type when responses are read. The json entry
 * carries no codec and throws, so callers test for JSON before calling serialize or deserialize.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import org.nustaq.serialization.FSTConfiguration;

@ConfigurationProperties(prefix = "duiba.feign")
public class DuibaFeignProperties {

    private String serialization = DuibaFeignSerialization.JSON.getType();

    /**
     * 序列化的方式
     */
    public enum DuibaFeignSerialization {
        /**
         * Each constant pairs its config/header type name with the content type that contentTypeOf
         * matches. The three binary codecs return null for a null object and for null or empty
         * bytes.
         */
        FST("fst", "fst-bytes/fst") {
            @Override
            public byte[] serialize(Object obj) {
                if (obj == null) {
                    return null;
                }
                return fstConfiguration.asByteArray(obj);
            }

            @Override
            public <T> T deserialize(byte[] bytes) {
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                return (T) fstConfiguration.asObject(bytes);
            }
        },
        KRYO("kryo", "kryo-bytes/kryo") {
            @Override
            public byte[] serialize(Object obj) {
                if (obj == null) {
                    return null;
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Output output = new Output(out);
                // A Kryo instance is not thread-safe, so the single shared one is locked for each
                // write and each read.
                synchronized (kryo) {
                    kryo.writeClassAndObject(output, obj);
                }
                // Closing flushes Output's internal buffer into the byte stream; without it,
                // toByteArray could return fewer bytes than were written.
                output.close();
                return out.toByteArray();
            }

            @Override
            public <T> T deserialize(byte[] bytes) {
                if (bytes == null || bytes.length == 0) {
                    return null;
                }

                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                Input input = new Input(in);
                Object result;
                synchronized (kryo) {
                    result = kryo.readClassAndObject(input);
                }
                input.close();
                return (T) result;
            }
        },
        HESSIAN2("hessian2", "hessian2-bytes/hessian2") {
            @Override
            public byte[] serialize(Object obj) {
                if (obj == null) {
                    return null;
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Hessian2Output hessian2Output = new Hessian2Output(out);
                try {
                    hessian2Output.writeObject(obj);
                    // Hessian2Output buffers as well, so the flush must come before toByteArray;
                    // IOExceptions are rethrown unchecked.
                    hessian2Output.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return out.toByteArray();
            }

            @Override
            public <T> T deserialize(byte[] bytes) {
                if (bytes == null || bytes.length == 0) {
                    return null;
                }

                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                Hessian2Input hessian2Input = new Hessian2Input(in);
                try {
                    return (T) hessian2Input.readObject();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        },
        JSON("json", "application/json") {
            @Override
            public byte[] serialize(Object obj) {
                // Always throws: CustomRequestInterceptor and FeignErrorDecoder check for JSON and
                // skip these methods, handling JSON as text themselves.
                throw new UnsupportedOperationException("not support json serialize, please serialize yourself");
            }

            @Override
            public Object deserialize(byte[] bytes) {
                throw new UnsupportedOperationException("not support json deserialize, please deserialize yourself");
            }
        };

        private String type;

        private String contentType;

        /**
         * Static fields of the enum are shared by every constant; they are created after the
         * constants, which only touch them inside method calls.
         */
        private static FSTConfiguration fstConfiguration = FSTConfiguration.createDefaultConfiguration();

        private static Kryo kryo = new Kryo();

        DuibaFeignSerialization(String type, String contentType) {
            this.type = type;
            this.contentType = contentType;
        }

        public String getType() {
            return type;
        }

        public String getContentType() {
            return contentType;
        }

        public abstract byte[] serialize(Object obj);

        public abstract <T> T deserialize(byte[] bytes);

        /**
         * Exact, case-sensitive match on the type name; a null or unknown name throws
         * IllegalArgumentException.
         */
        public static DuibaFeignSerialization typeOf(String type) {
            for (DuibaFeignSerialization s : DuibaFeignSerialization.values()) {
                if (s.type.equals(type)) {
                    return s;
                }
            }
            throw new IllegalArgumentException("serialization type：" + type + " is illegal, must be one of: fst/kryo/json");
        }

        public static DuibaFeignSerialization contentTypeOf(String contentType) {
            if (StringUtils.isEmpty(contentType)) {
                return null;
            }
            for (DuibaFeignSerialization s : DuibaFeignSerialization.values()) {
                // Accepts the exact content type or one followed by parameters, e.g.
                // "kryo-bytes/kryo;charset=UTF-8" matches KRYO; an unmatched or empty value gives
                // null.
                if (s.contentType.equals(contentType) ||
                        contentType.startsWith(s.contentType + ";")) {
                    return s;
                }
            }
            return null;
        }
    }

    public String getSerialization() {
        return serialization;
    }

    /**
     * Resolved on each call, so an invalid configured value fails only when first used, with the
     * IllegalArgumentException from typeOf.
     */
    public DuibaFeignSerialization getSerializationEnum() {
        return DuibaFeignSerialization.typeOf(this.serialization);
    }

    public void setSerialization(String serialization) {
        this.serialization = serialization;
    }
}
