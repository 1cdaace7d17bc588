package org.mule.modules.salesforce.generated.transformers;

import java.util.Arrays;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;
import org.mule.transformer.AbstractDiscoverableTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Turns a replay option given as config text (e.g. ALL) into the ReplayOption the message sources
 * pass to the connector; the host finds it through the module's registry-bootstrap.properties.
 */
public class ReplayOptionEnumTransformer
    extends AbstractDiscoverableTransformer
{

    public ReplayOptionEnumTransformer() {
        registerSourceType(DataTypeFactory.STRING);
        setReturnClass(ReplayOption.class);
        setName("ReplayOptionEnumTransformer");
    }

    @Override
    protected Object doTransform(Object src, String encoding)
        throws TransformerException
    {
        try {
            return ReplayOption.valueOf((String) src);
        } catch (IllegalArgumentException e) {
            throw new TransformerException(MessageFactory.createStaticMessage(String.format("\"%s\" is not a replay option; use one of %s", src, Arrays.toString(ReplayOption.values()))), this, e);
        }
    }

}
