/* Stands in for the host platform: a listener told before the detail of an F7 field's value opens. */
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent evt);
}
