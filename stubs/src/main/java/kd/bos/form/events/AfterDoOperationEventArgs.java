/* Stands in for the host platform: an operation ran; its key, result and the id of the data it ran on. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final OperationResult operationResult;
    private final Object objectId;

    public AfterDoOperationEventArgs(AbstractOperate source, OperationResult operationResult, Object objectId) {
        super(source);
        this.operationResult = operationResult;
        this.objectId = objectId;
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** The primary key of the data the operation ran on. */
    public Object getObjectId() {
        return objectId;
    }
}
