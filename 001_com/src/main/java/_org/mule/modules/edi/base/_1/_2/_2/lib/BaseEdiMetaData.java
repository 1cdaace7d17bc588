/*
 * Abstract base for a module's metadata: subclasses supply the module, the key list and the
 * metadata for a key, and getStandardMetaDataKeys builds the two fixed message keys.
 */
package _org.mule.modules.edi.base._1._2._2.lib;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;

/**
 * Base declaration of the metadata keys and metadata offered by an EDI module.
 */
public abstract class BaseEdiMetaData {

    public abstract BaseEdiModule getModule();

    public abstract List<MetaDataKey> getMetaDataKeys();

    public abstract MetaData getMetaData(MetaDataKey key);

    /**
     * Builds a new mutable list on each call, with id and display name equal for each key.
     */
    public List<MetaDataKey> getStandardMetaDataKeys() {
        final List<MetaDataKey> keyList = new ArrayList<>();
        keyList.add(new DefaultMetaDataKey("InMessage", "InMessage"));
        keyList.add(new DefaultMetaDataKey("OutMessage", "OutMessage"));
        return keyList;
    }
}
