/* Stands in for the host platform: the metadata service (kd.bos.stub.service.MetadataServiceImpl). */
package kd.bos.service.metadata;

public interface MetadataService {
    String loadEntityRuntimeMeta(String number, int type, String key);
}
