/*
 * Stand-in for the host platform: an entity type. Types are schemaless: a property exists once a value
 * is set or loaded under its name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    /** The property of that name; one asked for before any value names it can only be an entry. */
    public IDataEntityProperty getProperty(String propName) {
        return properties.computeIfAbsent(propName, EntryProp::new);
    }

    /** Records a property when a value is set under its name (host side). */
    public void register(String propName, boolean entry) {
        IDataEntityProperty prop = properties.get(propName);
        if (prop == null || (entry && !(prop instanceof EntryProp))) {
            properties.put(propName, entry ? new EntryProp(propName) : (IDataEntityProperty) () -> propName);
        }
    }

    /** The known entry of that name, or null (host side). */
    public EntryProp entry(String propName) {
        IDataEntityProperty prop = properties.get(propName);
        return prop instanceof EntryProp ? (EntryProp) prop : null;
    }

    public String toPlainString() {
        return name + properties.keySet();
    }
}
