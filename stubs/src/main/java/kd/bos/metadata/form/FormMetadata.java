/* Stands in for the host platform: a form's metadata. */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
}
