/* Stands in for the host platform: an entity type with its named properties. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    default IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }
}
