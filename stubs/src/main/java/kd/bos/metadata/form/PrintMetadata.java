/* Stands in for the host platform: a print template's metadata (model type "PrintModel"). */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class PrintMetadata extends AbstractMetadata {
}
