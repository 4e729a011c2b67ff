/* Stands in for the host platform: an operation that only raises the operation events. */
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {
}
