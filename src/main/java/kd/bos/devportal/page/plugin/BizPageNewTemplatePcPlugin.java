/*
 * Runs a two-step wizard dialog that creates a new form from a chosen template. Opening the dialog
 * or switching tabs calls renderTplTree. It loads template rows, which are fixed entries or SQL
 * results from the metadata database, into a root TreeNode. It fills the active tree, caches the
 * serialized root under "root", then selects the first node through nodeClick, which shows that
 * template's number, description and large image. nextStep caches the focused id under
 * "treeNodeId" and switches to the second step. finish validates the entered name and number, then
 * builds or copies the form and returns the result to the parent view.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.config.EnvConfigurationUtil;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.pureplatform.PurePlatformBlackList;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * The class is its own click, tree node click and tab select listener, so registerListener passes
 * this to each control. It reads the custom show parameters pagetype, modeltype, bizappid,
 * bizunitid and showBlankPage from the form show parameter.
 */
public class BizPageNewTemplatePcPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener,
    TabSelectListener {

    /**
     * Keys of the wizard buttons. click lowercases the control key before matching, so these
     * values must stay lowercase to be matched.
     */
    private static final String BTN_LAST1 = "btnlast1";
    private static final String BTN_LAST2 = "btnlast2";
    private static final String BTN_NEXT = "btnnext";
    private static final String BTNOK = "btnok";

    /**
     * Two tree and tab keys. Everywhere a tree is needed, TPLTREE is used when TPLTAB is the
     * current tab, and BIZTPLTREE is used otherwise.
     */
    private static final String TPLTREE = "tpltree";
    private static final String BIZTPLTREE = "biztpltree";
    private static final String TREETAB = "treetab";
    private static final String TPLTAB = "tpltab";
    private static final String BIZTPLTAB = "biztpltab";
    
    /**
     * NUMBER is both the model field holding the new form's identifier and the JSON key of each
     * template entry built in loadTemplate.
     */
    private static final String NUMBER = "number";
    private static final String PAGETYPE = "pagetype";
    private static final String MOBILE = "mobile";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZAPPID = "bizappid";

    /**
     * Parameter names for the SQL queries. The query texts use ? placeholders, so each parameter
     * array below is ordered to match the placeholders of its own query.
     */
    private static final String KEY_FLOCALEID = ":FLOCALEID";
    private static final String ZH_CN = "zh_CN";
    private static final String KEY_FISTEMPLATE = ":FISTEMPLATE";
    private static final String MODELTYPE = "modeltype";

    /**
     * Custom parameter that can suppress the blank page entry. When it is absent, loadTemplate
     * treats it as true.
     */
    private static final String KEY_SHOWBLANKPAGE = "showBlankPage";
    /**
     * Template number that the standard-tab query always drops from its results.
     */
    private static final String KEY_BOS_FLEXTPL = "bos_flextpl";

    /**
     * Shared by every instance and filled once by the static initializer. Keys are a template
     * number plus "_large" or "_small", for example "bos_billtpl_small". A number with no entry
     * falls back to a placeholder image.
     */
    private static Map<String, String> templateImageMap = new HashMap<String, String>(20);
    
    /**
     * 存储模板图片
     * 模板key ：bos_billtpl,值：图片路径
     */
    static {
        //加载模板图片
        loadTemplateImage();
    }

    /**
     * Wires the four buttons, both trees and the tab control to this plugin. Only the tab listener
     * can trigger a fresh render after the dialog opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_LAST1, BTN_LAST2, BTN_NEXT, BTNOK);
        
        TreeView tpltree = this.getView().getControl(TPLTREE);
        tpltree.addTreeNodeClickListener(this);
        
        TreeView biztpltree = this.getView().getControl(BIZTPLTREE);
        biztpltree.addTreeNodeClickListener(this);
        
        Tab tab = this.getControl(TREETAB);
        tab.addTabSelectListener(this);
    }
    
    /**
     * Builds the first tree as soon as the dialog's data exists, so a template is already selected
     * before the user acts.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        renderTplTree();
    }
    
    /**
     * Re-renders on each switch to either tab. The data source, the target tree and the blank page
     * rule all depend on the current tab.
     */
    @Override
    public void tabSelected(TabSelectEvent e) {

        if (TPLTAB.equals(e.getTabKey()) || BIZTPLTAB.equals(e.getTabKey())) {
            this.renderTplTree();
        }
    }

    /**
     * Forwards the clicked node id to nodeClick, which is also called directly from renderTplTree
     * for the default selection.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        

        Object nodeId = evt.getNodeId();
        
        nodeClick(nodeId);
    }

    /**
     * Only changes to the number field are handled. Every other property change is ignored here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if (NUMBER.equals(property)) {
            // 修改编码时，给编码自动加上isv前缀并重新赋值
            String number = (String)e.getChangeSet()[0].getNewValue();
            // The value is passed through DevportalUtil.autoIsvNumber and written back between
            // beginInit and endInit. This marks the write as an initialisation step rather than a
            // fresh user edit of the field.
            number = DevportalUtil.autoIsvNumber(number);
            getModel().beginInit();
            getModel().setValue(NUMBER, number);
            getModel().endInit();
        }
    }

    /**
     * Dispatches by lowercased control key. Keys that are not wizard buttons fall through to the
     * default case and do nothing.
     */
    @Override
    public void click(EventObject evt) {

        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        
        switch (key) {
            case BTN_LAST1:
                lastStep1();
                break;
            case BTN_LAST2:
                lastStep2();
                break;
            case BTN_NEXT:
                nextStep();
                break;
            case BTNOK:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Drops the cached serialized tree when the dialog closes. The tree is rebuilt and cached
     * again by renderTplTree on the next open.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getPageCache().remove("root");
    }

    // 选中节点
    private void nodeClick(Object nodeId) {

        // Updates the detail area for a selected node. For pc pages it writes the template number
        // to tempnumpc, and for mobile pages to tempnummob. It then writes the description to the
        // matching text area and sets the large preview image. The pagetype parameter must be
        // present.
        Map<String, Object> configInfo =  this.getView().getFormShowParameter().getCustomParams();
        String pageType = configInfo.get(PAGETYPE).toString();
        // Deserializes the tree cached by renderTplTree. renderTplTree puts it in the cache before
        // its own call here, so the default selection finds it.
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get("root"), TreeNode.class);
        if (nodeId != null) {
            // Looks the node up by id in the cached tree. The tree holds only the hidden root and
            // its direct children.
            TreeNode treeNode = root.getTreeNode(nodeId.toString(),3);
            // pc and mobile use separate info panels and template fields. finish later reads
            // whichever field matches the page type.
            if ("pc".equals(pageType)) {
                getView().setVisible(Boolean.TRUE, new String[] {"pcinfo"});
                // "blankPage" is the sentinel number that loadTemplate gives the blank entry. A
                // blank page has no parent template, so the template field is cleared and hidden.
                if ("blankPage".equals(nodeId)) {// 模板选择的是空白表单
                    getModel().setValue("tempnumpc", "");
                    getView().setVisible(Boolean.FALSE, new String[] {"labelap", "tempnumpc"});
                } else {
                    // 选择的有效模板
                    getModel().setValue("tempnumpc", treeNode.getId());
                    getView().setVisible(Boolean.TRUE, new String[] {"labelap", "tempnumpc"});
                }
            } else if(MOBILE.equals(pageType)){
                getView().setVisible(Boolean.TRUE, new String[] {"mobinfo"});
                if ("blankPage".equals(nodeId)) {// 模板选择的是空白表单
                    getModel().setValue("tempnummob", "");
                    getView().setVisible(Boolean.FALSE, new String[] {"labelap1", "tempnummob"});
                } else {
                    // 选择的有效模板
                    getModel().setValue("tempnummob", treeNode.getId());
                    getView().setVisible(Boolean.TRUE, new String[] {"labelap1", "tempnummob"});
                }
            }
        }
        // Description lookup key. Real templates are keyed by their number, for example
        // "bos_billtpl". The blank entry is keyed by model type, so a blank page under
        // BillFormModel becomes "BillFormModel_blankPage".
        String templateKey = (String)nodeId;
        // 空白页面的说明按模板类型区分
        if (nodeId != null && "blankPage".equals(nodeId)) {
            // Takes the model type from the focused node's long number, so it depends on the tree
            // focus being set. renderTplTree focuses the node before calling here.
            String modelType = getModelTypeOfFocusNode();
            templateKey = modelType + "_" + nodeId;
        }
        // Rebuilds the map on each click. Every text goes through ResManager, so the descriptions
        // follow the current language.
        Map<String, String> templateDesMap = loadTemplateDescription();
        String templateDescription = templateDesMap.get(templateKey);
        // Templates without a registered description, such as business-tab templates, get a
        // generic placeholder text instead.
        if (StringUtils.isNotBlank(templateDescription)) {
            if (MOBILE.equals(pageType)) {
                getModel().setValue("textareafield1", templateDescription);
            } else {
                getModel().setValue("textareafield", templateDescription);
            }
        } else {
            if (MOBILE.equals(pageType)) {
                getModel().setValue("textareafield1", ResManager.loadKDString("说明文案，模板内容说明","BizPageNewTemplatePcPlugin_31", BOS_DEVPORTAL_PLUGIN));
            } else {
                getModel().setValue("textareafield", ResManager.loadKDString("说明文案，模板内容说明","BizPageNewTemplatePcPlugin_31", BOS_DEVPORTAL_PLUGIN));
            }
        }

        // 获取当前模板的图片缩略图
        String imageKey = nodeId + "_large";
        // Builds the lookup key as the node id plus "_large". For example, "bos_billorgtpl_large"
        // finds a path, while "blankPage_large" finds nothing and falls back to the 500x280
        // placeholder.
        String imageUrl = templateImageMap.get(imageKey);
        IImage imageap3 = (IImage) this.getControl("imageap3");
        if (StringUtils.isNotBlank(imageUrl)) {
            imageap3.setUrl(imageUrl);
        } else {
            imageap3.setUrl("/images/pc/emotion/no_template_500_280.png");
        }
    }

    /**
     * Back button on the first step: nothing has been created yet, so it simply closes the dialog.
     */
    private void lastStep1() {

        this.getView().close();
    }

    /**
     * Back button on the second step: undoes nextStep's visibility swap to return to template
     * selection. The cached "treeNodeId" is left in place and is overwritten the next time
     * nextStep runs.
     */
    private void lastStep2() {

        this.getView().setVisible(Boolean.FALSE, new String[] {BTNOK});
        this.getView().setVisible(Boolean.FALSE, new String[] {BTN_LAST2});
        this.getView().setVisible(Boolean.FALSE, new String[] {"info"});

        this.getView().setVisible(Boolean.TRUE, new String[] {BTN_LAST1});
        this.getView().setVisible(Boolean.TRUE, new String[] {BTN_NEXT});
        this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap10"});
    }

    /**
     * Moves to the second step for the focused node of the active tree. If nothing is focused it
     * returns without changing the view.
     */
    private void nextStep() {

        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String pageType = configInfo.get(PAGETYPE).toString();
        
        Tab treeTab = this.getControl(TREETAB);
        String currentTabKey = treeTab.getCurrentTab();
        
        TreeView tree = null;
        if (TPLTAB.equals(currentTabKey)) {
            tree = this.getView().getControl(TPLTREE);
        } else {
            tree = this.getView().getControl(BIZTPLTREE);
        }
        
        // The focus state comes from the tree control rather than the cached root. A node the user
        // only looked at through focus still counts as the choice.
        Map<String, Object> focusNodeNodeInfo = tree.getTreeState().getFocusNode();
        
        if (focusNodeNodeInfo == null || focusNodeNodeInfo.isEmpty()) {
            return;
        }
        
        String id = (String)focusNodeNodeInfo.get("id");

        // finish reads this cached id to decide between building a blank page and building from a
        // template.
        this.getPageCache().put("treeNodeId", id);
        
        // The node text, which is the template name, becomes the second step's heading.
        String name = focusNodeNodeInfo.get("text").toString();
        this.getModel().setValue("title1", name);

        // 获取当前模板的图片缩略图
        String imageKey = id + "_small";
        // Same lookup as nodeClick but with the "_small" suffix. For example, "bos_billtpl_small"
        // finds a path, and other ids fall back to the 320x180 placeholder.
        String imageUrl = templateImageMap.get(imageKey);
        IImage imageap23 = (IImage) this.getControl("imageap23");
        if (StringUtils.isNotBlank(imageUrl)) {
            imageap23.setUrl(imageUrl);
        } else {
            imageap23.setUrl("/images/pc/emotion/no_template_320_180.png");
        }

        // Hides the first step's buttons and tree panel, and shows the info panel with the back
        // and OK buttons.
        this.getView().setVisible(Boolean.FALSE, new String[] {BTN_LAST1});
        this.getView().setVisible(Boolean.FALSE, new String[] {BTN_NEXT});
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap10"});

        this.getView().setVisible(Boolean.TRUE, new String[] {BTN_LAST2});
        this.getView().setVisible(Boolean.TRUE, new String[] {"info"});
        this.getView().setVisible(Boolean.TRUE, new String[] {BTNOK});
        

        // The copy and inherit choices appear only for mobile pages built from a real template.
        // finish reads the create mode only in its mobile branch and only when the blank page was
        // not chosen.
        if(MOBILE.equals(pageType) && (null == id || !"blankPage".equals(id))){
            getView().setVisible(Boolean.TRUE, new String[] {"copyradio", "inheriaradio"});

        }
    }
    
    // 展示左边模板树
    private void renderTplTree() {

        // Hides the no-data hint first. It is shown again only when no template is found.
        this.getView().setVisible(Boolean.FALSE, new String[] {"nodata"});
        
        Map<String, Object> configInfo =  this.getView().getFormShowParameter().getCustomParams();
        
        // Both modeltype and pagetype must be present in the custom parameters, because toString
        // is called on each of them.
        String modelType = configInfo.get(MODELTYPE).toString();
        String pageType = configInfo.get(PAGETYPE).toString();
        if(MOBILE.equals(pageType)){
            // Presets the mobile create mode to "2", which finish treats as copying the template
            // form.
            getModel().setValue("radiogroupfield","2");
        }
        
        // The root uses the model type as its id, and every child is created with that id as its
        // parent.
        TreeNode root = new TreeNode("", modelType, ResManager.loadKDString("隐藏的根节点","BizPageNewTemplatePcPlugin_0", BOS_DEVPORTAL_PLUGIN));
        root.setIsOpened(true);
        
        // Queries first in the current UI locale, because names come from a per-locale name table.
        JSONArray templateArray = loadTemplate(modelType, Lang.get().getLocale().toString());

        // 兜底处理：当前语言环境下没有模板时，切换为默认语言环境
        if (templateArray.size() == 0) {
            // Retries with the default language when the current locale returns nothing. The blank
            // page entry keeps any non-empty result from reaching this retry.
            String localeId = InteServiceHelper.getDefaultLangNumber();
            templateArray = this.loadTemplate(modelType, localeId);
        }

        if (templateArray.size() > 0) {

            this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap14"});
            this.getView().setEnable(Boolean.TRUE, new String[] {BTN_NEXT});
            // In an OEM environment the bos_rptqingtpl entry is never added to the tree.
            boolean isOem = DevVerifyServiceHelper.isOEMEnv();
            for (int i = 0; i < templateArray.size(); i++){

                JSONObject template = templateArray.getJSONObject(i);
                if (isOem && "bos_rptqingtpl".equals(template.getString("number"))) {
                    continue;
                }
                TreeNode node = new TreeNode(root.getId(), template.getString("number"), template.getString("name"));
                // 设置模板类型，便于反向查找根节点
                node.setLongNumber(template.getString("modeltype"));
                // For report models, bos_rpttpl is inserted at index 0. It therefore becomes the
                // first child and the default selection, even though the query sorts by number.
                if (modelType.equals("ReportFormModel") && "bos_rpttpl".equals(template.getString("number"))) {
                    root.addChild(0, node);
                } else {
                    root.addChild(node);

                }
            }
            
            Tab treeTab = this.getControl(TREETAB);
            String currentTabKey = treeTab.getCurrentTab();
            TreeView tree = null;
            if (TPLTAB.equals(currentTabKey)) {
                tree = this.getView().getControl(TPLTREE);
            } else {
                tree = this.getView().getControl(BIZTPLTREE);
            }
            
            // The whole root is added, with its children, to whichever tree belongs to the current
            // tab.
            tree.addNode(root);

            // Focuses the first child and caches the root before calling nodeClick. Both nodeClick
            // and getModelTypeOfFocusNode read the cached root and the tree focus.
            TreeNode firstnode = root.getChildren().get(0);
            tree.focusNode(firstnode);
            getPageCache().put("root", SerializationUtils.toJsonString(root));
            // 默认选中第一个节点
            nodeClick(firstnode.getId());

        } else {

            // With no templates, shows the no-data hint, hides both info panels and disables the
            // next button so the user cannot advance.
            this.getView().setVisible(Boolean.TRUE, new String[] {"nodata"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"pcinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"mobinfo"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"btnnext"});
        }
    }

    /**
     * 说明：加载模板
     *
     * @param modelType
     *            模板类型
     * @param localeId
     *            语言标识
     * @return 模板列表
     */
    private JSONArray loadTemplate(String modelType, String localeId) {

        // Reads the current tab, and activates the template tab when none is current. The local
        // currentTab value chooses which source is queried below.
        Tab treeTab = this.getControl(TREETAB);
        String currentTab = treeTab.getCurrentTab();
        if (currentTab == null) {
            treeTab.activeTab(TPLTAB);
            currentTab = TPLTAB;
        }
        
        // Each ResultSetHandler adds rows to this array directly and returns null, so the return
        // value of DB.query is never used.
        JSONArray templateArray = new JSONArray();
        
        // Widget models on the template tab get one fixed card template with no database access.
        if ("WidgetFormModel".equals(modelType)) {
            if (TPLTAB.equals(currentTab)) {
                JSONObject template = new JSONObject();
                
                template.put(NUMBER, "bos_card_template_new");
                template.put("name", ResManager.loadKDString("卡片模板","BizPageNewTemplatePcPlugin_1", BOS_DEVPORTAL_PLUGIN));
                template.put(MODELTYPE, modelType);
                
                templateArray.add(template);
                
            } else if (BIZTPLTAB.equals(currentTab)) {
                
                // For widget models on the business tab, the bizappid parameter selects the app
                // whose business cloud scopes the query.
                Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
                
                String bizAppId = configInfo.get(BIZAPPID).toString();
                
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);

                StringBuilder rt = new StringBuilder();
                // Builds a quoted IN list of every app in the same business cloud, with the
                // current app always last. For example, cloud apps A, B and C with current app B
                // give "'A','C','B'". With no cloud apps the list is just "'B'".
                String bizCloudId = appMetadata.getBizCloudID();
                JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
                if (bizAppObjects.size() > 0) {
                    for (int i = 0; i < bizAppObjects.size(); i++) {
                        JSONObject appInfo = (JSONObject)bizAppObjects.get(i);
                        String appId = (String)appInfo.get("id");
                        if (!bizAppId.equals(appId)) {
                            rt.append('\'').append(appId).append("',");
                        }
                    }
                }
                rt.append('\'').append(bizAppId).append('\'');
                
                // Parameter order matches the placeholders: inherit path pattern, locale, template
                // flag, then the excluded type.
                SqlParameter[] params =
                    new SqlParameter[] {new SqlParameter(":FINHERITPATH", Types.VARCHAR, "%/910EZ6ZX680%"),
                        new SqlParameter(KEY_FLOCALEID, Types.VARCHAR, localeId),
                        new SqlParameter(KEY_FISTEMPLATE, Types.CHAR, "1"),
                        new SqlParameter(":ftype", Types.CHAR, "2")};
                
                // Joins entity design, its locale names and form design on fnumber. The %s slot
                // receives the IN list built above.
                String selectSql = String.format(
                    "select a.fnumber,b.fname, c.fisinherit from t_meta_entitydesign a, t_meta_entitydesign_l b,"
                        + "t_meta_formdesign c where a.fbizappid in (%s) and a.finheritpath like ? and b.flocaleid=?"
                        + " and a.fistemplate=? and a.ftype!=? and a.fnumber=b.fnumber"
                        + " and a.fnumber = c.fnumber order by a.fnumber asc",
                    rt);
                
                DB.query(DBRoute.meta, selectSql, params, new ResultSetHandler<JSONArray>() {
                    
                    @Override
                    public JSONArray handle(ResultSet rs)
                        throws KDException {
                        
                        try {
                            while (rs.next()) {

                                // Skips rows whose fisinherit flag is false, so only templates
                                // flagged as inheritable are offered here.
                                boolean isInherit = rs.getBoolean("fisInherit");// 使用1/0来代表是否是继承插件类型
                                if (!isInherit) {
                                    continue;
                                }

                                JSONObject template = new JSONObject();
                                
                                template.put(NUMBER, rs.getString(1));
                                template.put("name", rs.getString(2));
                                // Every business-tab widget row is tagged with the requested model
                                // type, because this query does not select fmodeltype.
                                template.put(MODELTYPE, modelType);
                                templateArray.add(template);
                            }
                            
                        } catch (SQLException e) {
                            // Wraps a JDBC failure in a KDException with the SQL error code, so
                            // the failure propagates out of DB.query.
                            throw new KDException(e, BosErrorCode.sQL, String.format("error:%s", e.getMessage()));
                        }
                        
                        return null;
                    }
                });
            }
        } else {
            if (TPLTAB.equals(currentTab)) {
                // Standard templates come from the apps returned by the masterId filter, with the
                // filter's own id appended as the last entry of the IN list.
                SqlParameter[] params = new SqlParameter[3];
                // 取平台标准应用
                QFilter filter = new QFilter("masterId", "=", "0a1f79d7000024ac");
                Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id",
                    new QFilter[] {filter});
                StringBuilder ids = new StringBuilder();
                for (Object id : appMap.keySet()) {
                    ids.append('\'').append((String)id).append("',");
                }
                ids.append("'0a1f79d7000024ac'");
                params[0] = new SqlParameter(KEY_FISTEMPLATE, Types.CHAR, "1");
                // fmodeltype is matched with a LIKE substring pattern. For example,
                // "%BillFormModel%" also matches LogBillFormModel, which is why BillFormModel adds
                // an explicit exclusion below.
                params[1] = new SqlParameter(":FMODELTYPE", Types.VARCHAR, "%" + modelType + "%");
                params[2] = new SqlParameter(KEY_FLOCALEID, Types.VARCHAR, localeId);

                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("select a.fnumber,");
                sqlBuilder.append("b.fname,");
                sqlBuilder.append("a.fmodeltype from t_meta_entitydesign a,");
                sqlBuilder.append("t_meta_entitydesign_l b");
                // 不带内码表单
                sqlBuilder.append(" where a.ftype != '2'");
                sqlBuilder.append(" and a.fbizappid in");
                sqlBuilder.append('(').append(ids).append(')');
                sqlBuilder.append(" and a.fistemplate=?");
                sqlBuilder.append(" and a.fmodeltype like ?");
                if ("BillFormModel".equals(modelType)) {
                    sqlBuilder.append("and a.fmodeltype != 'LogBillFormModel'");
                }
                sqlBuilder.append(" and b.flocaleid=?");
                sqlBuilder.append(" and a.fnumber=b.fnumber");
                sqlBuilder.append(" order by a.fnumber asc");
                
                DB.query(DBRoute.meta, sqlBuilder.toString(), params, new ResultSetHandler<JSONArray>() {
                    
                    @Override
                    public JSONArray handle(ResultSet rs)
                        throws KDException {
                        
                        try {
                            while (rs.next()) {

                                String number = rs.getString(1);
                                // Drops bos_flextpl and any number that isExclusion rejects. Blank
                                // numbers are not filtered.
                                if (StringUtils.isNotBlank(number) && ( KEY_BOS_FLEXTPL.equals(number) || isExclusion(number)) ) {
                                        continue;
                                }
                                JSONObject template = new JSONObject();
                                
                                template.put(NUMBER, number);
                                template.put("name", rs.getString(2));
                                // Stores the row's own model type, which can differ from the
                                // requested one because of the LIKE match. It later becomes the
                                // node's long number and the model type used by finish.
                                template.put(MODELTYPE, rs.getString(3));
                                templateArray.add(template);
                            }
                            
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
                        }
                        
                        return null;
                    }
                });
            } else if (BIZTPLTAB.equals(currentTab)) {
                
                // Same cloud-wide IN list as the widget business branch. Here, though, the query
                // also filters by model type and returns each row's model type.
                Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
                String bizAppId = configInfo.get(BIZAPPID).toString();
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                
                StringBuilder rt = new StringBuilder();
                String bizCloudId = appMetadata.getBizCloudID();
                JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
                if (bizAppObjects.size() > 0) {
                    for (int i = 0; i < bizAppObjects.size(); i++) {
                        JSONObject appInfo = (JSONObject)bizAppObjects.get(i);
                        String appId = (String)appInfo.get("id");
                        if (!bizAppId.equals(appId)) {
                            rt.append('\'').append(appId).append("',");
                        }
                    }
                }
                rt.append('\'').append(bizAppId).append('\'');
                
                // Parameter order matches the placeholders: template flag, model type pattern,
                // locale, then the excluded form design type.
                SqlParameter[] params = new SqlParameter[] {new SqlParameter(KEY_FISTEMPLATE, Types.CHAR, "1"),
                    new SqlParameter(":FMODELTYPE", Types.VARCHAR, "%" + modelType + "%"),
                    new SqlParameter(KEY_FLOCALEID, Types.VARCHAR, localeId),
                    new SqlParameter(":ftype", Types.CHAR, "2")};
                
                // Unlike the widget business query, this one compares ftype on t_meta_formdesign
                // and has no inherit path condition.
                String selectSql = String.format(
                    "select a.fnumber,b.fname,a.fmodeltype,c.fisinherit from t_meta_entitydesign a,"
                        + "t_meta_entitydesign_l b, t_meta_formdesign c where a.fbizappid in (%s)"
                        + " and a.fistemplate=? and a.fmodeltype like ? and b.flocaleid=? and c.ftype!=? and a.fnumber=b.fnumber"
                        + " and a.fnumber = c.fnumber order by a.fnumber asc",
                    rt);
                
                DB.query(DBRoute.meta, selectSql, params, new ResultSetHandler<JSONArray>() {
                    
                    @Override
                    public JSONArray handle(ResultSet rs)
                        throws KDException {
                        
                        try {
                            while (rs.next()) {

                                // Same inheritable-only rule as the widget business branch. Rows
                                // flagged 0 are skipped.
                                boolean isInherit = rs.getBoolean("fisInherit");// 使用1/0来代表是否是继承插件类型
                                if (!isInherit) {
                                    continue;
                                }

                                // Each kept row supplies its number, locale name and model type as
                                // a template entry.
                                JSONObject jsonObject = new JSONObject();
                                
                                jsonObject.put(NUMBER, rs.getString(1));
                                jsonObject.put("name", rs.getString(2));
                                jsonObject.put(MODELTYPE, rs.getString(3));
                                templateArray.add(jsonObject);
                            }
                            
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
                        }
                        
                        return null;
                    }
                });
            }
        }
        
        // 报表和日志单据不提供空白页面模板
        if (TPLTAB.equals(currentTab) && !"ReportFormModel".equals(modelType)
            && !"LogBillFormModel".equals(modelType)) {
            
            // The blank page entry is appended last and only on the template tab. It is never
            // added for report or log bill models, and never when showBlankPage is false.
            Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
            
            // A missing parameter means true. For example, an absent key adds the blank page,
            // while Boolean.FALSE leaves it out.
            boolean showBlankPage = (configInfo.get(KEY_SHOWBLANKPAGE) == null) ? true : (Boolean)configInfo.get(KEY_SHOWBLANKPAGE);
            if (showBlankPage) {
                JSONObject template = new JSONObject();
                
                template.put(NUMBER, "blankPage");
                template.put("name", ResManager.loadKDString("空白页面","BizPageNewTemplatePcPlugin_38", BOS_DEVPORTAL_PLUGIN));
                template.put(MODELTYPE, modelType);
                
                templateArray.add(template);
            }
        }
        
        // May return an empty array. renderTplTree then retries in the default language, and after
        // that shows the no-data state.
        return templateArray;
    }

    /**
     * 说明：完成
     */
    private void finish() {
        // 租户部署期间禁止操作
        if (EnvTypeHelper.isCurrentTenantDeploying()) {
            // While the tenant is deploying, only this error is shown and nothing is created.
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8",
                BOS_DEVPORTAL_PLUGIN);
            this.getView().showErrorNotification(msg);
            return;
        }

        // 获取页面的入参数据
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        
        // bizappid, bizunitid and pagetype must be present. modelType comes from the focused node,
        // meaning the template's own model type, not the modeltype parameter.
        String bizAppId = configInfo.get(BIZAPPID).toString();
        String bizUnitId = configInfo.get("bizunitid").toString();
        String modelType = getModelTypeOfFocusNode();
        String pageType = configInfo.get(PAGETYPE).toString();
        
        // 获取表单名称
        ILocaleString name = (ILocaleString)this.getModel().getValue("name");

        // 获取表单标识
        String number = (String)this.getModel().getValue(NUMBER);

        // 有效性验证
        if (StringUtils.isBlank(name) && StringUtils.isBlank(number)) {
            // When both name and number are blank, one combined tip is shown. Each is then checked
            // on its own after the multilingual name check.
            this.getView().showTipNotification(ResManager.loadKDString("编码和名称不能为空。","BizPageNewTemplatePcPlugin_32", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        // 校验多语言名称
        if (!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), null, "name",
            LocaleString.fromMap(name))) {
            // Stops creation when the multilingual name check on the name field returns false.
            return;
        }

        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。","BizPageNewTemplatePcPlugin_33", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        
        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。","BizPageNewTemplatePcPlugin_34", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // _mob后缀禁用
        if (number.endsWith("_mob")) {
            // A number ending in "_mob" is refused outright, so such an identifier can never be
            // created here.
            this.getView().showTipNotification(ResManager.loadKDString("表单标识不能用“_mob”做为后缀，避免与系统关键字冲突。",
                "BizPageNewTemplatePcPlugin_37", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        // DCS handling applies only when both DCS checks pass. Without a login or check-in
        // permission, finish stops before creating anything.
        boolean dcsMode = DCSApiHandleUtil.enableOldDevportalDcs() && DCSApiHandleUtil.checkDcsEnable();
        // DCS集成，获取账号信息
        if (dcsMode) {
            Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
            if (loginInfo == null) {
                return;
            }
            boolean canCheckIn = DCSFormCreatePluginProxy.proxy(this)
                .canCheckInDcsAndShowTips(number, bizAppId);
            if(!canCheckIn){
                return;
            }
        }

        // 获取模板标识
        String templateNumberField = "pc".equals(pageType) ? "tempnumpc" : "tempnummob";
        // Reads the template number that nodeClick stored in the field for this page type. It is
        // empty for the blank page.
        String templateNumber = (String)this.getModel().getValue(templateNumberField);
        // Arguments for DevportalUtil.buildNewPage. The template branch adds parentId, and devType
        // when the template form's type is "2".
        Map<String, Object> map = new HashMap<>();
        map.put("modelType", modelType);
        map.put("id", number);
        map.put("name", name);
        map.put("bizappid", bizAppId);
        map.put("bizunitid", bizUnitId);
        // 增加允许新增定义全局对象选项
        map.put("enableGlobalExtLimits", true);
        // The blank page choice cached by nextStep skips the template lookup entirely and builds
        // with no parentId.
        String treeNodeId = this.getPageCache().get("treeNodeId");
        if (StringUtils.isNotBlank(treeNodeId) && "blankPage".equals(treeNodeId)) {
            Map<String, Object> message =
                    DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
            // The dialog returns data and closes only when the message has no isvcheckresult.
            // Otherwise it stays open.
            if (StringUtils.isNotBlank(message)) {
                if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                    this.getView().returnDataToParent(message);
                    this.getView().close();
                }
            }
            // DCS集成，签入新建的表单
            if (dcsMode && message.get("success") != null && (boolean) message.get("success")) {
                String formId = (String) message.get("formid");
                DCSFormCreatePluginProxy.proxy(this)
                        .checkInNewForm(formId, number, bizAppId);
            }
            return;
        }
        
        // 获取模板表单对象
        QFilter[] filters = {new QFilter(NUMBER, "=", templateNumber)};
        // Resolves the template form by number from the form metadata cache. If no form is found,
        // a tip is shown and nothing is built.
        DynamicObject templateFormObject =
            BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id, number, type", filters);
        if (templateFormObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("模板表单不存在，请联系管理员查看。","BizPageNewTemplatePcPlugin_2", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        String templateFormId = templateFormObject.getString("id");
        // The template's form id becomes parentId, so the new form is built from the template.
        map.put("parentId", templateFormId);
        
        // 模板表单为用户类型时，新表单同样按用户类型创建
        if ("2".equals(templateFormObject.get("type").toString())) {
            // A template of type "2" makes the new form type "2" as well.
            map.put("devType", "2");
        }

        String createModeRadio = (String)this.getModel().getValue("radiogroupfield");
        // Starts as an empty map. If the mobile create mode is neither "1" nor "2", message stays
        // empty, "success" reads null and no DCS check-in happens.
        Map<String, Object> message = Collections.EMPTY_MAP;
        if(MOBILE.equals(pageType)){
            if( "1".equals(createModeRadio)){//引用
                // Mode "1" builds a new form from the template via buildNewPage with parentId set,
                // under the same isvcheckresult rule as the pc path.
                message = DevportalUtil.buildNewPage(map, bizAppId,bizUnitId, this.getView(), false);
                if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                    this.getView().returnDataToParent(message);
                    this.getView().close();
                }
            } else if("2".equals(createModeRadio)){//复制
                // Mode "2" copies the template form under the new number. The new name is built
                // from the locale values of the entered name.
                LocaleString formName = new LocaleString(name.getLocaleValue());
                message =
                        DevportalUtil.copyMobleForm(templateFormId, bizAppId,bizUnitId, number, formName);
                if (StringUtils.isNotBlank(message)) {
                    // A checkresult is shown as a tip and returns early, so a failed copy never
                    // reaches the DCS check-in below.
                    if (StringUtils.isNotBlank(message.get("checkresult"))) {
                        String checkResult = (String)message.get("checkresult");
                        this.getView().showTipNotification(checkResult);
                        return;
                    }
                    this.getView().returnDataToParent(message);
                    this.getView().close();
                }
            } else{
                // The tip is shown when no create mode is selected. message stays empty in that
                // case.
                this.getView().showTipNotification(ResManager.loadKDString("请选择创建方式。","BizPageNewTemplatePcPlugin_3", BOS_DEVPORTAL_PLUGIN));
            }
        }else{
            // pc pages always build from the template through buildNewPage, since the create mode
            // choice applies only to mobile.
            message = DevportalUtil.buildNewPage(map, bizAppId,bizUnitId, this.getView(), false);
            if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                this.getView().returnDataToParent(message);
                this.getView().close();
            }
        }
        // DCS集成，签入新建的表单
        if (dcsMode && message.get("success") != null && (boolean) message.get("success")) {
            // Checks in the new form for DCS only after a build or copy that reports success.
            String formId = (String) message.get("formid");
            DCSFormCreatePluginProxy.proxy(this)
                    .checkInNewForm(formId, number, bizAppId);
        }
    }

    /**
     * 弹框closed监听
     *
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // Only the "dcsNewFormPull" callback is handled, and it is passed to the DCS proxy. Any
        // other callback id is ignored.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 拉取最新版本form
        if ("dcsNewFormPull".equals(callBackId)) {
            DCSFormCreatePluginProxy.proxy(this).handlePullFormConfirmCallback(messageBoxClosedEvent);
        }
    }

    /**
     * 说明：获取焦点节点的模板类型
     *
     * @return 模板类型
     */
    private String getModelTypeOfFocusNode() {
        // Returns the long number of the focused node, which renderTplTree set from the template's
        // model type. For example, the blank page under BillFormModel returns "BillFormModel". It
        // needs the cached root and a focused node.
        TreeNode root =
            SerializationUtils.fromJsonString(getPageCache().get("root"), TreeNode.class);
        Tab treeTab = this.getControl(TREETAB);
        String currentTabKey = treeTab.getCurrentTab();
        TreeView tree = null;
        if (TPLTAB.equals(currentTabKey)) {
            tree = this.getView().getControl(TPLTREE);
        } else {
            tree = this.getView().getControl(BIZTPLTREE);
        }
        // The focus id is read from the tree control and resolved against the cached tree. The two
        // must come from the same render.
        String focusNodeNodeId = tree.getTreeState().getFocusNodeId();
        
        TreeNode node = root.getTreeNode(focusNodeNodeId, 3);
        
        return node.getLongNumber();
    }
    
    /**
     * 说明：加载模板说明
     *
     * @return 模板和模板说明的map
     */
    private Map<String, String> loadTemplateDescription() {

        // 模板和模板说明的map
        Map<String, String> templateDesMap = new HashMap<>(28);

        // 动态表单
        // 空白页面
        templateDesMap.put("DynamicFormModel_blankPage", ResManager.loadKDString("空白的动态表单页面，无预置内容，功能大多使用插件实现，适用于完全自定义的页面开发。","BizPageNewTemplatePcPlugin_4", BOS_DEVPORTAL_PLUGIN));
        // 预置内容弹窗
        templateDesMap.put("bos_dialogtpl", ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况。弹窗可以包含各种UI元素，例如字段、表格、图像和图表。\n本模板宽度780、高度430，带【确定】、【取消】按钮。","BizPageNewTemplatePcPlugin_5", BOS_DEVPORTAL_PLUGIN));
        // The entries come in two kinds: real templates keyed by number, and blank pages keyed as
        // "<modelType>_blankPage" to match the key nodeClick builds.
        templateDesMap.put("bos_dialogtpl_middle", ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况。弹窗可以包含各种UI元素，例如字段、表格、图像和图表。\n本模板宽度460、高度430，带【确定】、【取消】按钮。","BizPageNewTemplatePcPlugin_6", BOS_DEVPORTAL_PLUGIN));
        // 预置容器
        templateDesMap.put("bos_portal_apphome_grid", ResManager.loadKDString("应用首页页面，预置标准菜单与首页布局，预置栅格布局，可快速自定义卡片式首页，页面布局能自适应不同的屏幕尺寸。\n备注：创建应用时会自动生成一个应用首页页面。","BizPageNewTemplatePcPlugin_7", BOS_DEVPORTAL_PLUGIN));
        // Container templates keep their own keys. nodeClick shows one of these texts only when
        // the selected node id equals the key exactly.
        templateDesMap.put("bos_portal_gridcontainer", ResManager.loadKDString("预置栅格容器的动态表单页面，可快速自定义卡片式页面，页面布局能自适应不同的屏幕尺寸，常用于卡片式的页面设计。","BizPageNewTemplatePcPlugin_8", BOS_DEVPORTAL_PLUGIN));
        // 预置步骤条
        templateDesMap.put("bos_wizardtpl", ResManager.loadKDString("预置步骤条的动态表单页面。当用户需要分步处理大量复杂的录入进程时，需要呈现明确的步骤关系，就需要使用向导式录入。","BizPageNewTemplatePcPlugin_9", BOS_DEVPORTAL_PLUGIN));
        // 单据表单
        // 空白页面
        templateDesMap.put("BillFormModel_blankPage", ResManager.loadKDString("空白页面无预置字段，自带表单、列表、移动表单、移动列表框架逻辑。适用于字段、操作完全自定义的单据页面开发。","BizPageNewTemplatePcPlugin_10", BOS_DEVPORTAL_PLUGIN));
        // 含有组织字段
        templateDesMap.put("bos_billorgtpl", ResManager.loadKDString("继承自单据模板，已预置组织字段，同时将其设置为主业务组织，支持按组织隔离数据。\n典型页面：采购订单、财务应收单。","BizPageNewTemplatePcPlugin_11", BOS_DEVPORTAL_PLUGIN));
        // 预置常用字段、标准单据布局、标准列表
        templateDesMap.put("bos_billtpl", ResManager.loadKDString("预置单据常用操作、常用字段、标准单据布局、标准列表。","BizPageNewTemplatePcPlugin_12", BOS_DEVPORTAL_PLUGIN));
        // 基础表单
        // 空白页面
        templateDesMap.put("BaseFormModel_blankPage", ResManager.loadKDString("基础资料空白页面无预置字段，数据能作为企业的基础资料被其他表单引用。","BizPageNewTemplatePcPlugin_13", BOS_DEVPORTAL_PLUGIN));
        // 增加分组字段、预置左树右表型列表、含有组织字段
        templateDesMap.put("bos_basegrouporgtpl", ResManager.loadKDString("继承自基础资料模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，支持按组织进行基础资料管控，分组需要绑定关联的基础资料。\n典型页面：物料、客户、供应商。","BizPageNewTemplatePcPlugin_14", BOS_DEVPORTAL_PLUGIN));
        // Grouped base templates exist with and without organisation control, each under its own
        // number.
        templateDesMap.put("bos_basegrouptpl", ResManager.loadKDString("继承自基础资料模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，无需按组织隔离，分组需要绑定关联的基础资料。\n典型页面：汇率、计量单位。","BizPageNewTemplatePcPlugin_15", BOS_DEVPORTAL_PLUGIN));
        // 含有组织字段
        templateDesMap.put("bos_baseorgtpl", ResManager.loadKDString("继承自基础资料模板，预置多个组织字段，支持按组织进行基础资料管控。\n典型页面：凭证类型、业务组。","BizPageNewTemplatePcPlugin_16", BOS_DEVPORTAL_PLUGIN));
        // 最基础的基础资料
        templateDesMap.put("bos_basetpl", ResManager.loadKDString("最基础的基础资料模板，数据间无任何关系，无需按组织隔离，不需要做分组管理。\n典型页面：币种、国家地区、税率、结算方式。","BizPageNewTemplatePcPlugin_17", BOS_DEVPORTAL_PLUGIN));
        // 预置左树右表型列表、含有组织字段
        templateDesMap.put("bos_basetreeorgtpl", ResManager.loadKDString("继承自基础资料模板，数据间存在上下级关系，预置左树右表型列表，支持按组织进行基础资料管控。\n典型页面：费用项目、资金用途。","BizPageNewTemplatePcPlugin_18", BOS_DEVPORTAL_PLUGIN));
        // 预置左树右表型列表
        templateDesMap.put("bos_basetreetpl", ResManager.loadKDString("继承自基础资料模板，数据间存在上下级关系，预置左树右表型列表，无需按组织隔离。\n典型页面：行政组织、业务单元。","BizPageNewTemplatePcPlugin_19", BOS_DEVPORTAL_PLUGIN));
        // 查询表单
        // 空白页面
        templateDesMap.put("ReportFormModel_blankPage", ResManager.loadKDString("该模板是平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。\n典型页面：科目余额表、核算维度余额表、辅助总账、物料收发明细表、即时库存查询。","BizPageNewTemplatePcPlugin_20", BOS_DEVPORTAL_PLUGIN));
        // 预置通用过滤控件
        templateDesMap.put("bos_commfilterrpttpl", ResManager.loadKDString("继承于报表模板，预置通用过滤控件（支持常用条件和方案查询），在打开/预览页面的时会自动加载数据，适用于用户查询范围较固定，不需要用户频繁修改查询维度的报表。\n典型页面：借还款查询、发票查询、核算维度与科目组合表。","BizPageNewTemplatePcPlugin_21", BOS_DEVPORTAL_PLUGIN));
        // 预置左树右表型列表
        templateDesMap.put("bos_grouprpttpl", ResManager.loadKDString("继承于报表模板，预置左树右表型列表视图，适用于有层级关系的报表。\n典型页面：辅助总账。","BizPageNewTemplatePcPlugin_22", BOS_DEVPORTAL_PLUGIN));
        // 预置轻分析控件
        templateDesMap.put("bos_rptqingtpl", ResManager.loadKDString("继承于报表模板，预置轻分析控件，适用于图形化的数据分析报表。\n典型页面：多维数据分析表。","BizPageNewTemplatePcPlugin_23", BOS_DEVPORTAL_PLUGIN));
        // 报表
        templateDesMap.put("bos_rpttpl", ResManager.loadKDString("该模板是平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。\n典型页面：科目余额表、物料收发明细表、即时库存查询。","BizPageNewTemplatePcPlugin_24", BOS_DEVPORTAL_PLUGIN));
        // 移动表单
        // 空白页面
        templateDesMap.put("MobileFormModel_blankPage", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现，空白页面无预置布局。","BizPageNewTemplatePcPlugin_25", BOS_DEVPORTAL_PLUGIN));
        // 预置常用字段、预置常用操作
        templateDesMap.put("bos_mobiletpl", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现。\n预置常用字段：单据类型、信息选择、修改日期等。\n预置常用操作：提交。","BizPageNewTemplatePcPlugin_26", BOS_DEVPORTAL_PLUGIN));
        // 预置个人信息字段、预置常用操作
        templateDesMap.put("bos_personalinfotpl", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现。\n预置常用字段：姓名、籍贯、生日、证件号码、联系方式、联系地址、部门、职位等。\n预置常用操作：提交。","BizPageNewTemplatePcPlugin_27", BOS_DEVPORTAL_PLUGIN));
        // 预置常用字段、预置常用操作
        templateDesMap.put("bos_reimbursetpl", ResManager.loadKDString("移动版的动态表单，无实体表，功能大多使用插件实现。\n预置常用字段：费用项目、差旅费类型、金额、发票类型、税率、税额、费用承担部门等。\n预置常用操作：提交。","BizPageNewTemplatePcPlugin_28", BOS_DEVPORTAL_PLUGIN));
        // 移动用户引导
        templateDesMap.put("MobUserGuideFormModel_blankPage", ResManager.loadKDString("移动版的一种特殊的动态表单，设置用户首次进入某个移动单据时，引导其学习使用。","BizPageNewTemplatePcPlugin_29", BOS_DEVPORTAL_PLUGIN));
        // 预置常用日志字段
        templateDesMap.put("bos_logbilltpl", ResManager.loadKDString("日志表单模板内置常用的日志字段，包括操作人，操作名称，操作描述和操作时间；并自带表单、列表框架逻辑。适用于常用日志的快速开发，以及个性化日志表单/列表的自定义字段添加。","BizPageNewTemplatePcPlugin_35", BOS_DEVPORTAL_PLUGIN));
        // 空白日志表单
        templateDesMap.put("LogBillFormModel_blankPage", ResManager.loadKDString("空白日志表单无预置字段，自带表单、列表框架逻辑。适用于字段、操作完全自定义的日志页面开发。","BizPageNewTemplatePcPlugin_36", BOS_DEVPORTAL_PLUGIN));
        // 知识库
        templateDesMap.put("bos_kmtpl", ResManager.loadKDString("基础的知识库模板，无需按组织隔离，无需按分组管理。","BizPageNewTemplatePcPlugin_50", BOS_DEVPORTAL_PLUGIN));
        // Knowledge base templates follow the same scheme: one key per template number, plus a
        // model-type blank key below.
        templateDesMap.put("bos_kmorgtpl", ResManager.loadKDString("继承自知识库模板，预置组织字段，支持按组织进行知识库管控。","BizPageNewTemplatePcPlugin_51", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_kmgrouptpl", ResManager.loadKDString("继承自知识库模板，增加分组字段，组别之前存在上下级关系，预置左树右表型列表，无需按组织隔离，分组需要绑定关联的基础资料。","BizPageNewTemplatePcPlugin_52", BOS_DEVPORTAL_PLUGIN));
        templateDesMap.put("bos_kmgrouporgtpl", ResManager.loadKDString("继承自知识库模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，支持按组织进行知识库管控，分组需要绑定关联的基础资料。","BizPageNewTemplatePcPlugin_53", BOS_DEVPORTAL_PLUGIN));
        // This blank page key applies only when the focused node's long number is KMModel.
        templateDesMap.put("KMModel_blankPage", ResManager.loadKDString("无预置字段，适用于字段、操作完全自定义的知识库页面开发。","BizPageNewTemplatePcPlugin_54", BOS_DEVPORTAL_PLUGIN));
        // A new map is returned on every call, so callers may read it freely without affecting
        // later calls.
        return templateDesMap;
    }

    
    /**
     * 存储模板图片
     * 模板key ：bos_billtpl,值：图片路径
     */
    private static void loadTemplateImage(){
        // Only these four templates have images. Each has a "_large" path read by nodeClick and a
        // "_small" path read by nextStep.
        templateImageMap.put("bos_billtpl_large", "/images/pc/other/bos_jcl_480_26.png");
        templateImageMap.put("bos_billtpl_small", "/images/pc/other/bos_jcs_350_194.png");
        templateImageMap.put("bos_billorgtpl_large", "/images/pc/other/bos_zzl_480_266.png");
        templateImageMap.put("bos_billorgtpl_small", "/images/pc/other/bos_zzs_350_194.png");
    }
    
    /**
     * 过滤排除模板（目前适用于平台版）
     * @param number 模板标识
     * @return 是否排除
     */
    private boolean isExclusion(String number){
        // Excludes a template only in a pure-platform environment and only when its number is on
        // the mobile template black list. It is called only from the standard-tab query handler.
        if (EnvConfigurationUtil.isPurePlatform() && PurePlatformBlackList.getMobileTplBlackList().contains(number)) {
            return true;
        }
        return false;
    }
}
