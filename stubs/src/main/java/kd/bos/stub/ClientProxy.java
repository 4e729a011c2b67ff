/* Host stand-in: a page's client proxy. The actions it would send to the browser are recorded on the page. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientProxy implements IClientViewProxy {
    private final FormView view;
    /** The actions sent, in order: {name, param}. */
    private final List<Object[]> actions = new ArrayList<>();

    public ClientProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String actionName, Object param) {
        actions.add(new Object[]{actionName, param});
        view.record("client action " + actionName + ": " + Host.show(param));
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(new Object[]{key + "." + methodName, args});
        view.record("client call " + key + "." + methodName + ": " + Host.show(args));
    }

    public List<Object[]> getActions() {
        return actions;
    }
}
