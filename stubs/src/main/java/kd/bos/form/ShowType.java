// Stand-in for the Cosmic platform's kd.bos.form.ShowType: how a shown form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, InContainer, Floating, NonModal, InCurrentForm
}
