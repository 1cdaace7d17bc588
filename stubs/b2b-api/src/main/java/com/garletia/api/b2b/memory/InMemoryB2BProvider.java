// Stand-in for the B2B provider (partner manager) service, not served: partner settings and tracked transmissions kept in memory.
package com.garletia.api.b2b.memory;

import com.garletia.api.b2b.B2BProvider;
import com.garletia.api.b2b.Direction;
import com.garletia.api.b2b.config.Config;
import com.garletia.api.b2b.config.ConfigType;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.factory.Factory;
import com.garletia.api.b2b.factory.FactoryResolver;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.api.b2b.transmission.TransmissionContext;
import com.garletia.api.b2b.transmission.TransmissionSession;
import com.garletia.api.b2b.transmission.TransmissionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.api.MuleEvent;

/**
 * Answers each settings query with the registered settings whose match values the query holds
 * (the most specific first), and finds tracked inbound X12 transmissions by the ISA and GS values
 * of their parsed content (keys such as isa13, gs02).
 */
public class InMemoryB2BProvider implements B2BProvider {

  /** Query, transmission and settings alike: named values. */
  public static class MapObject implements QueryObject, Transmission, Config {
    public final Map<String, Object> values = new HashMap<>();

    public void put(String key, String value) {
      values.put(key, value);
    }

    public void put(String key, Object value) {
      values.put(key, value);
    }

    public Object get(String key) {
      return values.get(key);
    }

    public String toString() {
      return values.toString();
    }
  }

  public static class Session implements TransmissionSession {
    public final int id;

    Session(int id) {
      this.id = id;
    }
  }

  public static class Context implements TransmissionContext {
    public MuleEvent event;
    public TransmissionSession session;

    public void setMuleEvent(MuleEvent event) {
      this.event = event;
    }

    public void setTransmissionSession(TransmissionSession session) {
      this.session = session;
    }
  }

  /** A transmission as tracked, with the session it was filed under. */
  public static class Tracked {
    public final Direction direction;
    public final TransmissionType type;
    public final MapObject transmission;
    public final TransmissionSession session;
    final Map<String, String> index = new HashMap<>();

    Tracked(Direction direction, TransmissionType type, MapObject transmission, TransmissionSession session) {
      this.direction = direction;
      this.type = type;
      this.transmission = transmission;
      this.session = session;
      collect(transmission.get("edi"));
    }

    private void collect(Object value) {
      if (value instanceof Map) {
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          String key = String.valueOf(entry.getKey());
          if (key.matches("(ISA|GS)\\d\\d")) {
            index.put(key.toLowerCase(), String.valueOf(entry.getValue()));
          }
          collect(entry.getValue());
        }
      } else if (value instanceof List) {
        for (Object item : (List<?>) value) {
          collect(item);
        }
      }
    }
  }

  private static final class Entry {
    final ConfigType type;
    final Direction direction;
    final Map<String, String> match;
    final MapObject config;

    Entry(ConfigType type, Direction direction, Map<String, String> match, MapObject config) {
      this.type = type;
      this.direction = direction;
      this.match = match;
      this.config = config;
    }
  }

  private final List<Entry> configs = new CopyOnWriteArrayList<>();
  private final List<Tracked> tracked = new CopyOnWriteArrayList<>();
  private final AtomicInteger sessions = new AtomicInteger();

  /** Registers settings answering queries that hold all the match values. */
  public void addConfig(ConfigType type, Direction direction, Map<String, String> match, Map<String, ?> settings) {
    MapObject config = new MapObject();
    config.values.putAll(settings);
    configs.add(new Entry(type, direction, new HashMap<>(match), config));
  }

  public List<Tracked> getTracked() {
    return tracked;
  }

  private static boolean holds(Map<String, ?> values, Map<String, String> wanted) {
    for (Map.Entry<String, String> entry : wanted.entrySet()) {
      if (!entry.getValue().equals(values.get(entry.getKey()))) {
        return false;
      }
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, String> values(QueryObject query) {
    Map<String, String> values = new HashMap<>();
    for (Map.Entry<String, Object> entry : ((MapObject) query).values.entrySet()) {
      values.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
    return values;
  }

  public FactoryResolver getFactoryResolver() {
    return new FactoryResolver() {
      @SuppressWarnings("unchecked")
      public <T> Factory<T> getFactory(Class<T> type) {
        if (type == QueryObject.class || type == Transmission.class) {
          return () -> (T) new MapObject();
        } else if (type == TransmissionContext.class) {
          return () -> (T) new Context();
        }
        throw new IllegalArgumentException("No factory for " + type.getName());
      }
    };
  }

  public Config getConfig(ConfigType type, Direction direction, QueryObject query) {
    Map<String, String> values = values(query);
    Entry best = null;
    for (Entry entry : configs) {
      if (entry.type == type && entry.direction == direction && holds(values, entry.match)
          && (best == null || entry.match.size() > best.match.size())) {
        best = entry;
      }
    }
    return best == null ? null : best.config;
  }

  public Object readTransmission(Direction direction, TransmissionType type, QueryObject query) {
    Map<String, String> values = values(query);
    for (Tracked item : tracked) {
      if (item.direction == direction && item.type == type && holds(item.index, values)) {
        return item.transmission;
      }
    }
    return null;
  }

  public TransmissionSession writeTransmission(Direction direction, Transmission transmission, TransmissionContext context,
      TransmissionType type) {
    TransmissionSession session = ((Context) context).session;
    if (session == null) {
      session = new Session(sessions.incrementAndGet());
    }
    tracked.add(new Tracked(direction, type, (MapObject) transmission, session));
    return session;
  }
}
