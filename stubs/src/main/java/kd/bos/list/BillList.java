/* Stands in for the host platform: the grid of a list form; the filter its code gives the list query. */
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListFilterParameter queryFilterParameter;

    public void setQueryFilterParameter(ListFilterParameter parameter) {
        this.queryFilterParameter = parameter;
    }

    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }
}
