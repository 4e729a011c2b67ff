/*
 * Builds the cloud tree that the app tree list shows on its left: a root node "rootNode" whose
 * children are the business clouds (id = cloud id, text = cloud name), in cloud order. The list on
 * the right filters its apps by the chosen cloud. With an industry given, only that industry's clouds.
 * With no cloud, the root keeps no child list.
 */
package kd.bos.devportal.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubSysTreeBuilder {
    private static final String ROOT_ID = "rootNode";
    private final List<String> cloudIds;
    private final TreeNode root;
    private final String industryId;

    /**
     * @param cloudIds the clouds to show; null shows every cloud
     * @param root the node to hang the clouds under; null makes a new root "rootNode"
     * @param industryId the industry whose clouds to show; blank shows the clouds of every industry
     */
    public SubSysTreeBuilder(List<String> cloudIds, TreeNode root, String industryId) {
        this.cloudIds = cloudIds;
        this.root = root;
        this.industryId = industryId;
    }

    public TreeNode build() {
        TreeNode node = root != null ? root
                : new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "SubSysTreeBuilder_0", "bos-devportal-common", new Object[0]));
        List<QFilter> filters = new ArrayList<>();
        if (cloudIds != null) {
            filters.add(new QFilter("id", "in", cloudIds));
        }
        if (StringUtils.isNotBlank(industryId)) {
            filters.add(new QFilter("industry", "=", industryId));
        }
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id,name", filters.toArray(new QFilter[0]), "sequence,number")) {
            node.addChild(new TreeNode(node.getId(), cloud.getString("id"), cloud.getString("name")));
        }
        return node;
    }
}
