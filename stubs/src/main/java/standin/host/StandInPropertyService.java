/*
 * Keeps Mixin's global properties in static maps shared by every instance: each name resolves to
 * one Key, and setting null removes a value.
 */
package standin.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Global property "blackboard" for Mixin (META-INF/services/org.spongepowered.asm.service.IGlobalPropertyService). */
public class StandInPropertyService implements IGlobalPropertyService {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<IPropertyKey, Object> VALUES = new ConcurrentHashMap<>();

    static final class Key implements IPropertyKey {
        final String name;
        Key(String name) { this.name = name; }
        @Override public String toString() { return name; }
    }

    @Override public IPropertyKey resolveKey(String name) { return KEYS.computeIfAbsent(name, Key::new); }

    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key) { return (T) VALUES.get(key); }

    @Override public void setProperty(IPropertyKey key, Object value) {
        if (value == null) VALUES.remove(key); else VALUES.put(key, value);
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) VALUES.getOrDefault(key, defaultValue); }

    @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = VALUES.get(key);
        return value != null ? value.toString() : defaultValue;
    }
}
