// Stand-in for the Cosmic platform's kd.bos.form.MessageTypes: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save
}
