/*
 * Checks the two forms that set a developer's base language and store it through
 * DevLangGuideChecker. These are the detect popup bos_devp_langdetect and the guide wizard
 * bos_devp_langguide. Skipping either form stores zh_CN and closes with no return data. The
 * popup's set-up button only returns openGuide, so opening the guide is left to the caller. The
 * guide moves between wizard step 0 and step 1, shows confirm only on step 1, and on confirm
 * stores the chosen value and returns its display name.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.devportal.business.devlang.DevLangGuideChecker;
import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** The development-language detect popup and the guide wizard. */
class DevLangTest {
    @BeforeEach
    void reset() {
        Host.reset();
        // After the reset no language is stored, so getDevLangRawParam returns null until a form
        // saves one, and the tests that save nothing assert that null.
        Database.clear();
    }

    @Test
    void detectSkipSavesZhCnAndReturnsNothing() {
        FormView view = Host.openForm("bos_devp_langdetect", Map.of());
        view.click("btncancel");
        // Cancel counts as skipping and stores the default zh_CN.
        assertEquals("zh_CN", DevLangGuideChecker.getDevLangRawParam());
        assertNull(view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void detectSetUpReturnsOpenGuideAndSavesNothing() {
        FormView view = Host.openForm("bos_devp_langdetect", Map.of());
        view.click("btnok");
        // The ok button returns openGuide as a signal and stores nothing.
        assertEquals("openGuide", view.getReturnData());
        assertNull(DevLangGuideChecker.getDevLangRawParam());
    }

    @Test
    void guideNextBackThenConfirmSavesTheChosenLanguageAndReturnsItsName() {
        FormView view = Host.openForm("bos_devp_langguide", Map.of());
        // Next moves the wizard to step 1, switches guidecontent to tabpageap1 and reveals the
        // confirm button.
        view.click("btn_next");
        assertEquals(1, view.getControlState("wizardap", "currentStep"));
        assertEquals("tabpageap1", view.getControlState("guidecontent", "activeTab"));
        assertEquals(Boolean.TRUE, view.isVisible("btn_confirm"));
        // Back returns to step 0 and hides confirm again, so confirm appears only on the step that
        // holds the language choice.
        view.click("btn_back");
        assertEquals(0, view.getControlState("wizardap", "currentStep"));
        assertEquals(Boolean.FALSE, view.isVisible("btn_confirm"));
        view.click("btn_next");
        view.setValue("combofield", "en_US", -1);
        // Confirm stores en_US and returns English, the label that en_US carries in the combo
        // items.
        view.click("btn_confirm");
        assertEquals("en_US", DevLangGuideChecker.getDevLangRawParam());
        assertEquals("English", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void guideSkipSavesZhCnAndClosesWithoutData() {
        FormView view = Host.openForm("bos_devp_langguide", Map.of());
        // The guide's skip button behaves like the popup's cancel: it stores zh_CN and closes with
        // no data.
        view.click("btn_skip");
        assertEquals("zh_CN", DevLangGuideChecker.getDevLangRawParam());
        assertNull(view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void guideConfirmWithNoLanguageTipsAndStaysOpen() {
        FormView view = Host.openForm("bos_devp_langguide", Map.of());
        view.click("btn_next");
        // With no value in combofield, confirm shows the choose-a-language tip, stays open and
        // stores nothing.
        view.click("btn_confirm");
        assertTrue(view.getEvents().contains("tip: 请选择基准语言。"));
        assertFalse(view.isClosed());
        assertNull(DevLangGuideChecker.getDevLangRawParam());
    }

    @Test
    void nextOffersOnlyChineseAndEnglishAndPreselectsTheSavedOne() {
        // A stored zh_CN should come back as the preselected combo value on step 1.
        DevLangGuideChecker.saveDevLangAsZhCN();
        FormView view = Host.openForm("bos_devp_langguide", Map.of());
        view.click("btn_next");
        // The combo offers just two items, rendered as value:label pairs.
        assertEquals(List.of("zh_CN:简体中文", "en_US:English"), view.getControlState("combofield", "comboItems"));
        assertEquals("zh_CN", view.getModel().getValue("combofield"));
        // On the last step the next button is hidden.
        assertEquals(Boolean.FALSE, view.isVisible("btn_next"));
    }
}
