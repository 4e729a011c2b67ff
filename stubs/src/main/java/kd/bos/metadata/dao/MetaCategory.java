/* Stands in for the host platform: the metadata categories. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
