/* Stands in for the host platform: the creator of an entity, a user reference that starts as the current user. */
package kd.bos.entity.property;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class CreaterProp extends BasedataProp {
    public CreaterProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return Store.loadById(getBaseEntityId(), RequestContext.get().getCurrUserId(), null);
    }
}
