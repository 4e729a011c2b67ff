package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.BeforeExtendAppEvent;

/**
 * The app list's extension point: a registered extension plug-in hears the app list before it is
 * sent to the page, and an app's extension before its window opens (it may cancel it).
 */
public interface IAppListExtPlugin {

    /** The apps of a cloud were listed; the plug-in may change the list in place. */
    default void afterListApp(ListAppEvent event) {
    }

    /** An app is about to be extended; the plug-in may cancel with a message. */
    default void beforeExtendApp(BeforeExtendAppEvent event) {
    }
}
