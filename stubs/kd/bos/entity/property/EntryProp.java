/* Stand-in for the host platform: an entry (row collection) property; its rows have their own type. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType itemType;

    public EntryProp(String name) {
        this.name = name;
        this.itemType = new DynamicObjectType(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
