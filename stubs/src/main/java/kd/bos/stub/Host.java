/*
 * Host stand-in: the platform's form engine in one place. It opens forms with their plug-ins,
 * keeps the open pages, hands out registered services and prints what the pages show.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class Host {
    private static PrintStream out;
    private static final List<FormView> open = new ArrayList<>();
    private static final Map<String, FormView> views = new LinkedHashMap<>();
    private static final Map<Class<?>, Object> services = new LinkedHashMap<>();

    static {
        // SVN repositories on this machine (file://) are served by the stand-in SVN server.
        LocalSvn.setup();
    }

    private Host() {
    }

    /** Where the pages' lines are printed (none in tests). */
    public static void setOut(PrintStream stream) {
        out = stream;
    }

    static void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /** Forgets every open page (a new session). */
    public static void reset() {
        open.clear();
        views.clear();
    }

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * A registered service, else the implementation the project names for it in services.properties
     * (service class = implementation class), else the stand-in kd.bos.stub.service.<Name>Impl; made once.
     */
    @SuppressWarnings("unchecked")
    public static <T> T service(Class<T> type) {
        Object s = services.get(type);
        if (s == null) {
            try {
                String impl = serviceImpls().getProperty(type.getName(), "kd.bos.stub.service." + type.getSimpleName() + "Impl");
                s = Class.forName(impl).getDeclaredConstructor().newInstance();
                services.put(type, s);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return (T) s;
    }

    private static Properties serviceImpls;

    /** The project's service implementations (services.properties on the class path). */
    static synchronized Properties serviceImpls() {
        if (serviceImpls == null) {
            serviceImpls = new Properties();
            try (InputStream in = Host.class.getClassLoader().getResourceAsStream("services.properties")) {
                if (in != null) {
                    serviceImpls.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return serviceImpls;
    }

    /** Opens a form by id with custom params, as the host opens a page. */
    public static FormView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return open(p, null);
    }

    public static FormView open(FormShowParameter parameter, FormView parent) {
        // The page gets its custom params through their JSON text, as the host hands them on: a collection arrives as a list.
        parameter.getCustomParams().putAll(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
        FormDef def = FormDef.load(parameter.getFormId());
        FormView view = def.json.containsKey("list") ? new ListView(def, parameter, parent) : new FormView(def, parameter, parent);
        for (String cls : def.plugins) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(view);
                view.getPlugins().add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls + " of " + def.formId, e);
            }
        }
        open.add(view);
        views.put(view.getPageId(), view);
        view.start();
        return view;
    }

    static void closed(FormView view) {
        open.remove(view);
    }

    /** An open page becomes the one the user is on. */
    static void front(FormView view) {
        if (open.remove(view)) {
            open.add(view);
        }
    }

    /** The user goes back to the last open page of a form; null when none is open. */
    public static FormView page(String formId) {
        for (int i = open.size() - 1; i >= 0; i--) {
            FormView v = open.get(i);
            if (v.getFormId().equals(formId)) {
                front(v);
                return v;
            }
        }
        return null;
    }

    /** The page the user is on: the last one opened and not closed. */
    public static FormView top() {
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    static FormView findView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Loads the page's data when it is opened on a saved entity (a pk id); false for a new one. */
    static boolean loadData(FormView view) {
        FormShowParameter p = view.getFormShowParameter();
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        String entity = view.getDef().getEntity();
        DynamicObject loaded = pk == null || !Entities.exists(entity) ? null : Store.loadById(entity, pk, null);
        if (loaded == null) {
            return false;
        }
        view.getFormModel().load(loaded);
        return true;
    }

    /** The work of an operation of the given type: save and delete store the page's data entity; a list does its own. */
    static OperationResult runOperation(FormView view, String type) {
        if (view instanceof ListView) {
            return ((ListView) view).runOperation(type);
        }
        OperationResult result = new OperationResult();
        if ("moveentryup".equals(type) || "moveentrydown".equals(type)) {
            // the selected rows of each entry's grid move one place
            for (String entry : view.getDef().entries.keySet()) {
                Object grid = view.getControl(entry);
                if (grid instanceof EntryGrid && ((EntryGrid) grid).getSelectRows().length > 0) {
                    EntryGrid g = (EntryGrid) grid;
                    g.selectRows(view.getFormModel().moveEntryRows(entry, g.getSelectRows(), "moveentryup".equals(type)));
                }
            }
            return result;
        }
        String entity = view.getDef().getEntity();
        DynamicObject data = view.getModel().getDataEntity();
        if (("save".equals(type) || "delete".equals(type)) && Entities.exists(entity)) {
            if ("save".equals(type)) {
                Store.save(data);
            } else {
                Store.delete(entity, new Object[]{data.getPkValue()});
            }
            result.getSuccessPkIds().add(data.getPkValue());
        }
        return result;
    }

    static String controlClass(String simpleName) {
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
                "kd.bos.form.chart.", "kd.bos.list."}) {
            try {
                return Class.forName(pkg + simpleName).getName();
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalArgumentException("no control class " + simpleName);
    }

    /** The edit control of a field of a given type. */
    static String editClass(String fieldType) {
        String name;
        switch (fieldType == null ? "text" : fieldType) {
            case "basedata":
                name = "BasedataEdit";
                break;
            case "mulbasedata":
                name = "MulBasedataEdit";
                break;
            case "combo":
                name = "ComboEdit";
                break;
            case "text":
            case "multilang":
                name = "TextEdit";
                break;
            default:
                name = "FieldEdit";
        }
        try {
            return controlClass(name);
        } catch (IllegalArgumentException e) {
            return "Control";
        }
    }

    /** A value as the page shows it. */
    public static String show(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            if (d.getDataEntityType() != null && d.getDataEntityType().getProperty("fbasedataid") != null) {
                return show(d.get("fbasedataid"));
            }
            Object name = d.containsProperty("name") ? d.get("name") : null;
            return d.getDataEntityType().getName() + "#" + d.getPkValue() + (name != null ? "(" + name + ")" : "");
        }
        if (value instanceof Collection && !((Collection<?>) value).isEmpty()
                && ((Collection<?>) value).iterator().next() instanceof DynamicObject) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                items.add(show(o));
            }
            return items.toString();
        }
        try {
            return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    static String describe(FormShowParameter p) {
        Map<String, Object> d = new LinkedHashMap<>();
        if (p.getCaption() != null) {
            d.put("caption", p.getCaption());
        }
        d.put("status", p.getStatus());
        d.put("showType", p.getOpenStyle().getShowType());
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            d.put("pkId", ((BillShowParameter) p).getPkId());
        }
        if (!p.getCustomParams().isEmpty()) {
            d.put("params", p.getCustomParams());
        }
        if (p.getCloseCallBack() != null) {
            d.put("callback", p.getCloseCallBack().getActionId());
        }
        return show(d);
    }
}
