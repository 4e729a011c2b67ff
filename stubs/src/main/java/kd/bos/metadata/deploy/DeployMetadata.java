/* Stands in for the host platform: a deploy package of design metadata (read by DcxmlSerializer). */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcxmlSerializer;

public class DeployMetadata {
    private String id;
    private String masterId;
    private final List<Object> designMetas = new ArrayList<>();

    /** The binder that tells DcxmlSerializer to read deploy packages. */
    public static Class<DeployMetadata> getDCBinder() {
        return DeployMetadata.class;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public List<Object> getDesignMetas() {
        return designMetas;
    }

    /** This package as DCXML (what DcxmlSerializer reads). */
    public String toXml() {
        return DcxmlSerializer.write(this);
    }
}
