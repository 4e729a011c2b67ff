/*
 * Host stand-in: the data model of a page, typed by its form definition. A change made outside
 * beginInit/endInit raises propertyChanged on the page's plug-ins. A multi-select base data field is
 * set with a list of ids.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private int initLevel;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private long nextRowId = 1;

    public FormModel(FormView view, FormDef def) {
        this.view = view;
        String entity = def.getEntity() != null ? def.getEntity() : def.formId;
        this.type = new MainEntityType(entity);
        if (Entities.exists(entity)) {
            Entities.type(entity).getProperties().forEach(p -> type.getProperties().add(p));
        } else {
            type.registerSimpleProperty("id", Object.class, null).setPrimaryKey(true);
        }
        def.fields.forEach((key, f) -> {
            if (type.getProperty(key) == null) {
                type.addProperty(Entities.property(key, f));
            }
        });
        def.entries.forEach((entry, fields) -> {
            DynamicObjectType rowType = new DynamicObjectType(entry);
            rowType.registerSimpleProperty("id", Object.class, null).setPrimaryKey(true);
            fields.forEach((key, f) -> rowType.addProperty(Entities.property(key, f)));
            type.addProperty(new DynamicCollectionProperty(entry, rowType));
        });
        this.data = new DynamicObject(type);
    }

    public FormView getView() {
        return view;
    }

    /** Takes the values of a loaded data entity as the page's data. */
    public void load(DynamicObject loaded) {
        data = new DynamicObject(type);
        loaded.values().forEach(data::set);
        data.setFromDatabase(true);
    }

    private String entryOf(String key) {
        return view.getDef().entryOf(key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry != null) {
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = data;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
        }
        IDataEntityProperty prop = target.getDataEntityType().getProperty(key);
        Object newValue = convert(prop, value);
        Object old = target.get(key);
        target.set(key, newValue);
        if (initLevel == 0 && !Objects.equals(old, newValue)) {
            dataChanged = true;
            PropertyChangedArgs args = new PropertyChangedArgs(this, prop != null ? prop : new DynamicSimpleProperty(key, Object.class, null),
                    new ChangeData[]{new ChangeData(row, target, old, newValue)});
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.propertyChanged(args);
            }
        }
    }

    /** Brings a value to the property's type; a reference given by its id is loaded. */
    private Object convert(IDataEntityProperty prop, Object value) {
        if (value == null && prop instanceof TextProp) {
            // A text field holds "" for no value, as the host's text fields do.
            return "";
        }
        if (prop == null || value == null) {
            return value;
        }
        if (prop instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            MulBasedataProp mp = (MulBasedataProp) prop;
            DynamicObjectCollection items = new DynamicObjectCollection(mp.getItemType(), null);
            for (Object id : Store.values(value)) {
                DynamicObject ref = Store.loadById(mp.getBaseEntityId(), id, null);
                if (ref != null) {
                    items.addNew().set("fbasedataid", ref);
                }
            }
            return items;
        }
        if (prop instanceof DynamicComplexProperty && !(value instanceof DynamicObject)) {
            if ("".equals(value) || Long.valueOf(0).equals(value)) {
                return null;
            }
            return Store.loadById(((DynamicComplexProperty) prop).getComplexType().getName(), value, null);
        }
        if (prop.getPropertyType() == LocaleString.class && !(value instanceof OrmLocaleValue)) {
            if (value instanceof Map) {
                LocaleString s = new OrmLocaleValue();
                ((Map<?, ?>) value).forEach((k, v) -> s.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
                return s;
            }
            return new OrmLocaleValue(value.toString());
        }
        Class<?> t = prop.getPropertyType();
        String s = value.toString();
        try {
            if (t == Integer.class && !(value instanceof Integer)) {
                return s.isEmpty() ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s.trim());
            }
            if (t == Long.class && !(value instanceof Long)) {
                return s.isEmpty() ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s.trim());
            }
            if (t == Boolean.class && !(value instanceof Boolean)) {
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            if (t == BigDecimal.class && !(value instanceof BigDecimal)) {
                return new BigDecimal(s.trim());
            }
            if (t == String.class && !(value instanceof String)) {
                return s;
            }
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        String entity = ((DynamicComplexProperty) getProperty(key)).getComplexType().getName();
        List<DynamicObject> found = Store.load(entity, null,
                new QFilter[]{new QFilter("number", "=", number)}, null, 1);
        setValue(key, found.isEmpty() ? null : found.get(0));
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry flag is ignored in this stub and the same data entity is always
        // returned; on the platform, getDataEntity(true) also makes sure the entry rows are loaded
        // before the entity is handed back.
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p == null && entryOf(key) != null) {
            DynamicCollectionProperty e = (DynamicCollectionProperty) type.getProperty(entryOf(key));
            p = e.getItemType().getProperty(key);
        }
        return p;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
        r.set("id", nextRowId++);
        r.setParent(data);
        int at = Math.max(0, Math.min(row, rows.size()));
        if (rows.getDynamicObjectType().getProperty("pid") != null && row >= 0 && row < rows.size()) {
            // A tree entry (one with a "pid" field): the new row is a child of the row given,
            // placed after that row's descendants.
            r.set("pid", rows.get(row).get("id"));
            at = afterDescendants(rows, row);
        }
        // The row is added without raising afterAddRow on the page's plug-ins, unlike the
        // platform's model, which notifies them of each row it adds. A plug-in that fills new rows
        // in that event sees nothing here.
        rows.add(at, r);
        currentRows.put(entryKey, at);
        return at;
    }

    private static int afterDescendants(DynamicObjectCollection rows, int row) {
        Set<Object> ids = new HashSet<>();
        ids.add(rows.get(row).get("id"));
        int i = row + 1;
        while (i < rows.size() && ids.contains(rows.get(i).get("pid"))) {
            ids.add(rows.get(i).get("id"));
            i++;
        }
        return i;
    }

    /**
     * Moves rows of an entry one place up (or down), each swapping with its neighbour; then the
     * plug-ins hear afterMoveEntryUp (Down) with the rows' places before the move. Returns the rows'
     * new places. A row that cannot move (the first up, the last down) stays.
     */
    public int[] moveEntryRows(String entryKey, int[] rows, boolean up) {
        DynamicObjectCollection entries = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        List<Integer> moved = new ArrayList<>();
        List<Integer> places = new ArrayList<>();
        for (int k = 0; k < sorted.length; k++) {
            int row = up ? sorted[k] : sorted[sorted.length - 1 - k];
            int to = up ? row - 1 : row + 1;
            if (row < 0 || row >= entries.size() || to < 0 || to >= entries.size() || places.contains(to)) {
                places.add(row);
                continue;
            }
            entries.set(to, entries.set(row, entries.get(to)));
            moved.add(row);
            places.add(to);
        }
        if (!moved.isEmpty()) {
            AfterMoveEntryEventArgs e = new AfterMoveEntryEventArgs(this,
                    moved.stream().mapToInt(Integer::intValue).toArray());
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (up) {
                    p.afterMoveEntryUp(e);
                } else {
                    p.afterMoveEntryDown(e);
                }
            }
        }
        return places.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            // The row is removed without beforeDeleteRow or afterDeleteRow reaching the plug-ins,
            // unlike the platform, which raises both. The stored current row of the entry is also
            // left as it was, even when it now points past the end.
            rows.remove(row);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void createNewData() {
        // Only a fresh, empty data entity is built here. The platform's createNewData also raises
        // the new-data events on the page's plug-ins, and those events do not happen in this stub.
        data = new DynamicObject(type);
    }

    /**
     * The empty body does nothing in this stub. On the platform, updateCache writes the model's
     * state to the page cache so that it lasts between requests.
     */
    @Override
    public void updateCache() {
    }
}
