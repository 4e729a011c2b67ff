/* Stands in for the host platform: an image control; the page shows the url the code gave it. */
package kd.bos.form.control;

import kd.bos.mservice.svc.picture.IImage;

public class Image extends Control implements IImage {
    @Override
    public void setUrl(String url) {
        record("url", url);
    }
}
