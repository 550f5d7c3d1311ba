// Stand-in for the Cosmic platform's kd.bos.form.control.events.UploadListener: listens to uploads on a control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void beforeUpload(UploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
