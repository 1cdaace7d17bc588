package _org.mule.modules.edi.base._1._2._2.lib;

import com.garletia.api.b2b.B2BProvider;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.factory.Factory;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema;
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchemaVersion;
import com.garletia.flatfile._1._2._3.lib.schema.YamlReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.mule.api.MuleContext;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.util.lock.LockFactory;

import scala.Tuple2;
import scala.collection.convert.WrapAsJava$;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;

public abstract class BaseEdiModule {

    /**
     * Scala list holding the single entry "", passed to the schema reader as the directories to
     * search when finding a schema.
     */
    public static List<String> CURRENT_DIR_LIST = List$.MODULE$.empty().$colon$colon("");
    private static final long LOCK_WAIT_SECONDS = 15;

    // Set from the live registry
    protected volatile B2BProvider b2bProvider;
    protected TransmissionSupport transmissionSupport;
    protected Factory<QueryObject> queryObjectFactory;

    private EdiSchema combinedSchema;
    private ObjectStore counterObjectStore;
    private LockFactory lockFactory;

    /**
     * Synchronized so a store set here is visible to doStart, which only falls back to the
     * registry store when none was set.
     */
    public synchronized void setCounterObjectStore(ObjectStore<? extends Serializable> objectStore) {
        this.counterObjectStore = objectStore;
    }

    /**
     * Return paths used to locate schemas.
     */
    public abstract java.util.List<String> getSchemas();

    protected abstract MuleRegistry getRegistry();

    /**
     * Cache Location -> parsed structure schema.
     */
    private Map<String,EdiSchema.Structure> loadedSchemas = new ConcurrentHashMap<>();

    public EdiSchema getCombinedSchema() {
        return combinedSchema;
    }

    public static Object getOrDefault(Map<String, Object> map, String key, Object dflt) {
        if(map.containsKey(key)) {
            return map.get(key);
        } else {
            return dflt;
        }
    }

    /**
     * Must run before any getNext or cacheIdentifier call, since those use the lock factory and
     * counter store set here.
     */
    protected void doStart() {
        final MuleContext context = (MuleContext) getRegistry().lookupObject("_muleContext");
        lockFactory = context.getLockFactory();
        // A store set through setCounterObjectStore takes precedence over the registry default.
        if (counterObjectStore == null) {
            counterObjectStore = (ObjectStore) getRegistry().lookupObject("_defaultUserObjectStore");
            if (counterObjectStore == null) {
                throw new IllegalArgumentException("Unable to acquire an object store.");
            }
        }
    }

    /**
     * Only null is mapped to the default; an empty value still yields its own empty string.
     */
    protected String nonnull(Serializable value, String dflt) {
        if (value != null) return value.toString();
        else return dflt;
    }

    protected boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Set a non-empty default, only if either the key isn't in the map, or it is in the map
     * with a null value.
     */
    protected void setNullDefault(String key, String dflt, Map<String,Object> map) {
        // A missing key and a key mapped to null are treated alike; an empty or null default never
        // writes anything.
        if ((map.get(key) == null) && !isEmpty(dflt)) {
            map.put(key, dflt);
        }
    }

    /**
     * Validate a string, in cases where length and an identifier-style string are needed.
     * Length outside range, or any characters not in [a-zA-Z0-9] results in an exception,
     * otherwise we return the value (passes through.)
     * @param text String that will be used.
     * @param minl Lower length bound.
     * @param maxl Upper length bound.
     * @param name Name of item.
     */
    protected String validateIdProperty(String text, int minl, int maxl, String name) {
        // A null text throws NullPointerException here rather than IllegalArgumentException.
        final int length = text.length();
        if (length < minl) {
            throw new IllegalArgumentException("Value '" + text + "' too short for " + name);
        }
        if (length > maxl) {
            throw new IllegalArgumentException("Value '" + text + "' too long for " + name);
        }
        for (int i = 0; i < length; i++) {
            char chr = text.charAt(i);
            // Only ASCII letters and digits pass; accented letters and other Unicode digits are
            // rejected.
            if ((chr < 'A' || chr > 'Z') && (chr < 'a' || chr > 'z') && (chr < '0' || chr > '9')) {
                throw new IllegalArgumentException("Character '" + chr + "' not allowed in id value " + name);
            }
        }
        return text;
    }

    /**
     * Validate a separator or substitution character, and throw an
     * exception if it is a forbidden type (letters and numbers). Return
     * value is simple pass through if OK.
     * @param separator The character.
     * @param name Character use or purpose.
     */
    protected Character validateSeparator(Character separator, String name) {
        // A null separator throws NullPointerException; letters and digits in any script are
        // rejected, everything else passes.
        char chr = separator.charValue();
        if (Character.isAlphabetic(chr) || Character.isDigit(chr)) {
            throw new IllegalArgumentException("Invalid separator or substitution character " + chr + " for " + name);
        }
        return separator;
    }

    /**
     * Used to supply increment values to configure. Always increments by 1. Locks on key,
     * so safe when used in a cluster. The configured initial value can be any number.
     * @param key Name consisting of key and sequence in a String. Check isolation boundaries of your values carefully
     *            as this value will be used for this operation.
     * @param initial Value that will be returned to seed the sequence.
     */
    protected Integer getNextInteger(String key, int initial) {
        // Lock and store entry share the same key, so counters are serialized per key only.
        final Lock lock = lockFactory.createLock(key);
        try {
            // Waits up to 15 seconds, then fails with a RuntimeException instead of returning a
            // value.
            if (lock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
                try {
                    Integer value;
                    if (counterObjectStore.contains(key)) {
                        value = (Integer) counterObjectStore.retrieve(key);
                        // Read, remove and store all happen under the lock so no other holder sees
                        // a half-updated counter; the value wraps silently at Integer.MAX_VALUE.
                        value += 1;
                        counterObjectStore.remove(key);
                    } else {
                        // The first call returns initial itself, so the sequence runs initial,
                        // initial + 1, and so on.
                        value = initial;
                    }
                    counterObjectStore.store(key, value);
                    return value;
                } catch (ObjectStoreException e) {
                    throw new RuntimeException("Could not increment number " + key, e);
                } finally {
                    // Released in finally so a store failure does not leave the key locked.
                    lock.unlock();
                }
            } else {
                throw new RuntimeException("Could not acquire lock to increment number " + key);
            }
        } catch (InterruptedException _e) {
            throw new RuntimeException("Failed acquiring lock to increment number " + key);
        }
    }

    /**
     * Same as getNextInteger, but adjust for long numbers.
     */
    protected Long getNextLong(String key, long initial) {
        final Lock lock = lockFactory.createLock(key);
        try {
            if (lock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
                try {
                    Long value;
                    if (counterObjectStore.contains(key)) {
                        // The stored value must be a Long; a value stored through getNextInteger
                        // under the same key fails this cast.
                        value = (Long) counterObjectStore.retrieve(key);
                        value += 1;
                        counterObjectStore.remove(key);
                    } else {
                        value = initial;
                    }
                    counterObjectStore.store(key, value);
                    return value;
                } catch (ObjectStoreException e) {
                    throw new RuntimeException("Could not increment number " + key, e);
                } finally {
                    lock.unlock();
                }
            } else {
                throw new RuntimeException("Could not acquire lock to increment number " + key);
            }
        } catch (InterruptedException _e) {
            throw new RuntimeException("Failed acquiring lock to increment number " + key);
        }
    }

    /**
     * Increments the trailing digits and keeps the prefix, e.g. ("AB099", 5) gives "AB100". With
     * no digits the tail starts at 0, so ("AB", 5) gives "AB1". If the result is too long, leading
     * digits are dropped: ("AB999", 5) gives "AB1000", which is cut to "AB000". If no digit can be
     * kept, it throws.
     */
    protected String incrementString(String value, int maxlen) {
        // find where numeric tail starts
        int split = value.length();
        while(split > 0) {
            char ch = value.charAt(split -1);
            if (ch >= '0' && ch <= '9') {
               split--;
            } else {
                break;
            }
        }
        // A tail of more than 18 or 19 digits overflows long and Long.parseLong throws
        // NumberFormatException.
        final long start = (split < value.length()) ? Long.parseLong(value.substring(split)) : 0;
        String numeric = Long.toString(start + 1);
        int overage = (split + numeric.length()) - maxlen;
        if (overage > 0) {
            if (overage >= numeric.length()) {
                throw new RuntimeException("Unable to increment string already at maximum length");
            }
            numeric = numeric.substring(overage);
        }
        return value.substring(0, split) + numeric;
    }

    protected String getNextString(String key, String initial, int maxlen) {
        final Lock lock = lockFactory.createLock(key);
        try {
            if (lock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
                try {
                    final String value;
                    if (counterObjectStore.contains(key)) {
                        // The stored value is converted with toString, so any stored type is
                        // accepted and incremented as text.
                        value = incrementString(counterObjectStore.retrieve(key).toString(), maxlen);
                        counterObjectStore.remove(key);
                    } else {
                        // The initial value is stored as given, without a check against maxlen.
                        value = initial;
                    }
                    counterObjectStore.store(key, value);
                    return value;
                } catch (ObjectStoreException e) {
                    throw new RuntimeException("Could not update identifier " + key, e);
                } finally {
                    lock.unlock();
                }
            } else {
                throw new RuntimeException("Could not acquire lock to update identifier " + key);
            }
        } catch (InterruptedException _e) {
            throw new RuntimeException("Failed acquiring lock to update identifier " + key);
        }
    }

    /**
     * Use this to store an identifier in an object store that is in scope for a given boundary
     * (application, cluster, process, etc.) and ensure that it is not currently in use. If identifier
     * is not currently in the store, then store it and return true, otherwise false. The process is
     * locked so cluster-safe, and if your cluster should keep several nodes up, then tie the object store
     * to that environment so restarting a process does not lose out.
     * @param ident String identifier to keep.
     */
    public boolean cacheIdentifier(String ident) {
        // Locking on the identifier itself means two different identifiers never wait on each
        // other.
        final Lock lock = lockFactory.createLock(ident);
        try {
            if (lock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
                try {
                    if (counterObjectStore.contains(ident)) {
                        return false;
                    } else {
                        // Only presence matters; the stored value is an empty placeholder.
                        counterObjectStore.store(ident, "");
                        return true;
                    }
                } catch (ObjectStoreException e) {
                    throw new RuntimeException("Could not cache identifier " + ident, e);
                } finally {
                    lock.unlock();
                }
            } else {
                throw new RuntimeException("Could not acquire lock to cache identifier " + ident);
            }
        } catch (InterruptedException _e) {
            throw new RuntimeException("Failed acquiring lock to cache identifier " + ident);
        }
    }

    /**
     * Type and version are lowercased, the identifier is not, e.g. ("X12", "005010", "850") gives
     * "/x12/005010/850.esl" on a system using "/" as separator.
     */
    private static String schemaPath(String type, String version, String ident) {
        return File.separator + type.toLowerCase() + File.separator + version.toLowerCase() + File.separator + ident + ".esl";
    }

    /**
     * Returns the input unchanged when acks is null; otherwise each ack structure is merged in
     * order.
     */
    private static EdiSchema mergeAcks(java.util.List<EdiSchema.Structure> acks, EdiSchema merged) {
        if (acks != null) {
            for (EdiSchema.Structure struct : acks) {
                merged = merged.merge(struct);
            }
        }
        return merged;
    }

    /**
     * Find the schema at the given path and load it.
     */
    public static EdiSchema loadSchema(String path, YamlReader yamlrdr) {
        // The reader searches the path in the current directory list and returns the stream
        // together with the list to use for resolving nested references.
        Tuple2<InputStream, List<String>> tuple = yamlrdr.findSchema(path, BaseEdiModule.CURRENT_DIR_LIST);
        try {
            return yamlrdr.loadYaml(new InputStreamReader(tuple._1), tuple._2);
        } finally {
            try {
                tuple._1.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }

    /**
     * Load schema with the names supplied. This also unpacks each schema, so that individual message schemas can be used as
     * against a composite schema that could be used as inputs.
     */
    protected void loadSchemas(java.util.List<EdiSchema.Structure> acks, EdiSchemaVersion dfltVersion) {
        // Here we load schemas by the associated identifier in the schema.
        EdiSchema merged = null;
        // Every structure from each listed schema is cached under its type/version/ident path, so
        // getSchema later finds it without reading again.
        java.util.List<String> schemas = getSchemas();
        if(schemas != null && !schemas.isEmpty()) {
            final YamlReader yamlrdr = new YamlReader();

            for (String path : schemas) {
                try {
                    final EdiSchema schema = loadSchema(path, yamlrdr);
                    Map<String, EdiSchema.Structure> map = WrapAsJava$.MODULE$.mapAsJavaMap(schema.structures());
                    for(String ident : map.keySet()) {
                        // @todo we should provide for FinHub style schemas with multiple agencies/doctypes embedded.
                        EdiSchemaVersion version = schema.ediVersion();
                        // Uses the same key format as getSchema so those lookups hit this cache.
                        String key = schemaPath(version.ediForm().text(), version.version(), ident);
                        loadedSchemas.put(key, map.get(ident));
                    }
                    // schema loaded by name itself, but still need to merge to a single shared
                    // structure. So do that now.
                    if (merged == null) {
                        merged = schema;
                    } else if (!merged.ediVersion().equals(schema.ediVersion())) {
                        // All configured schemas must share one EDI version; the first mismatch
                        // aborts loading.
                        throw new IllegalArgumentException("Configured schema version conflict (" + merged.ediVersion().version() + " vs. " + schema.ediVersion().version() + ")");
                    } else {
                        merged = merged.merge(schema);
                    }

                    // Merges the current schema a second time after the branch above has already
                    // merged it.
                    merged = (merged == null) ? schema : merged.merge(schema);
                } catch (Exception e) {
                    throw new RuntimeException("Could not load schema " + path, e);
                }
            }
        } else {
            // With no schema paths configured, an empty schema of the default version is used so
            // acks can still be merged in.
            merged = new EdiSchema(dfltVersion);
        }
        merged = mergeAcks(acks, merged);

        // This is fully merged, and represents the combined schema from all of the inputs.
        combinedSchema = merged;
    }

    /**
     * Load schema by type, version and identifier. Structures not already loaded are
     * read from the schema path and cached.
     */
    protected EdiSchema.Structure getSchema(String type, String version, String ident) {
        // Built the same way as schemaPath, so entries cached by loadSchemas are found here.
        String path = File.separator + type.toLowerCase() + File.separator + version.toLowerCase() + File.separator + ident + ".esl";
        EdiSchema.Structure structure = loadedSchemas.get(path);

        // Two threads missing at the same time may both load the schema; the later put wins and
        // the result is the same.
        if (structure == null) {
            try {
                final YamlReader yamlrdr = new YamlReader();
                final EdiSchema schema = loadSchema(path, yamlrdr);
                // apply throws if the loaded file has no structure with this identifier, which
                // ends up wrapped below.
                structure = schema.structures().apply(ident);
                loadedSchemas.put(path, structure);
            } catch (Exception e) {
                throw new RuntimeException("Could not load schema " + ident + " from path " + path, e);
            }
        }

        return structure;
    }

    /**
    * Look up the B2B provider in the registry and set up the factories and transmission support.
    */
    protected void loadB2BProvider() throws Exception {
        // The null check outside the lock lets calls skip synchronization once a provider is set;
        // the field is volatile and set last, after the factories.
        if (b2bProvider == null) {
            synchronized( this ) {
                B2BProvider provider = null;
                try {
                    provider = getRegistry().lookupObject(B2BProvider.class);
                } catch (Exception e) {
                    // A missing provider class is treated like no provider and reported by the
                    // null check that follows.
                    if (e instanceof ClassNotFoundException ) {
                        // suppress -- this simply means that the provider is not available.
                    } else {
                        throw new Exception("An error occurred while trying to read from registered B2B Provider", e);
                    }
                }
                if (provider == null) {
                    throw new Exception("No B2B Provider found. Make sure Partner Manager Connector is set up.");
                }
                // Both factories and the transmission support are set only after a provider is
                // found, so they are null until this method succeeds.
                queryObjectFactory = provider.getFactoryResolver().getFactory(QueryObject.class);
                Factory<Transmission> transmissionFactory = provider.getFactoryResolver().getFactory(Transmission.class);
                transmissionSupport = new TransmissionSupport(this, transmissionFactory);
                b2bProvider = provider;
            }
        }
    }
}
