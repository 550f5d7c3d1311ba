// Stand-in for the Cosmic platform's kd.bos.form.control.Image: an image; the url set is what it shows.
package kd.bos.form.control;

import kd.bos.host.HostLog;

public class Image extends Control {

    public void setUrl(String url) {
        HostLog.print("control", key + " image " + url);
    }
}
