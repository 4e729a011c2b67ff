/*
 * Builds a tree of business clouds and their subsystems for a list of business apps, and keeps the
 * list rows in step with the selected cloud. initializeTree picks the cloud ids to show and builds
 * the root. afterCreateNewData then focuses a starting node and stores an app dictionary as JSON
 * in the page cache. setFilter and buildTreeListFilter turn tree nodes into "bizcloud" filters.
 * beforePackageData reads the cached dictionary back to overwrite each row's name and description.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.SubSysTreeBuilder;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class AppTreeListPlugin extends StandardTreeListPlugin {
	  private static final Log log = LogFactory.getLog(AppTreeListPlugin.class);

  /**
   * Cloud ids can come from two sources: the caller's "bizcloudids" custom parameter, and the
   * clouds of apps matched by the list's first QFilter. When both sources give ids, only the ids
   * they share are kept. Example: parameter [A,B] and designer [B,C] give [B]. When just one
   * source has ids, those ids are used. When neither has any, cloudIds stays null.
   */
  public void initializeTree(EventObject e)
  {
    ListShowParameter showParameter = (ListShowParameter)getView().getFormShowParameter();

	//参数的起始云ID
    List<String> cloudListFromParameter = new ArrayList();
    Object paratemp = showParameter.getCustomParam("bizcloudids");
    if (paratemp != null) {
      cloudListFromParameter = showParameter.getCustomParam("bizcloudids");
    }
    //设计器的起始云ID
    List<String> cloudListFromDesigner = new ArrayList();
    List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
    if (!filters.isEmpty()) {
      // Only the first filter is applied to the app query; any further filters in the list are
      // ignored here.
      QFilter[] qfilters = { filters.get(0) };
      DataSet queryDataSet = QueryServiceHelper.queryDataSet("AppTreeListPlugin_cloudId", "bos_devportal_bizapp", "bizcloud_id", qfilters, null);
	  try {
		while (queryDataSet.hasNext()) {

        Row next = queryDataSet.next();
        cloudListFromDesigner.add(next.get("bizcloud_id").toString());
        }
	  } finally{
		  if (queryDataSet != null)
				queryDataSet.close();
	  }
       
    }
    //取参数和设计器两边的交集
    String[] cloudIds = null;
    if (!cloudListFromParameter.isEmpty()) {
      String[] cloudIdTemp = cloudListFromParameter.toArray(new String[0]);
      if (!cloudListFromDesigner.isEmpty()) {
        // retainAll changes the parameter list in place. That is why cloudIdTemp was copied first,
        // to keep the full parameter set for the branch where the designer gives no ids.
        cloudListFromParameter.retainAll(cloudListFromDesigner);
        if (cloudListFromParameter.isEmpty()) {
          String msg = ResManager.loadKDString("没有符合条件的结果，请检查过滤条件设置。", "AppTreeListPlugin_0", "bos-devportal-plugin", new Object[0]);
          // With no shared cloud, the tip is shown on the parent view and this view is closed.
          // cloudIds stays null for the rest of the method.
          getView().getParentView().showTipNotification(msg);
          getView().close();
        } else {
          cloudIds = cloudListFromParameter.toArray(new String[0]);
        }
      } else {
        cloudIds = cloudIdTemp;
      }
    } else if (!cloudListFromDesigner.isEmpty()) {
      cloudIds = cloudListFromDesigner.toArray(new String[0]);
    }

    String industryid = showParameter.getCustomParam("industryid");
    TreeNode root=null;
    Object isAdminCtrl = this.getView().getFormShowParameter().getCustomParam("isAdminCtrl");
    // The "isAdminCtrl" flag chooses between two tree builders. A null cloudIds is passed on as a
    // null list instead of an empty one.
    if (isAdminCtrl != null && isAdminCtrl == Boolean.TRUE) {
        List<String> ids = (cloudIds == null) ? null : Arrays.asList(cloudIds);
        SubSysTreeBuilder builder = new SubSysTreeBuilder(ids, null, industryid);
        root = builder.build();
    } else {

    	root =AppUtils.getCloudSubsysTree(cloudIds, industryid);
    }
    
    // The current node is set only when a root was built, so a null root leaves the tree model as
    // it was.
    if (root != null) {
      getTreeModel().setRoot(root);
      String rootId = root.getId();
      getTreeModel().setCurrentNodeId(rootId);
      log.debug("子系统树根节点ID为：" + rootId);
    }
  }

  public void afterCreateNewData(EventObject e)
  {
    focusInitOrgTreeNode();
    
    // The dictionary is built for every business app, not only for the apps inside the shown
    // clouds. It is stored as JSON because the page cache holds strings.
    List<String> bizAppIds = new ArrayList(10);
    DynamicObjectCollection bizApps =  BizAppServiceHelp.getAllBizApps();
    for (DynamicObject bizApp : bizApps) {
      bizAppIds.add(bizApp.getString("id"));
    }
    Map<String, Map<String, Object>> maps =  AppListPlugin.getDictionaries(bizAppIds);
    getPageCache().put("dictionaries", SerializationUtils.toJsonString(maps));
  }

  /**
   * The focused node is the root's child whose id equals "focusCloudId". If no child matches, or
   * the parameter is empty, the first child is used. The root itself is used only when its child
   * list is null or empty. An empty child list with a non-empty "focusCloudId" returns early, and nothing
   * gets focused.
   */
  private void focusInitOrgTreeNode()
  {
    ListShowParameter showParameter = (ListShowParameter)getView().getFormShowParameter();
    String focusCloudId = showParameter.getCustomParam("focusCloudId");
    TreeNode focusTreeNode = null;
    if (StringUtils.isNotEmpty(focusCloudId))
    {
      List<TreeNode> treeNodes = getTreeModel().getRoot().getChildren();
      if (CollectionUtils.isEmpty(treeNodes))
        return;
      TreeNode currentTreeNode = treeNodes.stream().filter(node -> node.getId().equals(focusCloudId)).findFirst().orElse(null);

      if (currentTreeNode != null)
        focusTreeNode = currentTreeNode;
    }
    if (focusTreeNode == null) {
    	if(CollectionUtils.isEmpty(getTreeModel().getRoot().getChildren())) {
    		focusTreeNode = getTreeModel().getRoot();;
    	}else {
      focusTreeNode = getTreeModel().getRoot().getChildren().get(0);
    	}
    }
    TreeView treeView = this.treeListView.getTreeView();
    treeView.focusNode(focusTreeNode);
    getTreeModel().setCurrentNodeId(focusTreeNode.getId());
  }

  /**
   * All list rows are limited to the clouds that are direct children of the root. With no cloud
   * nodes, no filter is added.
   */
  public void setFilter(SetFilterEvent event)
  {
    List<TreeNode> cloudNodeList = getTreeModel().getRoot().getChildren();
    if ((cloudNodeList == null) || (cloudNodeList.isEmpty())) {
      return;
    }
    List<String> bizcloudids = new ArrayList(cloudNodeList.size());
    for (TreeNode treeNode : cloudNodeList) {
      bizcloudids.add(treeNode.getId());
    }

    QFilter q = new QFilter("bizcloud", "in", bizcloudids);
    event.addCustomQFilter(q);
  }

  public void buildTreeListFilter(BuildTreeListFilterEvent e)
  {
    // A click on the synthetic "rootNode" is redirected to the first cloud, so the list shows that
    // cloud's apps instead of every cloud. The root id stays "rootNode" only when there are no
    // children, and then no filter is added.
    String strNodeId = e.getNodeId().toString();
    e.setCancel(true);

    List<String> cloudList = new ArrayList(1);

    if ("rootNode".equals(strNodeId)) {
      if ((getTreeModel().getRoot() != null) && (getTreeModel().getRoot().getChildren() != null) && (!getTreeModel().getRoot().getChildren().isEmpty()))
      {
        strNodeId = ((TreeNode)getTreeModel().getRoot().getChildren().get(0)).getId();
      }
    }

    if (!("rootNode".equals(strNodeId))) {
      cloudList.add(strNodeId);
      QFilter qFilter = new QFilter("bizcloud", "in", cloudList);
      e.addQFilter(qFilter);
    }
  }

  public void beforePackageData(BeforePackageDataEvent e) {
    // The dictionary is keyed by app id, and each entry holds "name" and "description". Every row
    // is matched against every entry, so the cost grows with rows times apps. "description" is
    // written only when the row has that property.
    String dictionary = getPageCache().get("dictionaries");
    if(StringUtils.isBlank(dictionary)) return;
    Map<String, Map<String, Object>> dictionaries = new HashMap(16);
    if (StringUtils.isNotBlank(dictionary)) {
      dictionaries = SerializationUtils.fromJsonString(dictionary, Map.class);
    }
    DynamicObjectCollection packageData = e.getPageData();
    for (DynamicObject object : packageData)
      for (Map.Entry<String,Map<String, Object>>  entry : dictionaries.entrySet())
          if (object.getString("id").equals(entry.getKey())){
        	  object.set("name",entry.getValue().get("name"));
        	  if(object.containsProperty("description")) {
        		  object.set("description", entry.getValue().get("description"));
        	  }
          }
    
  }
}
