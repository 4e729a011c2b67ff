/* Stands in for the host platform: the runtime types of entities, from entities.json. */
package kd.bos.entity;

import kd.bos.stub.Entities;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Entities.type(entityName);
    }
}
