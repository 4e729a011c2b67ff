/* Stands in for the host platform: how a form is shown. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, InContainer, Floating, NonModal, NewWindow, InCurrentForm, ModalSlide
}
