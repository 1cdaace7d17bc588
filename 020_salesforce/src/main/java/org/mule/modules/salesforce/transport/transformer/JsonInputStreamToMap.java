/*
 * Parses a JSON object read from an input stream into a Map with one shared Jackson ObjectMapper,
 * closing the stream whether or not parsing succeeds.
 */
package org.mule.modules.salesforce.transport.transformer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Reads a JSON object from a stream into a map.
 */
public class JsonInputStreamToMap extends AbstractTransformer {
    /**
     * A configured ObjectMapper is thread-safe, so one static instance serves every transformer.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public JsonInputStreamToMap() {
        registerSourceType(DataTypeFactory.INPUT_STREAM);
        setReturnDataType(DataTypeFactory.create(Map.class));
    }

    @Override
    protected Object doTransform(Object src, String enc) throws TransformerException {
        try (InputStream input = (InputStream) src) {
            return mapper.readValue(input, Map.class);
        } catch (Exception e) {
            // A source that is not an InputStream, or JSON that is not an object, ends up here
            // too.
            throw new TransformerException(CoreMessages.transformFailed("InputStream", "Map"), this, e);
        }
    }
}
