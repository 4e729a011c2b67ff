/*
 * Edits one menu entry of a developer-portal application in a dialog. afterCreateNewData fills the
 * model, either with defaults for a new menu (parent, next sequence, a random icon pair) or from
 * the stored AppMenuElement being edited, and afterBindData then rebuilds the parameter-type and
 * bill-type combos from the bound form. Clicks open picker forms whose results come back through
 * closedCallBack into model fields, and propertyChanged keeps the dependent fields in step. The
 * confirm button runs beforeClick, which validates and then calls confirm() to write the element
 * into the application metadata and save it; a visibility change first asks the user, and
 * confirmCallBack finishes that save. The page cache carries bizappid, nodeid, parentnodeid,
 * menuid and visibleChange between these events, and the click handler returns them to the parent
 * view.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class BizAppMenuPlugin extends AbstractFormPlugin implements ClickListener {
	/**
	 * Used only by writeLog, to record a failed metadata log write without stopping the save.
	 */
	private static Log logger = LogFactory.getLog(BizAppMenuPlugin.class);
	/**
	 * Stored in the menu's open type for every stored value that is not blank, not "0" and not
	 * MainNewTabPage.
	 */
	public static final String OPENTYPE_MODEL = "Modal";
	/**
	 * Default open type for new menus, and the value used when a stored open type is blank or "0".
	 */
	public static final String OPENTYPE_MAINNEWTABPAGEL = "MainNewTabPage";
	// 图标列表操作对象keys
	protected static final String[] vectors = {
			"kdfont kdfont-cebianlantubiao1beifen",
			"kdfont kdfont-cebianlantubiao6beifen",
			"kdfont kdfont-tongyongtubiao3",
			"kdfont kdfont-tongyongtubiao4",
			"kdfont kdfont-tongyongtubiao5" };
	// 图标快捷入口的默认图片路径
	protected static final String[] icons = { "/icons/pc/application/tysj4_48_48.png",
			"/icons/pc/application/tysj5_48_48.png",
			"/icons/pc/application/tysj_48_48.png",
			"/icons/pc/application/tysj2_48_48.png",
			"/icons/pc/application/tysj3_48_48.png" };
	/**
	 * One nextInt(5) draw indexes both vectors and icons, so a new menu gets the font icon and the
	 * picture at the same position; both arrays must keep at least five entries.
	 */
	private SecureRandom random = new SecureRandom();
	private static final String PARENTMENUNAME = "parentmenuname";
	private static final String FORMNAME = "formname";
	private static final String CONFIRM = "confirm";
	private static final String VECTORAP = "vectorap";
	private static final String SHORTCUTICON = "shortcuticon";
	private static final String PARAMETER = "parameter";
	private static final String NODEID = "nodeid";
	private static final String PARENTNODEID = "parentnodeid";
	private static final String BIZAPPID = "bizappid";
	private static final String PARENTMENUID = "parentmenuid";
	private static final String MENUSEQ = "menuseq";
	/**
	 * The field key really is spelled "openttype"; the same literal appears in the list of fields
	 * disabled in afterCreateNewData.
	 */
	private static final String OPENTYPE = "openttype";
	private static final String VECTORVALUE = "vectorvalue";
	private static final String SHORTCUTENTRANCE = "shortcutentrance";
	private static final String MENUNAME = "menuname";
	private static final String PARAMETERTYPE = "parametertype";
	private static final String DESCRIPTION = "description";
	private static final String CAPTION = "caption";
	private static final String PERMISSION = "permission";
	private static final String VISIBLE = "visible";
	private static final String BOS_FORMMETA = "bos_formmeta";
	private static final String FORMID = "formid";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String MENUID = "menuid";
	private static final String LISTSHOWPARAMETER = "ListShowParameter";
	private static final String VALUE = "value";
	/**
	 * Page-cache key set to "true" only when confirm(true) has spread a visibility change to
	 * sub-menus; it is then passed back to the parent view.
	 */
	private static final String VisibleChange = "visibleChange";
	/**
	 * Single bill type of the menu; its combo offers only the types listed in BILLTYPEIDS when
	 * that list is non-empty.
	 */
	private static final String BILLTYPEID = "billtypeid";
	/**
	 * Comma-separated bill type ids, split on "," by setBilltypeIdComboEdit and filtered by
	 * filterParts before saving.
	 */
	private static final String BILLTYPEIDS = "billtypeids";
	/**
	 * Holds the number of the chosen form; confirm uses it to load that form's permission control
	 * and check front access.
	 */
	private static final String MENUNUMBER = "menunumber";

	@Override
	public void registerListener(EventObject e) {
		// For the confirm button beforeClick runs first and does the saving; click only runs its
		// confirm branch when beforeClick did not cancel the event.
		addClickListeners(FORMNAME, VECTORAP, SHORTCUTICON, PARAMETER, CONFIRM, PARENTMENUNAME);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The custom params nodeid, parentnodeid and bizappid must be present, because toString is
		// called on them directly; status "view" only turns the dialog read-only.
		FormShowParameter bsp = super.getView().getFormShowParameter();
		Map<String, Object> map = bsp.getCustomParams();
		if (StringUtils.isNotBlank(map.get("status")) && "view".equals(map.get("status").toString())) {
			getView().setVisible(false, CONFIRM);
			getView().setEnable(false, "flexpanelap");
			getView().showTipNotification(
					ResManager.loadKDString("资源不属于当前开发商，仅可查看。", "BizAppMenuPlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		}
		String nodeId = map.get(NODEID).toString();
		String parentNodeId = map.get(PARENTNODEID).toString();
		String bizAppId = map.get(BIZAPPID).toString();
		// These ids go into the page cache for later events: confirm reads NODEID, the
		// chooseParentUnit callback reads PARENTNODEID, and the form picker falls back to
		// BIZAPPID.
		getPageCache().put(BIZAPPID, bizAppId);
		getPageCache().put(PARENTNODEID, parentNodeId);
		getPageCache().put(NODEID, nodeId);
		String addType = getView().getFormShowParameter().getCustomParam("addtype");
		IDataModel model = this.getModel();
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
		// In ADDNEW mode addtype decides the new menu's parent: "addnewnode" puts it beside
		// parentNodeId's children, and "addnewsonnode" puts it under nodeId.
		if (bsp.getStatus().equals(OperationStatus.ADDNEW)) {
			// 新增模式
			if ("addnewnode".equals(addType)) {
				// 创建同级菜单
				if (parentNodeId.equals(bizAppId)) {
					
					model.setValue(PARENTMENUNAME, appMeta.getName().getLocaleValue());
					model.setValue(PARENTMENUID, bizAppId);
					// The new menu goes after the largest sequence among its future siblings; for
					// top-level seqs 1, 3 and 2, getMaxSeq returns 3 and the field is set to "4".
					String seq = String.valueOf(this.getMaxSeq(bizAppId,bizAppId) + 1);
					model.setValue(MENUSEQ, seq);
				} else {
					// The sibling's parent is a real menu, so its name is read from the menu
					// element with that id.
					AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(parentNodeId, bizAppId,false);
					model.setValue(PARENTMENUNAME, appMenuElement.getName().getLocaleValue());
					model.setValue(PARENTMENUID, parentNodeId);
					String seq = String.valueOf(this.getMaxSeq(bizAppId,parentNodeId) + 1);
					model.setValue(MENUSEQ, seq);
				}
			} else if ("addnewsonnode".equals(addType)) {
				// 创建子菜单
				if (bizAppId.equals(nodeId)) {
					model.setValue(PARENTMENUNAME, appMeta.getName().getLocaleValue());
					model.setValue(PARENTMENUID, bizAppId);
					String seq = String.valueOf(this.getMaxSeq(bizAppId,bizAppId) + 1);
					model.setValue(MENUSEQ, seq);
				} else {
					AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(nodeId, bizAppId,false);
					model.setValue(PARENTMENUNAME, appMenuElement.getName().getLocaleValue());
					model.setValue(PARENTMENUID, nodeId);
					String seq = String.valueOf(this.getMaxSeq(bizAppId,nodeId) + 1);
					model.setValue(MENUSEQ, seq);
				}
			}
			model.setValue(OPENTYPE, OPENTYPE_MAINNEWTABPAGEL);
			// 新增时默认设置图标列表操作对象和图标快捷入口的值
			int defaultIndex = random.nextInt(5);
			Vector vector = this.getControl("vectorap");
			String vectorValue = vectors[defaultIndex];
			vector.setFontClass(vectorValue);
			getModel().setValue(VECTORVALUE, vectorValue);
			IImage icon = (IImage) this.getControl(SHORTCUTICON);
			String iconValue = icons[defaultIndex];
			icon.setUrl(iconValue);
			getModel().setValue(SHORTCUTENTRANCE,iconValue);
		} else if (bsp.getStatus().equals(OperationStatus.EDIT)) {
			// 编辑模式
			// The edited menu's id is returned to the parent view as for a new menu.
			getPageCache().put(MENUID, nodeId);
			if (nodeId.endsWith("#hpce")) {
				getView().setEnable(false, MENUNAME, "formname", "description", "vectorap", "shortcuticon", "openttype",
						"permission", "parentmenuname", "parametertype", "caption", "parameter",BILLTYPEID,BILLTYPEIDS);
			}
			List<AppMenuElement> appMenus = appMeta.getAppMenus();
			// Linear scan for the element whose id equals nodeId; only the first match is loaded
			// (break), and if none matches the fields stay empty.
			for (int i = 0; i < appMenus.size(); i++) {
				AppMenuElement menu = appMenus.get(i);
				if (!menu.getId().equals(nodeId)) {
					continue;
				}
				model.setValue(MENUSEQ, menu.getSeq());
				model.setValue(MENUNAME, menu.getName());
				model.setValue(MENUNUMBER, menu.getFormNumber());
				model.setValue(DESCRIPTION, menu.getDescription());
				model.setValue(VISIBLE, menu.getVisible());
				String formId = menu.getFormId();
				boolean formExist = false;
				// The form id is kept only when its bos_formmeta row still exists, so a deleted
				// form is not shown as bound; formExist also decides whether formname is filled
				// below.
				if(StringUtils.isNotBlank(formId)) {
					formExist = QueryServiceHelper.exists("bos_formmeta", formId);
					if(formExist) {
						model.setValue(FORMID, formId);
					}
				}
				String menuType = menu.getMenuType();
				model.setValue("menutype", menuType);
				if("link".equalsIgnoreCase(menuType)) {
					model.setValue("linkurl", menu.getLinkUrl());
				} else if("page".equalsIgnoreCase(menuType)) {
					String formName = "";
					if(formExist) {
						// The runtime metadata is a PrintMetadata for the "PrintModel" model type
						// and a FormMetadata otherwise; both give the localized name, and a null
						// result leaves formname as "".
						AbstractMetadata formMeta = MetadataDao.readRuntimeMeta(formId,MetaCategory.Form);
						if(formMeta != null) {
							if("PrintModel".equals(formMeta.getModelType())) {
								PrintMetadata pm = (PrintMetadata)formMeta;
								formName = pm.getName().getLocaleValue();
							} else {
								FormMetadata fm = (FormMetadata)formMeta;
								formName = fm.getName().getLocaleValue();
							}
						}
						model.setValue(FORMNAME, formName);
					}
				}
				String parameter = menu.getParameter();
				model.setValue(CAPTION, menu.getCaption());
				// The caption is edited in its own field, so it is removed from the stored
				// parameter JSON: {"caption":"X","a":1} becomes {"a":1}, and {"caption":"X"}
				// becomes null. A parse failure aborts with a business exception.
				try {
					if(StringUtils.isNotBlank(parameter)) {
						@SuppressWarnings("unchecked")
						HashMap<String,Object> parameterMap = (HashMap<String, Object>) JSONUtils.cast(parameter, HashMap.class);
						parameterMap.remove(CAPTION);
						if(parameterMap.size() == 0) {
							parameter = null;
						}else {
							parameter = JSONUtils.toString(parameterMap);
						}
					}
				} catch (IOException ioException) {
					throw new KDBizException(
							ResManager.loadKDString("入口参数caption转换失败。", "BizAppMenuPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				}
				model.setValue(PARAMETER, parameter);
				model.setValue(PARAMETERTYPE, menu.getParameterType());
				// Maps the stored open type onto the two choices: blank, "0" and MainNewTabPage
				// give MainNewTabPage, and anything else gives Modal.
				String openType = menu.getOpenType();
				if (StringUtils.isBlank(openType)) {
					model.setValue(OPENTYPE, OPENTYPE_MAINNEWTABPAGEL);
				}else if ("0".equals(openType) || OPENTYPE_MAINNEWTABPAGEL.equals(openType)) {
					model.setValue(OPENTYPE, OPENTYPE_MAINNEWTABPAGEL);
				} else {
					model.setValue(OPENTYPE, OPENTYPE_MODEL);
				}
				model.setValue(BILLTYPEID, menu.getBillTypeId());
				model.setValue(BILLTYPEIDS, menu.getBillTypeIds());
				model.setValue(PERMISSION, menu.getPermission());
				model.setValue(VECTORVALUE, menu.getVectorImage());
				model.setValue(SHORTCUTENTRANCE, menu.getIconShortcut());
				String parentID = menu.getParentId();
				// A blank parent id, or a parent that is one of the application ids, means a
				// top-level menu: the parent name becomes the app name and cannot be changed.
				// Otherwise the parent menu's name is looked up.
				JSONArray appIds = DevportalUtil.getBizAppIds(bizAppId);
				if (StringUtils.isBlank(parentID) || appIds.contains(parentID)) {
					model.setValue(PARENTMENUID, parentID);
					model.setValue(PARENTMENUNAME, appMeta.getName().getLocaleValue());
					getView().setEnable(false, PARENTMENUNAME);
				} else {
					AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(parentID, bizAppId,false);
					model.setValue(PARENTMENUID, parentID);
					model.setValue(PARENTMENUNAME, appMenuElement.getName().getLocaleValue());
				}
				break;
			}
			// After the scan the controls are set from the model values; blank values leave the
			// controls as they are.
			Vector vector = this.getControl("vectorap");
			String vectorValue = (String) getModel().getValue(VECTORVALUE);
			if (StringUtils.isNotBlank(vectorValue)) {
				vector.setFontClass(vectorValue);
			}
			IImage icon = (IImage) this.getControl(SHORTCUTICON);
			String shortcutEntrance = (String) getModel().getValue(SHORTCUTENTRANCE);
			if (StringUtils.isNotBlank(shortcutEntrance)) {
				icon.setUrl(shortcutEntrance);
			}
		}
	}
	

	/**
	 * Runs after binding: it hides the save bar for applications not owned by the current
	 * developer, and for an edited page menu it rebuilds the parameter-type and bill-type combos
	 * from the bound form.
	 */
	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter bsp = super.getView().getFormShowParameter();
		Map<String, Object> map = bsp.getCustomParams();
		String bizAppID = (String) map.get(BIZAPPID);
		// 判断是否属于本开发商
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppID)) {
			getView().setVisible(Boolean.FALSE, "barsave");
		}
		if (bsp.getStatus().equals(OperationStatus.EDIT)) {
			String id = (String) getModel().getValue(FORMID);
			String menuType = (String) getModel().getValue("menutype");
			// Only page menus with a form id are checked; link menus keep their combos untouched.
			if(StringUtils.isNotBlank(id) && "page".equalsIgnoreCase(menuType)) {
				boolean exists = QueryServiceHelper.exists(BOS_FORMMETA, id);
				if(exists) {
					DynamicObject form = BusinessDataServiceHelper.loadSingle(id, BOS_FORMMETA, "modeltype,name,number");
					setComboEdit(form.getString("modeltype"));
					getModel().setValue(FORMNAME, form.getLocaleString("name").getLocaleValue());
					setBilltypeIdsComboEdit(form.getString("number"));
				} else {
					getModel().setValue(FORMNAME, null);
					setComboEdit("");
					setBilltypeIdsComboEdit("");
					getView().showTipNotification(ResManager.loadKDString("菜单页面不存在，请重新配置。",
							"BizAppMenuPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]), Integer.valueOf(2000));
				}
			}
		}
	}

	/**
	 * Only the confirm key is handled, with checks in this order: production environment,
	 * deployment in progress, application ownership, multilingual texts, required fields, and
	 * finally the save itself.
	 */
	public void beforeClick(BeforeClickEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (CONFIRM.equalsIgnoreCase(key)) {
			if (EnvTypeHelper.isProductEnv()) {
				String errorMsg = ResManager.loadKDString(
						"为保证环境稳定，生产环境暂不允许编辑元数据。","PageListLayoutPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]);
				this.getView().showErrorNotification(errorMsg);
				evt.setCancel(true);
				return;
			}

			if (EnvTypeHelper.isDeploying()) {
				String errorMsg = ResManager.loadKDString(
						"平台正在进行系统升级，暂不允许进行此操作，请稍后再试。","FormDesignerPlugin_31", "bos-designer-plugin", new Object[0]);
				getView().showErrorNotification(errorMsg);
				evt.setCancel(true);
				return;
			}
			// 判断是否属于本开发商
			String bizAppId = this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
			if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
				getView().showTipNotification(DevportalUtil.getNoPermissionTip());
				evt.setCancel(true);
				return;
			}

			Map<String, String> menuName = (Map<String, String>) this.getModel().getValue(MENUNAME);
			// Each text check receives evt, so cancelling is left to the check; this method only
			// skips the remaining steps when a check fails.
			if (!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), evt, "name", LocaleString.fromMap(menuName))) {
				return;
			}
			Map<String, String> menuDesc = (Map<String, String>) this.getModel().getValue(DESCRIPTION);
			if (!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), evt, "desc", LocaleString.fromMap(menuDesc))) {
				return;
			}
			Map<String, String> caption = (Map<String, String>) this.getModel().getValue(CAPTION);
			if (!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), evt, "title", LocaleString.fromMap(caption))) {
				return;
			}
			// checkNotNull shows its own message, so here the event is only cancelled.
			if (!checkNotNull()) {
				evt.setCancel(true);
			} else {
				// confirm returns true when it stopped without saving (blocked front access, empty
				// name, no DCS login, pending visibility prompt); cancelling then keeps click from
				// returning data and closing the dialog.
				boolean cancel  = this.confirm(false);
				if(cancel) {
					evt.setCancel(cancel);
				}
			}

		}
	}

	/**
	 * confirmCallback is true only when called from confirmCallBack after the user accepted the
	 * sub-menu prompt; then a visibility change is spread to all descendants without asking again.
	 */
	private boolean confirm(boolean confirmCallback) {
		String bizAppId = this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		String parentNodeId = (String) this.getModel().getValue(PARENTMENUID);
		String nodeId = this.getPageCache().get(NODEID);
		FormShowParameter bsp = super.getView().getFormShowParameter();
		String menuName = this.getModel().getValue(MENUNAME).toString();
		String menunumber = this.getModel().getValue(MENUNUMBER).toString();
		// The chosen form's permission control is loaded by its number; if it forbids front access
		// the save stops, and a missing permission control skips this check.
		if (StringUtils.isNotBlank(menunumber)) {
			MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
			String str = metadataService.loadEntityRuntimeMeta(menunumber,RuntimeMetaType.PermissionControlType.getValue(),"");
			if (StringUtils.isNotBlank(str)) {
				PermissionControl formPermissionControl = SerializationUtils.fromJsonString(str, PermissionControl.class);
				if (!formPermissionControl.isAllowFrontAccess()) {
					this.getView().showErrorNotification(ResManager.loadKDString("选择页面已关闭前端访问，请前往设计器确认权限控制配置", "BizAppMenuPlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
					return true;
				}
			}
		}
		if ("".equals(menuName) || StringUtils.isBlank(menuName)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请添加名称。", "BizAppMenuPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return true;
		}
		// In DCS mode a login is required before saving; a null login info stops the save.
		boolean dcsMode = enableDcs();
		if (dcsMode) {
			Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
			if (null == loginInfo) {
				return true;
			}
		}
		// The element list from the cached metadata is changed in place, and the whole metadata is
		// then saved below.
		AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		List<AppMenuElement> appMenus = metadata.getAppMenus();
		IDataModel model = this.getModel();
		DynamicObject appMenuObj = model.getDataEntity();
		if (bsp.getStatus().equals(OperationStatus.ADDNEW)) {
			// 新增模式
			AppMenuElement appMenuElement = AppMetaServiceHelper.CreateBlankAppMenuElement();
			// The new id comes from the global long id generator and is cached under MENUID, so
			// click and confirmCallBack can return it to the parent view.
			String menuId = String.valueOf(DBServiceHelper.genGlobalLongId());
			getPageCache().put(MENUID, menuId);
			appMenuElement.setId(menuId);
			appMenuElement.setName(LocaleString.fromMap(appMenuObj.getLocaleString(MENUNAME)));
			String menuType = (String) model.getValue("menutype");
			appMenuElement.setMenuType(menuType);
			if("page".equalsIgnoreCase(menuType)) {
				appMenuElement.setFormName((String) model.getValue(FORMNAME));
			} else if("link".equalsIgnoreCase(menuType)) {
				appMenuElement.setLinkUrl((String) model.getValue("linkurl"));
			}
			String formId = (String) model.getValue(FORMID);
			appMenuElement.setFormId(formId);
			if(StringUtils.isNotBlank(formId)) {
				appMenuElement.setFormNumber(MetadataDao.getNumberById(formId));
			}
			// 菜单编码取随机UUID的前10位
			String uuid = UUID.randomUUID().toString().replace("-", "");
	        String menuNum = uuid.substring(0, 10);
	        appMenuElement.setNumber(menuNum);
			appMenuElement.setDescription(LocaleString.fromMap(appMenuObj.getLocaleString(DESCRIPTION)));
			// An empty parent means a top-level menu, which stores the application id as its
			// parent.
			if (StringUtils.isBlank(parentNodeId)) {
				appMenuElement.setParentId(bizAppId);
			} else {
				appMenuElement.setParentId(parentNodeId);
			}
			// shortValue keeps only the low 16 bits of the sequence, so 40000 would be stored as
			// -25536.
			Integer seq = (Integer) model.getValue(MENUSEQ);
			appMenuElement.setSeq(seq.shortValue());
			appMenuElement.setVectorImage((String) model.getValue(VECTORVALUE));
			appMenuElement.setIconShortcut((String) model.getValue(SHORTCUTENTRANCE));
			appMenuElement.setOpenType((String) model.getValue(OPENTYPE));
			// The permission is stored as the primary key string of the chosen item, or null when
			// none is chosen.
			DynamicObject permItemObj = (DynamicObject) model.getValue(PERMISSION);
			if (permItemObj != null) {
				appMenuElement.setPermission(permItemObj.getPkValue().toString());
			} else {
				appMenuElement.setPermission(null);
			}
			// In add mode visible must not be null, because toString is called on it directly.
			appMenuElement.setVisible(model.getValue(VISIBLE).toString());
			appMenuElement.setParameterType((String) model.getValue(PARAMETERTYPE));
			String parameter = (String) model.getValue(PARAMETER);
			// 标题单独保存到caption，不放入parameter
			String captionLocaleValue = appMenuObj.getLocaleString(CAPTION).getLocaleValue();
			if (StringUtils.isNotBlank(captionLocaleValue)) {
				appMenuElement.setCaption(LocaleString.fromMap(appMenuObj.getLocaleString(CAPTION)));
			}
			appMenuElement.setParameter(parameter);

			// Bill type values are copied only when non-blank; in add mode they are not filtered
			// against valid types as they are in edit mode.
			String billtypeids = (String) model.getValue(BILLTYPEIDS);
			if (StringUtils.isNotBlank(billtypeids)) {
				appMenuElement.setBillTypeIds(billtypeids);
			}
			String billtypeid = (String) model.getValue(BILLTYPEID);
			if (StringUtils.isNotBlank(billtypeid)) {
				appMenuElement.setBillTypeId(billtypeid);
			}

			appMenus.add(appMenuElement);
		} else if (bsp.getStatus().equals(OperationStatus.EDIT)) {
			// Edit mode changes the element whose id equals the cached nodeId; a null or "false"
			// visible is stored as the string "false".
			for (AppMenuElement appMenu : appMenus) {

				if (!nodeId.equals(appMenu.getId())) {
					continue;
				}
				String oldVisible = appMenu.getVisible();
				String visible = model.getValue(VISIBLE) == null?"false":model.getValue(VISIBLE).toString();
				appMenu.setVisible(visible);
				// The new visibility is already set on the cached element before the prompt; if it
				// differs from the old value, the user is asked and true is returned, so the save
				// only happens after the confirmCallBack answer.
				if(confirmCallback) {
					this.getPageCache().put(VisibleChange, "true"); 
					updateAllSubMenu(appMenus, appMenu.getId(), visible);
				}else {
					if(checkVisible(oldVisible,visible)) {
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("updateAllSubMenu",this);
						getView().showConfirm(ResManager.loadKDString("下级菜单可见性将跟随改变，确认保存？", 
								  "BizAppMenuPlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.OKCancel,confirmCallBacks);
						return true;
					}
				}
				
				// Reads the localized names already stored for this menu and overlays the model's
				// values per locale, so locales not edited here keep their text: stored {zh_CN:A,
				// en_US:B} plus model {zh_CN:C} gives {zh_CN:C, en_US:B}. Blank stored names are
				// skipped.
				String sql = String.format("SELECT FPKID,FID,FLOCALEID,FNAME from %s where FID = ? ","T_META_MENURUNTIME_L");
				SqlParameter[] params = new SqlParameter[1];
				params[0] = new SqlParameter(":FID", java.sql.Types.VARCHAR, appMenu.getId());
				Map<String, String> values = DB.query(DBRoute.meta, sql, params,rs -> {
					Map<String, String> fmultilMap = new HashMap<String, String>();
					while (rs.next()) {
						String flocalId = rs.getString("FLOCALEID");
						String fname = rs.getString("FNAME");
						if(StringUtils.isNotBlank(fname)) {
							fmultilMap.put(flocalId,fname);
						}
					}
					return fmultilMap;
				});
				Map<String, String> newValues = appMenuObj.getLocaleString(MENUNAME);
				for (Map.Entry<String, String> entry : newValues.entrySet()) {
					String flocalId = entry.getKey();
					String fname = entry.getValue();
					values.put(flocalId, fname);
				}
				appMenu.setName(LocaleString.fromMap(values));
				String formName = (String) model.getValue(FORMNAME);
				String menuType = (String) model.getValue("menutype");
				appMenu.setMenuType(menuType);
				// A page menu with a form name keeps its form binding and drops any link; in every
				// other case the form fields are cleared and a blank link URL is stored as null.
				if (StringUtils.isNotBlank(formName) && "page".equalsIgnoreCase(menuType)) {
					appMenu.setFormName(formName);
					appMenu.setFormId((String) model.getValue(FORMID));
					if(StringUtils.isNotBlank(appMenu.getFormId())) {
						appMenu.setFormNumber(MetadataDao.getNumberById(appMenu.getFormId()));
					}
					appMenu.setLinkUrl(null);
				} else {
					appMenu.setFormName("");
					appMenu.setFormId("");
					appMenu.setFormNumber(null);
					String linkUrl = (String)model.getValue("linkurl");
					appMenu.setLinkUrl(StringUtils.isBlank(linkUrl)?null:linkUrl);
				}
				
				appMenu.setDescription(LocaleString.fromMap(appMenuObj.getLocaleString(DESCRIPTION)));
				Integer seq = (Integer) model.getValue(MENUSEQ);
				appMenu.setSeq(seq.shortValue());
				appMenu.setParentId((String) model.getValue(PARENTMENUID));
				appMenu.setIconShortcut((String) model.getValue(SHORTCUTENTRANCE));
				appMenu.setVectorImage((String) model.getValue(VECTORVALUE));
				appMenu.setOpenType((String) model.getValue(OPENTYPE));
				DynamicObject permItemObj = (DynamicObject) model.getValue(PERMISSION);
				if (permItemObj != null) {
					appMenu.setPermission(permItemObj.getPkValue().toString());
				} else {
					appMenu.setPermission(null);
				}
				String parameter = (String) model.getValue(PARAMETER);
				// 标题单独保存到caption，不放入parameter
				String captionLocaleValue = appMenuObj.getLocaleString(CAPTION).getLocaleValue();
				if (StringUtils.isNotBlank(captionLocaleValue)) {
					appMenu.setCaption(LocaleString.fromMap(appMenuObj.getLocaleString(CAPTION)));
				} else {
					appMenu.setCaption(null);
				}
				appMenu.setParameter(parameter);
				appMenu.setParameterType((String) model.getValue(PARAMETERTYPE));
				// Stored bill type ids are checked against the types that are currently valid for
				// the bound form.
				setAppMenuBillTypeIds(model, appMenu);
			}
		}
		// The thread-cache flag is put before the save and again before the check-in. The order
		// is: save the metadata, write the application meta log, check in when in DCS mode, add
		// the operation log, then return false so the click may proceed.
		ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp","true");
        AppMetaServiceHelper.save(metadata);
        writeLog(bizAppId);
        ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp","true");
        checkInApp(metadata, dcsMode);
		MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BizAppMenuPlugin_2", BOS_DEVPORTAL_PLUGIN);
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存菜单", "BizAppMenuPlugin_3", BOS_DEVPORTAL_PLUGIN);
		AppUtils.addOpLog("bos_devportal_menu", "save", "bos_devportal_menu", "1", opName, opDesc, new String[0]);
		return false;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		
		if (StringUtils.equalsIgnoreCase("updateAllSubMenu", messageBoxClosedEvent.getCallBackId())) {
			
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.confirm(true);
				String menuName = this.getModel().getValue(MENUNAME).toString();
				String parentMenuId = this.getModel().getValue(PARENTMENUID).toString();
				String menuId = this.getPageCache().get(MENUID);
				String visibleChange = this.getPageCache().get(VisibleChange);
				Map<String,String> returnData = new HashMap<>();
				returnData.put(MENUNAME, menuName);
				returnData.put(MENUID, menuId);
				returnData.put(PARENTMENUID, parentMenuId);
				if(StringUtils.isNotBlank(visibleChange)) {
					returnData.put(VisibleChange, visibleChange); 
				}
				this.getView().returnDataToParent(returnData);
				this.getView().close();
			}
		}
	}
	
	
	/**
	 * True when the visibility changed: exactly one side blank, or both non-blank and different.
	 * "true" to "false" gives true, while null to "" gives false because both are blank.
	 */
	private boolean checkVisible(String oldVisible,String newVisible) {
		if(StringUtils.isBlank(oldVisible) && StringUtils.isBlank(newVisible)) {
			return false;
		}else if(StringUtils.isNotBlank(oldVisible) && StringUtils.isBlank(newVisible)) {
			return true;
		}else if(StringUtils.isBlank(oldVisible) && StringUtils.isNotBlank(newVisible)) {
			return true;
		}else if(!oldVisible.equals(newVisible)) {
			return true;
		}
		return false;
	}
	/**
	 * 修改菜单可见性时，同时修改所有下级菜单可见性
	 * @param appMenus
	 * @param menuId
	 * @param visible
	 */
	private void updateAllSubMenu(List<AppMenuElement> appMenus,String menuId,String visible) {
		// Groups all menus by parent id, collects every descendant of menuId through
		// updateSubMenu, then sets the visibility on each of them. For A→B→C, changing A reaches B
		// and C; menuId itself is not in the set.
		if(appMenus == null || StringUtils.isBlank(menuId)) {
			return;
		}
		Map<String,List<AppMenuElement>> appMenuGroup = new HashMap<String,List<AppMenuElement>>(16);
		for (AppMenuElement appMenu : appMenus) {
			String parentId = appMenu.getParentId();
			if (StringUtils.isNotBlank(parentId)) {
				List<AppMenuElement> list = appMenuGroup.get(parentId);
				if (list == null) {
					list = new ArrayList<>(10);
				}
				list.add(appMenu);
				appMenuGroup.put(parentId, list);
			}
		}
		// The map built above is never null, so only the empty check can end the method here.
		if(appMenuGroup == null || appMenuGroup.isEmpty()) {
			return;
		}
		List<AppMenuElement> children = appMenuGroup.get(menuId);
		if(children == null || children.isEmpty()) {
			return;
		}
		Set<String> subMenuIds = new HashSet<>(10);
		updateSubMenu(children, appMenuGroup, subMenuIds);
		for (AppMenuElement appMenu : appMenus) {
			if(subMenuIds.contains(appMenu.getId())) {
				appMenu.setVisible(visible);
			}
		}
	}
	
	/**
	 * Depth-first walk: each menu id is added to subMenuIds, then the walk descends into that
	 * menu's children from the parent-id grouping.
	 */
	private void updateSubMenu(List<AppMenuElement> appMenus,
			Map<String, List<AppMenuElement>> appMenuGroup,Set<String> subMenuIds) {
		if(appMenus == null || appMenuGroup == null) {
			return;
		}
		for (AppMenuElement menu : appMenus) {
			subMenuIds.add(menu.getId());
			List<AppMenuElement> children = appMenuGroup.get(menu.getId());
			if (children != null && !children.isEmpty()) {
				updateSubMenu(children, appMenuGroup, subMenuIds);
			}
		}
	}

	/**
	 * 创建并设置List表单 参数
	 * 
	 * @param billFormId
	 * @param formId
	 * @param caption
	 * @param isMultiSelect
	 * @return
	 */
	protected ListShowParameter createAndSetListShowParameter(String billFormId, String formId, String caption,
			boolean isMultiSelect) {
		// The list parameter is built for billFormId and then shown with the form id formId.
		ListShowParameter para = ShowFormHelper.createShowListForm(billFormId, isMultiSelect);
		para.setCaption(caption);
		para.setFormId(formId);
		return para;
	}

	/**
	 * Dispatches on the clicked control's key; every branch except confirm opens a picker whose
	 * result comes back in closedCallBack under the named callback id.
	 */
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (FORMNAME.equalsIgnoreCase(key)) {
			String parentMenuId = this.getModel().getValue(PARENTMENUID).toString();
			String bizAppId = this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
			JSONArray appIds = DevportalUtil.getBizAppIds(bizAppId);
			// A page cannot be chosen while the parent menu, if it is a real menu and not the
			// application, still has a form bound.
			if (StringUtils.isNotBlank(parentMenuId) && !appIds.contains(parentMenuId)) {
				AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(parentMenuId, bizAppId,false);
				String formId = appMenuElement.getFormId();
				if (StringUtils.isNotBlank(formId)) {
					getView().showTipNotification(
							ResManager.loadKDString("请解除上级菜单中绑定的页面。", "BizAppMenuPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
					return;
				}
			}
			ListShowParameter listShowParameter = createAndSetListShowParameter(BOS_FORMMETA,
					"bos_devp_formtreelistf7",
					ResManager.loadKDString("通用表单选择", "BizAppMenuPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]), false);
			if (listShowParameter != null) {
				String nodeId;
				// The picker tree starts at the first application id of this biz app, or at the
				// cached bizappid when none are returned.
				if (!appIds.isEmpty()) {
					nodeId = (String) appIds.get(0);
				} else {
					nodeId = this.getPageCache().get(BIZAPPID);
				}
				listShowParameter.setCustomParam("nodeid", nodeId);
				listShowParameter.setCustomParam("onlyvisible", Boolean.FALSE);
				listShowParameter.setCustomParam("onlydeployed", Boolean.FALSE);
				List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
				// Report query list models are removed from the selectable forms.
				qFilters.add(new QFilter("modeltype", "!=", "ReportQueryListModel"));
				listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
				this.getView().showForm(listShowParameter);
			}
		} else if (VECTORAP.equalsIgnoreCase(key)) {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId("ide_vectorlist");
			fsp.setCloseCallBack(new CloseCallBack(this, "vectorapCallBack"));
			this.getView().showForm(fsp);
		} else if (SHORTCUTICON.equalsIgnoreCase(key)) {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId("ide_pictureselector");
			fsp.setCloseCallBack(new CloseCallBack(this, "shortcuticonCallBack"));
			this.getView().showForm(fsp);
		} else if (PARAMETER.equalsIgnoreCase(key)) {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId("bos_devp_entryparameter");
			fsp.setCaption(
					ResManager.loadKDString("入口参数列表", "BizAppMenuPlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			// The current parameter JSON is passed as a map, so the parameter editor opens with
			// the existing entries; blank parameter text gives an empty map.
			String params = (String) this.getModel().getValue(PARAMETER);
			Map<?, ?> mapParams = new HashMap<>();
			if(StringUtils.isNotBlank(params)) {
				mapParams = SerializationUtils.fromJsonString(params, Map.class);
			}
			fsp.setCustomParam("params", mapParams);
			fsp.setCloseCallBack(new CloseCallBack(this, "parameterCallBack"));
			this.getView().showForm(fsp);
		} else if (CONFIRM.contentEquals(key)) {
			String menuName = this.getModel().getValue(MENUNAME).toString();
			if ("".equals(menuName) || StringUtils.isBlank(menuName)) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("请添加名称。", "BizAppMenuPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				return;
			}
			String parentMenuId = this.getModel().getValue(PARENTMENUID).toString();
			String menuId = this.getPageCache().get(MENUID);
			String visibleChange = this.getPageCache().get(VisibleChange);
			Map<String,String> returnData = new HashMap<>();
			returnData.put(MENUNAME, menuName);
			returnData.put(MENUID, menuId);
			returnData.put(PARENTMENUID, parentMenuId);
			if(StringUtils.isNotBlank(visibleChange)) {
				returnData.put(VisibleChange, visibleChange); 
			}
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		} else if (PARENTMENUNAME.contentEquals(key)) {
			FormShowParameter bsp = super.getView().getFormShowParameter();
			Map<String, Object> map = bsp.getCustomParams();
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devp_appmenulist");
			String bizAppId = (String) map.get(BIZAPPID);
			parameter.setCustomParam(BIZAPPID, bizAppId);
			String selectNodeId = map.get(NODEID).toString();
			parameter.setCustomParam("selectnodeid", selectNodeId);
			// isparent must be a Boolean custom param of this dialog, since it is unboxed
			// directly.
			boolean isParent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isparent");
			parameter.setCustomParam("isparent", isParent);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setStatus(bsp.getStatus());
			parameter.setCloseCallBack(new CloseCallBack(this, "chooseParentUnit"));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * A new formid decides whether the parameter type applies; for widget, mobile bill, mobile
	 * guide and print models the field is only hidden, and otherwise the combos are rebuilt and
	 * both bill type fields reset.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (FORMID.equalsIgnoreCase(propertyName)) {
			String id = (String) getModel().getValue(FORMID);
			if (StringUtils.isNotBlank(id)) {
				DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(id, BOS_FORMMETA,
						"modeltype,name,number");
				// loadSingleFromCache returns null for a deleted form, and such a form is left
				// without further handling.
				if (form != null) {// 判断选择表单是否删除，没删除正常处理
					String modelType = form.getString("modeltype");
					if ("WidgetFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)
							|| "MobUserGuideFormModel".equals(modelType) || "PrintModel".equals(modelType)) {
						this.getView().setVisible(false, PARAMETERTYPE);
					} else {
						this.getView().setVisible(true, PARAMETERTYPE);
						String defaultValue = setComboEdit(modelType);
						getModel().setValue(PARAMETERTYPE, defaultValue);
						setBilltypeIdsComboEdit(form.getString("number"));
						getModel().setValue(BILLTYPEID, null);
						getModel().setValue(BILLTYPEIDS, null);
					}
				}
			}
		} else if (FORMNAME.equals(propertyName)) {
			String formName = (String) getModel().getValue(FORMNAME);
			if (StringUtils.isBlank(formName)) {
				getModel().setValue(FORMID, null);
			}
			getModel().setValue(PERMISSION, null);
		} else if (BILLTYPEIDS.equals(propertyName)) {
			String formId = (String) getModel().getValue(FORMID);
			if(StringUtils.isNotEmpty(formId)) {
				DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA,
						"modeltype,name,number");
				if(form!=null) {
					setBilltypeIdComboEdit(form.getString("number"));
				}
			}
		}
	}

	/**
	 * Fills the parameter-type combo with the show-parameter types allowed for a form model type
	 * and returns the first as the default; e.g. BillFormModel gives "BillShowParameter" then the
	 * list type, and returns "BillShowParameter". Any "ParameterFormModel_" suffix is treated as
	 * ParameterFormModel.
	 */
	private String setComboEdit(String formType) {
		if (formType.startsWith("ParameterFormModel_")) {
			formType = "ParameterFormModel";
		}
		ComboEdit parameterTypeCombo = this.getView().getControl(PARAMETERTYPE);
		List<ComboItem> parameterTypeItems = new ArrayList<>();
		switch (formType) {
		case "DynamicFormModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("动态表单","BizAppMenuPlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0])),"FormShowParameter"));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		case "BillFormModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据", "BizAppMenuPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0])),"BillShowParameter"));
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0])),LISTSHOWPARAMETER));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		case "BalanceModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据", "BizAppMenuPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0])),"BillShowParameter"));
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0])),LISTSHOWPARAMETER));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;			
		case "BaseFormModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("基础资料", "BizAppMenuPlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0])),"BaseShowParameter"));
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0])),LISTSHOWPARAMETER));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		case "ReportFormModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表", "BizAppMenuPlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0])),"ReportShowParameter"));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		case "ParameterFormModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("参数", "BizAppMenuPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0])),"ParameterShowParameter"));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		case "MobileFormModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "BizAppMenuPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0])),"MobileFormShowParameter"));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		case "QueryListModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0])),LISTSHOWPARAMETER));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		case "LogBillFormModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0])),LISTSHOWPARAMETER));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		case "KMModel":
			parameterTypeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0])),LISTSHOWPARAMETER));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		// Unknown model types get one empty item, so the method returns null as the default.
		default:
			parameterTypeItems.add(new ComboItem(null,null));
			parameterTypeCombo.setComboItems(parameterTypeItems);
			break;
		}
		// The list always has at least one item here, so the first item's value is always
		// returned.
		if(parameterTypeItems!=null&&parameterTypeItems.size()>0) {
			return parameterTypeItems.get(0).getValue();
		}else {
			return null;
		}
	}

	public void closedCallBack(ClosedCallBackEvent event) {
		// Null return data means the picker was closed without a choice, so nothing changes.
		if (event.getReturnData() == null) {
			return;
		}
		String callBackID = event.getActionId();
		IDataModel model = this.getModel();
		if ("formCallBack".equalsIgnoreCase(callBackID)) {
			// Only the first selected row is used; it also fills the menu name when the name is
			// still blank.
			ListSelectedRowCollection rt = (ListSelectedRowCollection) event.getReturnData();
			model.setValue(FORMNAME, rt.get(0).getName());
			model.setValue(FORMID, rt.get(0).getPrimaryKeyValue());
			model.setValue(MENUNUMBER, rt.get(0).getNumber());
			String menuName = model.getValue(MENUNAME).toString();
			if ("".equals(menuName) || StringUtils.isBlank(menuName)) {
				model.setValue(MENUNAME, rt.get(0).getName());
			}
		} else if ("vectorapCallBack".equalsIgnoreCase(callBackID)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) event.getReturnData();
			Vector vector = this.getControl("vectorap");
			if (StringUtils.isNotBlank((String) map.get(VALUE))) {
				vector.setFontClass((String) map.get(VALUE));
				getModel().setValue(VECTORVALUE, (String) map.get(VALUE));
			} else {
				vector.setFontClass("kdfont kdfont-tianjia");
				getModel().setValue(VECTORVALUE, "");
			}
		} else if ("shortcuticonCallBack".equalsIgnoreCase(callBackID)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) event.getReturnData();
			IImage icon = (IImage) this.getControl("shortcuticon");
			if (StringUtils.isNotBlank((String) map.get(VALUE))) {
				icon.setUrl((String) map.get(VALUE));
				getModel().setValue(SHORTCUTENTRANCE, (String) map.get(VALUE));
			} else {
				icon.setUrl("");
				getModel().setValue(SHORTCUTENTRANCE, "");
			}

		} else if ("parameterCallBack".equalsIgnoreCase(callBackID)) {
			@SuppressWarnings("rawtypes")
			Map ret = (Map) event.getReturnData();
			if (ret != null) {
				String sRet = SerializationUtils.toJsonString(ret);
				getModel().setValue(PARAMETER, sRet);
			}
		} else if ("chooseParentUnit".equals(callBackID)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) event.getReturnData();
			if (map != null) {
				// The parent the current sequence was taken for (for a sub-menu that is nodeid, not
				// the cached parentnodeid).
				String parentNodeId = (String) this.getModel().getValue(PARENTMENUID);
				String parentMenuId = (String) map.get(MENUID);
				this.getModel().setValue(PARENTMENUNAME, map.get(MENUNAME));
				this.getModel().setValue(PARENTMENUID, parentMenuId);
				String bizAppId = this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
				if (!parentNodeId.equals(parentMenuId)) {
					int seq = this.getMaxSeq(bizAppId,parentMenuId) + 1;
					model.setValue(MENUSEQ, String.valueOf(seq));
				}
			}
		}
	}

	/**
	 * Builds one message for all missing fields: the name part, then for link menus the
	 * link-address part after a full-width comma, then the closing text. The closing text is
	 * always appended but shown only when a check failed.
	 */
	private boolean checkNotNull() {
		// 检查名称和链接地址是否为空
		boolean flag = true;
		StringBuffer msg = new StringBuffer();
		IDataModel model = this.getModel();
		Map<String, Object> name = (Map<String, Object>) model.getValue(MENUNAME);

		if (StringUtils.isBlank(name) || name.isEmpty() || "".equals(name.toString())) {
			msg.append(ResManager.loadKDString("名称", "BizAppMenuPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			flag = false;
		}

		String menuType = (String) model.getValue("menutype");
		if ("link".equalsIgnoreCase(menuType)) {
			Object linkUrl = model.getValue("linkurl");
			if (StringUtils.isBlank(linkUrl)) {
				if (StringUtils.isNotBlank(msg)) {
					msg.append("，");
				}
				flag = false;
				msg.append(ResManager.loadKDString("链接地址", "BizAppMenuPlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			}
		}

		msg.append(ResManager.loadKDString("为空，请填写。", "BizAppMenuPlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		if (!flag) {
			this.getView().showErrorNotification(msg.toString());
		}
		return flag;
	}

	/**
	 * Returns the highest sequence among the children of parentNodeId, or 0 when there are none,
	 * so the first child gets 1.
	 */
	private int getMaxSeq(String bizAppId,String parentNodeId) {
		int seq = 0;
		AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		JSONArray appIds = DevportalUtil.getBizAppIds(bizAppId);
		List<AppMenuElement> appMenus = appMetadata.getAppMenus();
		for(AppMenuElement appMenu:appMenus) {
			String menuParentId = appMenu.getParentId();
			String menuId = appMenu.getId();
			// For the application id, the children are the top-level menus (blank parent or parent
			// among the app ids), skipping ids ending in "#hpce"; top-level seqs 2 and 5 give 5.
			if(parentNodeId.equals(bizAppId)) {
				if(StringUtils.isBlank(menuParentId) || appIds.contains(menuParentId)) {
					if(menuId.endsWith("#hpce")) {
						continue;
					}
					int menuSeq = appMenu.getSeq();
					seq = seq>menuSeq?seq:menuSeq;
				}
			}else if(parentNodeId.equals(menuParentId)) {
				int menuSeq = appMenu.getSeq();
				seq = seq>menuSeq?seq:menuSeq;
			}
		}
		return seq;
	}

	/**
	 * A failed log write is only logged at info level, so the metadata save that came before it
	 * stands.
	 */
	private static void writeLog(String appId) {
		try {
			long logId = DB.genGlobalLongId();
			MetadataLogService logService = ServiceFactory
					.getService(MetadataLogService.class);
			logService.addAppMetaLog(appId, MetaLogType.AppMenuSave.getValue(), logId,
					MetaType.App.getValue());
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}
	
    /**
     * The list combo gets every valid bill type of the form, and the single combo is then narrowed
     * to the chosen list.
     */
    private void setBilltypeIdsComboEdit(String formNumber) {
        ComboEdit billTypeIdsCombo = this.getControl(BILLTYPEIDS);
        billTypeIdsCombo.setComboItems(getBilltypeIdComboItem(formNumber,null));  
		setBilltypeIdComboEdit(formNumber);
	 }
	
	/**
	 * With a non-empty id list, the single combo offers only those ids, and a current single value
	 * outside the list is cleared; with an empty list every valid type is offered and nothing is
	 * cleared.
	 */
	private void setBilltypeIdComboEdit(String formNumber) {
		Set<String> billTypeIdSet = null;
		Object billTypeIds = this.getModel().getValue(BILLTYPEIDS);
		if (billTypeIds instanceof String &&StringUtils.isNotEmpty((String)billTypeIds)) {
			billTypeIdSet = new HashSet<>(10);
			String[] billTypeIdArray = ((String)billTypeIds).split(",");
			for(String obj:billTypeIdArray) {
				if(StringUtils.isNotEmpty(obj)) {
					billTypeIdSet.add(obj);
				}
			}
		}
		ComboEdit billTypeIdCombo = this.getControl(BILLTYPEID);
		billTypeIdCombo.setComboItems(getBilltypeIdComboItem(formNumber,billTypeIdSet));
		Object billTypeId = this.getModel().getValue(BILLTYPEID);
		if (billTypeId instanceof String &&StringUtils.isNotEmpty((String)billTypeId)) {
			if(billTypeIdSet != null && !billTypeIdSet.contains(billTypeId)) {
				this.getModel().setValue(BILLTYPEID,null);
			}
		}
	}
	/**
	 * Loads the form's bill types and keeps those that pass the status filter and, when
	 * billTypeIdSet is given, are in the set. An empty form number or no bill types gives an empty
	 * list.
	 */
	private List<ComboItem> getBilltypeIdComboItem(String formNumber,Set<String> billTypeIdSet) {
		List<ComboItem> list = new ArrayList<>(10);
		if (StringUtils.isNotEmpty(formNumber)) {
			Map<Object, DynamicObject> billTypes = BillTypeServiceHelper.getBillTypeObject(formNumber,null);
			if (billTypes != null) {
				for (Map.Entry<Object, DynamicObject> entry : billTypes.entrySet()) {
					String billtypeId = String.valueOf(entry.getKey());
					DynamicObject billType = entry.getValue();
					if(billType!=null) {
						String enable = billType.getString("enable");
						String status = billType.getString("status");
						//禁用和非已审核状态的单据类型不加入下拉项
						if ("0".equals(enable) || !"C".equals(status)) {
							continue;
						}else if(billTypeIdSet == null || billTypeIdSet.contains(String.valueOf(billtypeId))) {
							String name = billType.getString("name");
							list.add(new ComboItem(new LocaleString(name), String.valueOf(billtypeId)));
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Before saving, stored ids are narrowed to the currently valid bill types; "1,2,3" with valid
	 * {1,3} becomes "1,3", and a single id that is no longer valid becomes null. Without a
	 * loadable form the values are stored unchanged.
	 */
	private void setAppMenuBillTypeIds(IDataModel model,AppMenuElement appMenu) {
		Object billtypeids = model.getValue(BILLTYPEIDS);
		Object billtypeid = model.getValue(BILLTYPEID);
		if(billtypeids instanceof String || billtypeid instanceof String) {
			String formId = (String) getModel().getValue(FORMID);
			if(StringUtils.isNotEmpty(formId)) {
				DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA,
						"modeltype,name,number");
				if(form!=null) {
					List<ComboItem> comboItems = getBilltypeIdComboItem(form.getString("number"),null);
					Set<String> allBilltypeIds = new HashSet<>(comboItems.size());
					for(ComboItem item:comboItems) {
						allBilltypeIds.add(item.getValue());
					}
					if (billtypeids instanceof String) {
						billtypeids = filterParts((String)billtypeids,allBilltypeIds);
					}
					if (billtypeid instanceof String && !allBilltypeIds.contains(billtypeid)) {
						billtypeid = null;
					}
				}
			}
		}
		appMenu.setBillTypeIds((String)billtypeids);
		appMenu.setBillTypeId((String)billtypeid);
	}
	
	/**
	 * Keeps the comma-separated parts found in strSet, in their original order and with duplicates
	 * kept, and returns "" when none match.
	 */
	public static String filterParts(String inputStr, Set<String> strSet) {
        StringBuilder filteredStr = new StringBuilder();

        String[] parts = inputStr.split(",");

        for (String part : parts) {
            if (strSet.contains(part)) {
                if (filteredStr.length() > 0) {
                    filteredStr.append(",");
                }
                filteredStr.append(part);
            }
        }

        return filteredStr.toString();
    }
	
	/**
	 * DCS mode needs a grandparent view whose form is DCS-supported plus DCS being enabled;
	 * without a grandparent the form id checked is "".
	 */
	private boolean enableDcs() {
		String parentFormId = "";
		if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
			parentFormId = getView().getParentView().getParentView().getFormShowParameter().getFormId();
		}
		return DCSApiHandleUtil.isDcsSupportedForm(parentFormId) && DCSApiHandleUtil.checkDcsEnable();
	}
	
	/**
	 * In DCS mode, checks in the application's deploy files, minus those git ignores, under the
	 * app number and the biz cloud number ("" when the cloud row is missing). A failed check-in
	 * only shows its message; the metadata save is not undone.
	 */
	private void checkInApp(AppMetadata metadata, boolean dcsMode) {
		if (dcsMode) {
            String bizappId = metadata.getBizappId();
            String appNumber = metadata.getNumber();
            if (StringUtils.isBlank(bizappId)) {
                return;
            }
            List<DeployFile> appDeployFile = MetadataDao.getAppDeployFile(bizappId);
            String bizCloudID = metadata.getBizCloudID();
            DynamicObject bizCloud = BusinessDataServiceHelper.loadSingle(bizCloudID, "bos_devportal_bizcloud", "number");
            String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");
            appDeployFile = appDeployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
            Map<String, Object> checkInMessage = DCSApiHandleUtil.checkIn(SerializationUtils.toJsonString(appDeployFile), appNumber, "app",
                                                                 bizCloudNumber, null, "auto");
            if (false == (Boolean) checkInMessage.get("success")) {
            	getView().showTipNotification((String)checkInMessage.get("message"));
            }
        }
	}

}
