/*
 * Serializable tree node describing one page: its form and entity ids, parent id, name, number,
 * model type, form type, extension setting, the parallel-expansion and expand flags, subsystem id,
 * provider and child pages. Instances are plain holders with getters and setters. The parent is
 * linked only by an id string, while children are held directly. ParallelExpansionPlugin rebuilds
 * a list of them from JSON and reads their id, entity id, name, provider and subsystem id.
 */
package kd.bos.devportal.plugin.inherit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageInfo implements Serializable {


    /**
     * Fixed so that serialized instances stay readable across builds whose fields remain
     * compatible.
     */
    private final static long serialVersionUID = -8227125480884094868L;
    /**
     * 页面id
     */
    private String id;
    /**
     * 实体id
     */
    private String entityId;
    /**
     * 父页面id
     */
    private String parentId;
    /**
     * 页面名称
     */
    private String name;
    /**
     * 页面标识
     */
    private String number;
    private String modelType;
    /**
     * 类型
     */
    private FormType type;


    /**
     * 是否启用继承
     */
    private ExtendType enabled;
    private boolean isExpand;

    /**
     * 子页面是否平行扩展
     */
    private boolean parallelExpansion;

    /**
     * 业务系统标识
     */
    private int subSysId;

    /**
     * 服务商标识
     */
    private String isv;


    /**
     * 子页面
     */
    private List<PageInfo> children;

    /**
     * Leaves every field at its default, so children stays null until setChildren or addChild is
     * called.
     */
    public PageInfo() {
    }

    /**
     * Sets neither the two flags nor subSysId nor isv, which stay false, 0 and null. The given
     * children list is stored as is, so later changes to that list show through this node.
     */
    public PageInfo(String id, String entityId, String parentId, String name, String number, String modelType, FormType type, ExtendType enabled, List<PageInfo> children) {
        this.id = id;
        this.entityId = entityId;
        this.parentId = parentId;
        this.name = name;
        this.number = number;
        this.modelType = modelType;
        this.type = type;
        this.enabled = enabled;
        this.children = children;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public FormType getType() {
        return type;
    }

    public void setType(FormType type) {
        this.type = type;
    }

    public ExtendType getEnabled() {
        return enabled;
    }

    public void setEnabled(ExtendType enabled) {
        this.enabled = enabled;
    }

    /**
     * May return null when no child was ever set or added; the list returned is the node's own,
     * not a copy.
     */
    public List<PageInfo> getChildren() {
        return children;
    }

    public void setChildren(List<PageInfo> children) {
        this.children = children;
    }

    /**
     * Creates the list on first use with room for ten, then appends; null and repeated children
     * are accepted as given.
     */
    public void addChild(PageInfo child) {
        if (children == null) {
            this.children = new ArrayList<>(10);
        }
        this.children.add(child);
    }

    public boolean isParallelExpansion() {
        return parallelExpansion;
    }

    public void setParallelExpansion(boolean parallelExpansion) {
        this.parallelExpansion = parallelExpansion;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    /**
     * 0 when never set; ParallelExpansionPlugin loads it into both subsystem id columns of the
     * grid, where it acts as the row's order value.
     */
    public int getSubSysId() {
        return subSysId;
    }

    public void setSubSysId(int subSysId) {
        this.subSysId = subSysId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
