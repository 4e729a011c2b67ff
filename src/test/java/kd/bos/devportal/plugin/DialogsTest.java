/*
 * Covers two small dialogs. The language result dialog puts the language name passed as langName
 * into its title. The package-risk dialog uses its type param to pick what to show: firstShow
 * shows contentpanel with the btnisee button, and confirm shows contentpanel1. From the confirm
 * view, cancel returns {cancel: true} to the opener's close callback, and ok closes with no data.
 * The last test adds an anonymous plugin to an opener, so it can capture the callback's action id
 * and data.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** The result and package-risk dialogs. */
class DialogsTest {
    @BeforeEach
    void reset() {
        // These dialogs read no table rows, so only Host is reset.
        Host.reset();
    }

    @Test
    void resultDialogShowsTheLanguageAndCloses() {
        FormView view = Host.openForm("bos_devp_langresult", Map.of("langName", "English"));
        // The langName param is placed into the success_title text.
        assertEquals("开发基准语言已设置为 English", view.getControlState("success_title", "text"));
        view.click("btncancel");
        assertTrue(view.isClosed());
    }

    @Test
    void riskDialogFirstShowShowsOnlyTheFirstPanel() {
        FormView view = Host.openForm("bos_devp_packagerisk", Map.of("type", "firstShow"));
        assertEquals(Boolean.TRUE, view.isVisible("contentpanel"));
        assertEquals(Boolean.TRUE, view.isVisible("btnisee"));
        assertEquals(Boolean.FALSE, view.isVisible("contentpanel1"));
        assertEquals(Boolean.FALSE, view.isVisible("btnok"));
        view.click("btnisee");
        // The acknowledge button closes the first-show dialog without return data.
        assertTrue(view.isClosed());
        assertNull(view.getReturnData());
    }

    @Test
    void riskDialogCancelReturnsCancelToTheOpenerAndOkReturnsNothing() {
        // The anonymous listener can only capture effectively final locals, so it writes the
        // action id and return data into this array's elements.
        Object[] received = new Object[2];
        // The result dialog is used only as an opener that can own plugins and show a child form.
        FormView opener = Host.openForm("bos_devp_langresult", Map.of());
        AbstractFormPlugin listener = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                received[0] = e.getActionId();
                received[1] = e.getReturnData();
            }
        };
        opener.getPlugins().add(listener);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devp_packagerisk");
        p.setCustomParam("type", "confirm");
        // The close callback routes to the listener with action id risk, which is what
        // closedCallBack receives below.
        p.setCloseCallBack(new CloseCallBack(listener, "risk"));
        opener.showForm(p);
        FormView risk = opener.getChildren().get(0);
        assertEquals(Boolean.TRUE, risk.isVisible("contentpanel1"));
        assertEquals(Boolean.FALSE, risk.isVisible("contentpanel"));
        risk.click("btncancel");
        assertEquals("risk", received[0]);
        // Cancel returns the map cancel=true through the callback, so the opener can tell a cancel
        // apart from ok.
        assertEquals(Map.of("cancel", true), received[1]);

        // The same parameter is shown again, and the second dialog is the opener's child at index
        // 1.
        opener.showForm(p);
        FormView again = opener.getChildren().get(1);
        again.click("btnok");
        assertTrue(again.isClosed());
        // Ok closes the dialog with no return data.
        assertNull(again.getReturnData());
    }
}
