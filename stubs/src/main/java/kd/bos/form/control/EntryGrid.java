/* Stands in for the host platform: the grid of an entry; column properties and hyperlink clicks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        record(fieldKey + "." + property, value);
    }

    private int[] selectRows = new int[0];

    /** Selects rows of the grid (0 is the first), by the code or by a user. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        record("selectRows", selectRows);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        record("cellStyle", styles);
    }

    /** Shows the items of an operation column in a row. */
    public void showOperateItems(String operationColumn, int row, java.util.List<String> items) {
        record(operationColumn + "#" + row, new ArrayList<>(items));
    }

    /** A user clicks the hyperlink in a cell. */
    public void fireHyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
