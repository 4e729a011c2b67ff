/*
 * Drives the developer-portal form that creates, extends or edits a business application.
 * afterCreateNewData seeds a new record, either by copying a parent app for an extension or by
 * filling defaults. afterBindData then locks fields, fills the combos and primes the page cache.
 * propertyChanged keeps dependent fields in step, and beforeDoOperation validates the "donothing"
 * operation. afterDoOperation persists through DevportalUtil.saveAppInfo and, for a new app with a
 * form home page, runs the client callbacks "saveapphome" then "configapphome". The page cache is
 * the shared state between these steps: it holds the old number, the initial db instance, the
 * home-page choices, the addNewApp, dcsMode and appSuccess flags.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSAppSavePluginProxy;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.business.hosting.ResultMessage;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class BizAppPlugin extends AbstractBasePlugIn implements ClickListener, BeforeF7SelectListener {

	/**
	 * Shared by every instance; used only for the afterBindData timing line and for the swallowed
	 * errors in writeLog.
	 */
	private static Log logger = LogFactory.getLog(BizAppPlugin.class);
	/**
	 * Control, field and cache keys. OPENTTYPE ("openttype") is the model field for the open type,
	 * while OPENTYPE ("opentype") is used only as a page-cache key. MAINFORMNAME serves as control
	 * key, field key and cache key alike.
	 */
	private static final String MAINFORMTYPE = "mainformtype";
	private static final String BTNSAVE = "btnsave";
	private static final String BACKIMAGEAP = "backimageap";
	private static final String IMAGEAP = "imageap";
	private static final String IMAGE = "image";
	private static final String REFAPP = "refapp";
	private static final String OPENTTYPE = "openttype";
	private static final String HOMEURL = "homeurl";
	private static final String DBROUTE = "dbroute";
	private static final String BACKIMAGE = "backimage";
	private static final String MAINFORMID = "mainformid";
	private static final String INHERITPATH = "inheritpath";
	private static final String MAINFORMNAME = "mainformname";
	private static final String MASTERID = "masterid";
	private static final String USERTYPE = "usertype";
	private static final String INDUSTRY = "industry";
	private static final String ORGFUNC = "orgfunc";
	private static final String OPENTYPE = "opentype";
	private static final String DESCRIPTION = "description";
	private static final String BIZCLOUD = "bizcloud";
	private static final String ALLUSERAPP = "alluserapp";
	/**
	 * Page-cache flag set only when a fresh, non-extension app is created; handlerDbroute reads it
	 * to skip its db fallback for such records.
	 */
	private static final String ADD_NEW_APP = "addNewApp";
	private static final String TRUE = "true";

	/**
	 * Click listeners cover six keys, but click acts only on mainformname, dependency, imageap and
	 * backimageap. The bizcloud F7 goes through beforeF7Select, and refapp gets its own lambda
	 * listener in initRefApp.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { MAINFORMTYPE, MAINFORMNAME, "dependency", BTNSAVE, IMAGEAP, BACKIMAGEAP });
		BasedataEdit basedataEdit = this.getView().getControl(BIZCLOUD);
		basedataEdit.addBeforeF7SelectListener(this);
		initRefApp();
	}

	/**
	 * Runs only when the form opens in ADDNEW status. An "EXTEND_APP" apptype copies the parent
	 * app named by the bizappid parameter; any other apptype fills defaults for a standalone app.
	 * Both paths finish by copying the cloud's industry.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
		if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
			String bizCloudId = parameter.getCustomParam("bizcloudid");
			String bizCloudNumber = parameter.getCustomParam("bizcloudnumber");
			String appType = parameter.getCustomParam("apptype");
			// An extension cannot exist without a cloud. The method returns before any field is
			// set, so the record keeps only framework defaults.
			if ("EXTEND_APP".equals(appType) && StringUtils.isBlank(bizCloudId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先新增业务云，在业务云下新增业务应用。", "BizAppPlugin_0", "bos-devportal-plugin", new Object[0]));
				return;
			}
			// The caller may pass only the cloud id. The number is then read from the cloud
			// record, because setDbroute needs it in the non-extension branch.
			if (StringUtils.isBlank(bizCloudNumber) && StringUtils.isNotBlank(bizCloudId)) {
				bizCloudNumber = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,
						"bos_devportal_bizcloud", "number").getString("number");
			}
			this.getModel().setValue(BIZCLOUD, bizCloudId);
			String appIsv = AppUtils.getDeveloperInfo();
			// isv is set before the copy loop, and the loop skips "isv", so the new extension
			// belongs to the current developer rather than to the parent's.
			this.getModel().setValue("isv", appIsv);
			if ("EXTEND_APP".equals(appType)) {
				String bizAppId = parameter.getCustomParam("bizappid");
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
				if (obj != null) {
					DataEntityPropertyCollection props = obj.getDataEntityType().getProperties();
					// Copies every parent property except isv, id and DynamicLocaleProperty
					// entries. Multi-language text is set as the whole OrmLocaleValue so that all
					// languages carry over. Later setValue calls in this method overwrite copied
					// number, type, parentid, masterid, inheritpath and industry.
					for (IDataEntityProperty prop: props) {
						String key = prop.getName();
						if (!"isv".equals(key) && !"id".equals(key) && !(prop instanceof DynamicLocaleProperty)) {
							if (prop instanceof MuliLangTextProp) {
								OrmLocaleValue localValue = (OrmLocaleValue) prop.getValue(obj);
								this.getModel().setValue(key, localValue);
							} else {
								Object val = prop.getValue(obj);
								this.getModel().setValue(key, val);
							}
						}
					}
					// Builds the ancestor chain with the direct parent last. For example, parent
					// path ",a1,a2" with parent id p loses its leading comma and becomes
					// "a1,a2,p". A blank parent path gives just "p".
					String parentInheritPath = obj.getString(INHERITPATH);
					String inheritPath = "";
					if (StringUtils.isNotBlank(parentInheritPath)) {
						if (parentInheritPath.startsWith(",")) {
							parentInheritPath = parentInheritPath.substring(1, parentInheritPath.length());
						}
						inheritPath = parentInheritPath + "," + bizAppId;
					} else {
						inheritPath = bizAppId;
					}
					this.getModel().setValue(INHERITPATH, inheritPath);
				}
				// The number is derived from the parent's number in two steps, autoExtendedNumber
				// and then autoAppNumber scoped to the cloud with suffix "_ext", and is stored
				// lower-cased.
				String number = AppReader.getAppNumberById(bizAppId);
				number = AppUtils.autoExtendedNumber(number);
				number = AppUtils.autoAppNumber(bizCloudId, number, "_ext");
				this.getModel().setValue("number", number.toLowerCase());
				// "2" marks an extension and "0" a standalone app. afterBindData passes this value
				// to DevportalUtil.isExtendApp to decide which fields to lock.
				this.getModel().setValue("type", "2");
				this.getModel().setValue("parentid", bizAppId);
				// Every extension in a chain points at the same root. Root r gives extension e1
				// masterid r; extending e1 reads e1's masterid and stores r again rather than e1.
				String masterId = bizAppId;
				if (obj != null && StringUtils.isNotBlank(obj.getString(MASTERID))) {
					masterId = obj.getString(MASTERID);
				}
				this.getModel().setValue(MASTERID, masterId);
			} else {
				// Standalone app branch: defaults for user type, deploy status, sequence, icon, db
				// route and type.
				this.getModel().setValue(USERTYPE, Integer.valueOf(1));
				this.getModel().setValue("deploystatus", Integer.valueOf(1));
				// 新增时；取的当前云的唯一应用最大顺序值+ 1作为新增应用的顺序
				int sequence = 1;
				// Sequence is one past the cloud's current maximum, so a max of 4 gives 5. Without
				// a cloud id it stays 1.
				if (StringUtils.isNotBlank(bizCloudId)) {
					sequence = DevportalUtil.getMaxSeq(bizCloudId) + 1;
				}
				this.getModel().setValue("sequence", Integer.valueOf(sequence));
				// 新增默认图标
				String imageDefaultUrl = "icons/pc/application/gongyingxietong_48_48.png";
				this.getModel().setValue("image", imageDefaultUrl);
				// The preview control is set directly so the default icon shows at once, as well
				// as being stored in the model.
				setImageAp(imageDefaultUrl);

				setDbroute(bizCloudNumber);
				// Marks the record as new in this page, so handlerDbroute later leaves an empty db
				// alone instead of filling "sys" or the route.
				this.getPageCache().put(ADD_NEW_APP, TRUE);
				this.getModel().setValue("type", "0");
			}
			// The cloud's industry overrides whatever an extension copied from its parent. A cloud
			// with no industry leaves the field unchanged.
			if (StringUtils.isNotBlank(bizCloudId)) {
				DynamicObject cloudIndustry = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,
						"bos_devportal_bizcloud", INDUSTRY);
				if (cloudIndustry != null && cloudIndustry.get("industry_id") != null) {
					String cloudIndustryId = cloudIndustry.get("industry_id").toString();
					this.getModel().setValue(INDUSTRY, cloudIndustryId);
				}
			}
		}
	}

	/**
	 * The route becomes the lower-cased cloud number, for example "FI" → "fi", only when the
	 * number is non-blank and the DevportalUtil developer-account check passes. In every other
	 * case the fixed route "secd" is used.
	 */
	private void setDbroute(String bizCloudNumber) {
		// 满足开发商条件时取业务云编码，否则默认secd
		if (StringUtils.isNotBlank(bizCloudNumber) && DevportalUtil.acctIsvIsKingdee()) {
			this.getModel().setValue(DBROUTE, bizCloudNumber.toLowerCase());
		} else {
			this.getModel().setValue(DBROUTE, "secd");
		}
	}

	/**
	 * Updates only the preview image control; the model's image field is set separately by
	 * callers.
	 */
	private void setImageAp(String imageUrl) {
		IImage imageap = (IImage) this.getControl(IMAGEAP);
		imageap.setUrl(imageUrl);
	}

	/**
	 * Same as setImageAp for the background preview; the backimage field is not touched here.
	 */
	private void setBackImageAp(String imageUrl) {
		IImage backimageap = (IImage) this.getControl(BACKIMAGEAP);
		backimageap.setUrl(imageUrl);
	}

	/**
	 * Runs after data is bound, for both new and edited records. The steps run in this order:
	 * cache the number, gate on developer rights, resolve the cloud, lock or show fields by app
	 * type, set up home-page mode, fill the combos, select the db, show images, apply edit-only
	 * fixes, fill description and version, clear the dirty flag, then start DCS handling.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterBindData(EventObject e) {
		long start = System.currentTimeMillis();

		// 缓存原始的应用编码
		String appNumber = (String) this.getModel().getValue("number");
		// afterDoOperation compares the saved number with this value and clears the app cache
		// under the old number when they differ.
		this.getPageCache().put("oldAppNumber", appNumber);

		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
		// Without a developer id, the save button is hidden and the rest of the setup is skipped,
		// so the combos and images are never filled.
		if (StringUtils.isBlank(ISVService.getISVInfo().getId())) {
			this.getView().setVisible(Boolean.FALSE, new String[] { BTNSAVE });
			this.getView().showTipNotification(ResManager.loadKDString("没有开发商权限，请使用超级管理员在系统管理中设置开发商标识。",
					"BizAppPlugin_1", "bos-devportal-plugin", new Object[0]));
			return;
		}
		if (OperationStatus.EDIT.equals(parameter.getStatus())) {
			String pkIdStr = parameter.getPkId().toString();
			// Editing an app owned by another developer only hides save; the form still loads
			// fully for viewing.
			if (!AppUtils.checkResourceBelongsToCurDeveloper(pkIdStr)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { BTNSAVE });
			}
		}

		String bizCloudId = parameter.getCustomParam("bizcloudid");
		String bizCloudNumber = parameter.getCustomParam("bizcloudnumber");
		String appType = parameter.getCustomParam("apptype");
		// When an extension is reopened without a cloud parameter, the cloud comes from the bound
		// record. It stops only if neither source has one.
		if ("EXTEND_APP".equals(appType) && StringUtils.isBlank(bizCloudId)) {
			DynamicObject cloudObj = this.getModel().getDataEntity().getDynamicObject(BIZCLOUD);
			if (cloudObj != null) {
				bizCloudId = cloudObj.getString("id");
				bizCloudNumber = cloudObj.getString("number");
			}
			if (StringUtils.isBlank(bizCloudId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先新增业务云，在业务云下新增业务应用。", "BizAppPlugin_0", "bos-devportal-plugin", new Object[0]));
				return;
			}
		}
		if (StringUtils.isBlank(bizCloudNumber) && StringUtils.isNotBlank(bizCloudId)) {
			bizCloudNumber = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,
					"bos_devportal_bizcloud", "number").getString("number");
		}
		// 如果是继承应用
		if (DevportalUtil.isExtendApp((String) this.getModel().getValue("type"))) {
			this.getView().setEnable(Boolean.FALSE, new String[] { DBROUTE });
			this.getView().setEnable(Boolean.FALSE, new String[] { "db" });
			this.getView().setEnable(Boolean.FALSE, new String[] { BIZCLOUD });
			this.getView().setEnable(Boolean.FALSE, new String[] { INDUSTRY });
			this.getView().setEnable(Boolean.FALSE, new String[] { REFAPP });
			this.getView().setEnable(Boolean.FALSE, new String[] { ORGFUNC });
			this.getView().setEnable(Boolean.FALSE, new String[] { MAINFORMTYPE });
			String dbRoute = (String) this.getModel().getValue(DBROUTE);
			if (dbRoute != null) {
				dbRoute = dbRoute.toLowerCase();
			}
			JSONObject instance = DevportalUtil.getDbInstanceInfo(dbRoute);
			if (StringUtils.isNotBlank(instance.get("number"))) {
				this.getModel().setValue("db", instance.get("number").toString());
			}
			// The reference app is shown only when the extension already has one, since the field
			// is locked and cannot be chosen here.
			String refAppId = (String) this.getModel().getValue("refapp_id");
			if (StringUtils.isNotBlank(refAppId)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { REFAPP });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { REFAPP });
			}
		} else { // 如果不是继承应用
			// Any type that is not an extension is normalised to "0".
			if (!"0".equals(this.getModel().getValue("type"))) {
				this.getModel().setValue("type", "0");
			}
			// Once an industry is set it is locked, and the reference app becomes available;
			// without an industry the reference app stays hidden.
			DynamicObject industry = (DynamicObject) this.getModel().getValue(INDUSTRY);
			if (industry != null) {
				this.getView().setEnable(Boolean.FALSE, new String[] { INDUSTRY });
				this.getView().setVisible(Boolean.TRUE, new String[] { REFAPP });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { REFAPP });
			}
			String refappid = (String) this.getModel().getValue("refapp_id");
			// A chosen reference app is locked; it is editable only while empty.
			if (StringUtils.isNotBlank(refappid)) {
				this.getView().setEnable(Boolean.FALSE, new String[] { REFAPP });
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[] { REFAPP });
			}
		}
		// 设置首页配置
		if ("1".equals(this.getModel().getValue(MAINFORMTYPE))) {
			this.getView().setEnable(Boolean.FALSE, new String[] { OPENTTYPE });
			this.getView().setVisible(Boolean.FALSE, new String[] { MAINFORMNAME });
			this.getView().setVisible(Boolean.TRUE, new String[] { HOMEURL });

			// Link mode caches the stored URL and blanks the form-related entries.
			if (!this.getPageCache().getAll().containsKey("URL")) {
				this.getPageCache().put("URL", (String) this.getModel().getValue(HOMEURL));
				this.getPageCache().put("mainformname", "");
				this.getPageCache().put(MAINFORMID, "");
				this.getPageCache().put(OPENTYPE, "0");
			}
		} else if ("0".equals(this.getModel().getValue(MAINFORMTYPE))) {
			this.getView().setVisible(Boolean.TRUE, new String[] { MAINFORMNAME });
			this.getView().setVisible(Boolean.FALSE, new String[] { HOMEURL });
			// Form mode caches the stored form name, id and open type and blanks the URL.
			if (!this.getPageCache().getAll().containsKey(MAINFORMNAME)) {
				this.getPageCache().put(MAINFORMNAME, (String) this.getModel().getValue(MAINFORMNAME));
				this.getPageCache().put(MAINFORMID, (String) this.getModel().getValue(MAINFORMID));
				this.getPageCache().put("URL", "");
				this.getPageCache().put(OPENTYPE, (String) this.getModel().getValue(OPENTTYPE));
			}
			// 之前主表单为空，数据库为主表单id（已删除表单），页面显示空
			String mainFormId = (String) this.getModel().getValue(MAINFORMID);
			if (StringUtils.isNotBlank(mainFormId)) {
				try {
					DynamicObject form = BusinessDataServiceHelper.loadSingle(mainFormId, "bos_formmeta",
							"name");
					String mainFormName = ((OrmLocaleValue) form.get("name")).toString();
					setMainFormName(mainFormName);
				} catch (KDException exception) {
					if ("bos.orm.read.dataNotExist".equals(exception.getErrorCode().getCode())) {
						setMainFormName(null);
					}
				}
			}
		}
		// A blank mode defaults to form mode ("0"). It is set inside beginInit/endInit, the way
		// this class sets values it does not treat as user edits, and then the whole view is
		// refreshed.
		if (StringUtils.isBlank((String) this.getModel().getValue(MAINFORMTYPE))) {
			this.getModel().beginInit();
			this.getModel().setValue(MAINFORMTYPE, Integer.valueOf(0));
			this.getModel().endInit();
			this.getView().updateView();
		}

		// 适用用户 下拉
		List<Long> userList = UserServiceHelper.getAllUserType(false);
		QFilter enableFilter = new QFilter("id", "in", userList);
		QFilter[] enableFilters = { enableFilter };
		Map<Object, DynamicObject> userInfoMap = BusinessDataServiceHelper.loadFromCache("bos_usertype",
				"id,name,ispreset", enableFilters, "id");
		List<ComboItem> userTypeItems = new ArrayList<>(userList.size());
		for (Map.Entry<Object, DynamicObject> entry : userInfoMap.entrySet()) {
			DynamicObject userInfo = entry.getValue();
			String userId = userInfo.getString("id");
			boolean isPreset = userInfo.getBoolean("ispreset");
			Map<String, String> map = new HashMap<>(16);
			map.putAll((OrmLocaleValue) userInfo.get("name"));
			ComboItem item = new ComboItem(LocaleString.fromMap(map), userId);
			// 如果为继承应用
			// 如果为预置（标准应用或者合作伙伴)不可选择
			if (DevportalUtil.isExtendApp((String) this.getModel().getValue("type")) && isPreset) {
				item.setDisable(true);
			}
			userTypeItems.add(item);
		}
		ComboEdit userCombo = this.getView().getControl(USERTYPE);
		userCombo.setComboItems(userTypeItems);

		// 专有化设置 下拉
		ComboEdit orgFuncCombo = this.getView().getControl(ORGFUNC);
		orgFuncCombo.setComboItems(DevportalUtil.getOrgFuncComboItems());

		// 应用分库 下拉
		ComboEdit dbCombo = this.getView().getControl("db");
		List<ComboItem> dbInstanceItems = new ArrayList<>();

		JSONArray dbInstanceList = DevportalUtil.getDbInstanceList();
		if (dbInstanceList.size() > 0) {
			for (Object object : dbInstanceList) {
				JSONObject dbInstance = (JSONObject) object;

				String dbNumber = (String) dbInstance.get("number");
				String localeDesc = (String) dbInstance.get("name");
				if (!Lang.zh_CN.name().equals(Lang.get().toString())) {
					localeDesc = dbNumber;
				}

				dbInstanceItems.add(new ComboItem(new LocaleString(localeDesc), dbNumber));
			}

			dbCombo.setComboItems(dbInstanceItems);
		}

		// init_dbRoute_value holds the instance number for the route as bound, or null when the
		// lookup is empty. beforeDoOperation warns when the saved db differs. The db is selected
		// only if that number appears in the instance list.
		String dbRouteKey = (String) this.getModel().getValue(DBROUTE);
		JSONObject instance = DevportalUtil.getDbInstanceInfo(dbRouteKey);
		String dbCache = null;
		if (!instance.isEmpty()) {
			dbCache = instance.getString("number");
		}

		this.getPageCache().put("init_dbRoute_value", dbCache);
		if (!instance.isEmpty() && !dbInstanceList.isEmpty()) {
			String currentDbNumber = instance.getString("number");
			for (int i = 0; i < dbInstanceList.size(); i++) {
				JSONObject dbInstance = dbInstanceList.getJSONObject(i);
				String dbNumber = dbInstance.getString("number");
				if (StringUtils.equals(currentDbNumber, dbNumber)) {
					this.getModel().setValue("db", currentDbNumber);
					break;
				}
			}
		}
		// Runs after the list-based selection, so it only fills db when nothing matched.
		handlerDbroute();

		// The app type is always read-only; it is set only in afterCreateNewData or normalised
		// above.
		this.getView().setEnable(Boolean.FALSE, new String[] { "type" });

		// 图片
		String image = (String) this.getModel().getValue(IMAGE);
		String backimage = (String) this.getModel().getValue(BACKIMAGE);
		if (StringUtils.isNotBlank(image)) {
			setImageAp(image);
		}
		if (StringUtils.isNotBlank(backimage)) {
			setBackImageAp(backimage);
		}

		// On edit the industry is locked, and the number and simple number are lower-cased. A
		// blank description is filled from the app metadata's description.
		if (OperationStatus.EDIT.equals(parameter.getStatus())) {
			this.getView().setEnable(Boolean.FALSE, new String[] { INDUSTRY });
			
			String bizAppNum = (String) this.getModel().getValue("number");
			String bizAppSimNum = (String) this.getModel().getValue("simplenumber");
			this.getModel().setValue("number", bizAppNum.toLowerCase());
			this.getModel().setValue("simplenumber", bizAppSimNum.toLowerCase());

			// 描述为空时，取应用元数据中的描述
			ILocaleString objDesc = (ILocaleString) this.getModel().getValue("description");
			if (StringUtils.isBlank(objDesc)) {
				String bizAppId = (String) this.getModel().getValue("id");
				AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
				ILocaleString metaDesc = appMeta.getAppElement().getDescription();
				this.getModel().setValue("description", metaDesc);
			}
		}
		// 所处业务云维度 继承应用
		if ("EXTEND_APP".equals(appType)) {
			String bizAppId = parameter.getCustomParam("bizappid");
			AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
			ILocaleString metaDesc = appMeta.getAppElement().getDescription();
			this.getModel().setValue("description", metaDesc);
		}
		// 获取版本信息
		String version = getBizAppVersion((String) this.getModel().getValue("id"));
		if (StringUtils.isNotBlank(version)) {
			this.getModel().setValue("version", version);
		}
		this.getView().setEnable(Boolean.FALSE, new String[] { "version" });
		// 如果是DCS模式, 暂存DCS模式标记
		this.getModel().setDataChanged(Boolean.FALSE);
		
		DCSAppSavePluginProxy.proxy(this).initDcsMode();
		//如果是dcs模式,获取差异
		if (Boolean.parseBoolean(this.getPageCache().get("dcsMode"))) {
			if (OperationStatus.EDIT.equals(parameter.getStatus())) {
				DCSAppSavePluginProxy.proxy(this).diffAndCheckIn();
			}
		}
		
		// Elapsed milliseconds are divided by 1000.0, so 1234 ms logs as "1.234s".
		logger.debug("BizAppPlugin-afterBindData cost time:" + (System.currentTimeMillis() - start) / 1000.0 + "s");
	}

	/**
	 * Only for records not created in this page that still have no db. A non-blank route is added
	 * as its own combo item, with label and value both equal to the route, and then selected, so a
	 * route missing from the instance list still displays. For example, route "custdb" yields item
	 * "custdb". With no route, db becomes "sys".
	 */
	private void handlerDbroute() {
		String addNewApp = this.getPageCache().get(ADD_NEW_APP);
		String db = (String) this.getModel().getValue("db");
		if (!TRUE.equals(addNewApp) && StringUtils.isBlank(db)) {
			String dbRouteKey = (String) this.getModel().getValue(DBROUTE);
			if (StringUtils.isNotBlank(dbRouteKey)) {
				ComboEdit dbCombo = this.getView().getControl("db");
				dbCombo.insertComboItems(
						Collections.singletonList(new ComboItem(new LocaleString(dbRouteKey), dbRouteKey)), null, null);
				this.getModel().setValue("db", dbRouteKey);
			} else {
				this.getModel().setValue("db", "sys");
			}
		}
	}

	/**
	 * Sets the name without it being handled as a user edit and refreshes only that control. It
	 * also mirrors the value into the page cache so later reverts in propertyChanged use it; null
	 * clears it.
	 */
	private void setMainFormName(String mainFormName) {
		this.getModel().beginInit();
		this.getModel().setValue(MAINFORMNAME, mainFormName);
		this.getModel().endInit();
		this.getView().updateView(MAINFORMNAME);
		this.getPageCache().put(MAINFORMNAME,
				(String) this.getModel().getValue(MAINFORMNAME));
	}

	/**
	 * When editing, every reaction is skipped unless the stored isv passes
	 * DevportalUtil.checkIsvPermission, so users without rights see no derived updates.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();

		if (OperationStatus.EDIT.equals(parameter.getStatus())) {
			if (!DevportalUtil.checkIsvPermission((String) this.getModel().getValue("isv"))) {
				return;
			}
		}

		String propertyName = e.getProperty().getName();
		if ("orgfunc".equals(propertyName)) {
			String orgfunc = (String) e.getChangeSet()[0].getNewValue();
			this.getModel().beginInit();
			this.getModel().setValue(ORGFUNC, orgfunc);
			this.getModel().endInit();
		} else if ("number".equals(propertyName)) {
			// 自动补开发商前后缀
			// 应用编码
			String number = (String) e.getChangeSet()[0].getNewValue();
			number = DevportalUtil.autoIsvNumber(number);
			this.getModel().beginInit();
			this.getModel().setValue("number", number);
			this.getModel().endInit();
		} else if (BIZCLOUD.equals(propertyName)) {
			// 业务云
			DynamicObject bizCloud = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (bizCloud != null) {
				String cloudNum = bizCloud.getString("number");
				ComboEdit dbRouteCombo = this.getView().getControl("dbroute");
				// 数据库 获取下拉列表
				List<ComboItem> dbRouteItem = DevportalUtil.getDBRouteComboItems(cloudNum);
				dbRouteCombo.setComboItems(dbRouteItem);
				// 取当前云的应用最大顺序值 + 1作为应用的顺序
				String bizCloudId = bizCloud.getPkValue().toString();
				if (StringUtils.isNotBlank(bizCloudId)) {
					int sequence = DevportalUtil.getMaxSeq(bizCloudId) + 1;
					this.getModel().setValue("sequence", Integer.valueOf(sequence));
				}
			}
		} else if (INDUSTRY.equals(propertyName)) {
			// 所属行业
			DynamicObject industry = (DynamicObject) this.getModel().getValue(INDUSTRY);
			if (industry != null) {
				this.getView().setVisible(Boolean.TRUE, new String[] { REFAPP });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { REFAPP });
			}
		} else if ("db".equals(propertyName)) {
			// Picking a db instance copies its number into dbroute; the route thus follows the db
			// combo, while afterBindData derives db from the route.
			String instanceNumber = (String) this.getModel().getValue("db");
			this.getModel().setValue(DBROUTE, instanceNumber);
		} else if (MAINFORMTYPE.equals(propertyName)) {
			// Switching to link mode forces open type 1 and locks it, restores the cached URL and
			// clears the form fields. Switching back restores form name, id and open type from the
			// cache and clears the URL. The cache lets the user toggle modes without losing either
			// choice.
			if ("1".equals(this.getModel().getValue(MAINFORMTYPE))) {
				this.getModel().beginInit();
				this.getModel().setValue(OPENTTYPE, Integer.valueOf(1));
				this.getView().setEnable(Boolean.FALSE, new String[] { OPENTTYPE });
				this.getView().setVisible(Boolean.FALSE, new String[] { MAINFORMNAME });
				this.getView().setVisible(Boolean.TRUE, new String[] { HOMEURL });
				this.getModel().setValue(HOMEURL, this.getPageCache().get("URL"));
				this.getModel().setValue(MAINFORMNAME, null);
				this.getModel().setValue(MAINFORMID, null);
				this.getModel().endInit();
			} else {
				this.getModel().beginInit();
				this.getView().setEnable(Boolean.TRUE, new String[] { OPENTTYPE });
				this.getView().setVisible(Boolean.TRUE, new String[] { MAINFORMNAME });
				this.getView().setVisible(Boolean.FALSE, new String[] { HOMEURL });
				this.getModel().setValue(MAINFORMNAME, this.getPageCache().get(MAINFORMNAME));
				this.getModel().setValue(MAINFORMID, this.getPageCache().get(MAINFORMID));
				this.getModel().setValue(HOMEURL, null);
				this.getModel().setValue(OPENTTYPE, this.getPageCache().get(OPENTYPE));
				this.getModel().endInit();
			}
			this.getView().updateView();
		} else if (MAINFORMNAME.equals(propertyName)) {
			// Direct edits to the form-name field are reverted to the cached name and id. The
			// field changes only through the selection dialog, which updates the cache first in
			// closedCallBackProcess.
			this.getModel().beginInit();
			this.getModel().setValue(MAINFORMNAME, this.getPageCache().get(MAINFORMNAME));
			this.getModel().setValue(MAINFORMID, this.getPageCache().get(MAINFORMID));
			this.getModel().setValue(HOMEURL, null);
			this.getPageCache().put(MAINFORMNAME, (String) this.getModel().getValue(MAINFORMNAME));
			this.getPageCache().put(MAINFORMID, (String) this.getModel().getValue(MAINFORMID));
			this.getModel().endInit();
			this.getView().updateView();
		} else if (HOMEURL.equals(propertyName)) {
			
			// A typed URL is cached under "URL" and the form name and id are cleared, since link
			// and form home pages exclude each other.
			this.getModel().beginInit();
			this.getPageCache().put("URL", (String) this.getModel().getValue(HOMEURL));
			this.getModel().setValue(HOMEURL, this.getPageCache().get("URL"));
			this.getModel().setValue(MAINFORMNAME, null);
			this.getModel().setValue(MAINFORMID, null);
			this.getModel().endInit();
		} else if (OPENTTYPE.equals(propertyName) && "0".equals(this.getModel().getValue(MAINFORMTYPE))) {

			this.getPageCache().put(OPENTYPE, (String) this.getModel().getValue(OPENTTYPE));
		}
	}

	/**
	 * Second and third steps after saving a new app with a form home page. "saveapphome" saves the
	 * home-page metadata; a RESULT entry in the reply is an error that is shown and ends the
	 * chain. On success the form is switched to EDIT status and "configapphome" is queued 100 ms
	 * later.
	 */
	public void clientCallBack(ClientCallBackEvent e) {
		if ("saveapphome".equals(e.getName())) {
			JSONObject errorMessage = DevportalUtil.saveMetaOfPage(this.getView(), this.getModel().getDataEntity(),
					this.getView().getFormShowParameter());
			if (errorMessage.containsKey(ResultMessage.RESULT.toString())) {
				this.getView().showTipNotification(errorMessage.getString(ResultMessage.RESULT.toString()));
			} else {
				if (Boolean.parseBoolean(this.getPageCache().get("dcsMode"))) {
					DCSAppSavePluginProxy.proxy(this).dcsCheckInMainForm();
				}
				this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
				this.getView().addClientCallBack("configapphome", 100);
			}
		} else if ("configapphome".equals(e.getName())) {
			JSONObject errorMessage = DevportalUtil.configAppHome(this.getView(), this.getModel().getDataEntity(),
					this.getView().getFormShowParameter());
			if (errorMessage.containsKey(ResultMessage.RESULT.toString())) {
				this.getView().showTipNotification(errorMessage.getString(ResultMessage.RESULT.toString()));
			}

			else {
				this.getModel().setDataChanged(false);
				// 主表单id
				String formId = (String) this.getModel().getValue(MAINFORMID);
				QFilter[] filters = {new QFilter("form", "=", formId)};
				DynamicObject unitRelForm = BusinessDataServiceHelper.loadSingleFromCache(
						"bos_devportal_unitrelform", "bizapp,bizunit", filters);
				if(unitRelForm != null){
					Map<String,Object> retData = new HashMap<>();
					retData.put("bizAppId", this.getModel().getValue("id"));
					retData.put("homeFuncId", unitRelForm.getString("bizunit"));
					retData.put("homeFormId", formId);
					this.getView().setClientReturnData(retData);
				}
				this.getView().close();
				String appType = this.getView().getFormShowParameter().getCustomParam("apptype");
				String showFormId = this.getView().getFormShowParameter().getFormId();
				// 只有应用本身页面才checkIn应用数据
				if (!"EXTEND_APP".equals(appType)
						&& Boolean.parseBoolean(this.getPageCache().get("dcsMode"))) {
					if ("bos_devportal_app_layout".equals(showFormId) || "bos_cdp_app_layout".equals(showFormId)) {
						DCSAppSavePluginProxy.proxy(this).checkInAppWithCloud();
					}
				}
			}
		}
	}

	/**
	 * Validates only the "donothing" Donothing operation, which afterDoOperation treats as the app
	 * save. The checks run in order and the first failure cancels: db present, URL format in link
	 * mode, name present, description and name locale checks, each name value within 50
	 * characters, user type within 100, unique number, then DCS login and check-in readiness.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if ((source instanceof Donothing) && "donothing".equals(((Donothing) source).getOperateKey())) {
			// 应用分库不能为空
			Object db = this.getModel().getValue("db");
			if (StringUtils.isBlank(db)) {
				String message = ResManager.loadKDString("请选择应用分库。", "BizAppPlugin_9", "bos-devportal-plugin", new Object[0]);
				this.getView().showErrorNotification(message);
				args.setCancel(true);
				return;
			}
			// A changed db only shows a message and does not cancel; existing documents keep the
			// old instance until saved again.
			String dbRouteValue = this.getPageCache().get("init_dbRoute_value");
			if (StringUtils.isNotBlank(dbRouteValue) && !dbRouteValue.equals(db)) {
				this.getView().showMessage(ResManager.loadKDString("默认应用分库已修改，现有单据需要重新保存才能生效。",
						"BizAppPlugin_13", "bos-devportal-plugin", new Object[0]));
			}
			ILocaleString name = this.getModel().getDataEntity().getLocaleString("name");
			String type = (String) this.getModel().getValue(MAINFORMTYPE);
			// In link mode a blank URL passes; only a non-blank one must pass UrlUtil.checkUrl.
			if (type.equals("1")) { // 主页配置类型：外部链接
				String url = (String) this.getModel().getValue(HOMEURL);
				if (!StringUtils.isBlank(url)) { // 外部链接为空，该项不做校验
					boolean isCorrectUrl = UrlUtil.checkUrl(url);
					if (!isCorrectUrl) {
						this.getView().showErrorNotification(ResManager.loadKDString("格式不合法，请重新输入链接地址。",
								"BizAppPlugin_12", "bos-devportal-plugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}
			if (name == null) { // 应用名称不能为空，必填项
				this.getView().showErrorNotification(
						ResManager.loadKDString("请填写应用名称。", "BizAppPlugin_11", "bos-devportal-plugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// These locale checks receive args and return false on failure; this method then
			// returns without cancelling itself.
			if (!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), args, "desc",
					LocaleString.fromMap(this.getModel().getDataEntity().getLocaleString("description")))) {
				return;
			}
			if (!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), args, "name", LocaleString.fromMap(name))) {
				return;
			}

			// 防止名称下有值，但没有值超过50的，消息错误“name为空”
			boolean existName = false;
			// Each non-blank language value must be at most 50 characters, and at least one must
			// be non-blank. For example, {zh_CN:"", en_US:"Sales"} passes, while a 51-character
			// value or all-blank values cancel.
			for (Map.Entry<String, String> it : name.entrySet()) {
				if (!StringUtils.isBlank(it.getValue())) {
					existName = true;
					if (it.getValue().length() > 50) {
						this.getView().showErrorNotification(ResManager.loadKDString("名称字段长度不能超过50个字符。",
								"BizAppPlugin_10", "bos-devportal-plugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}
			if (!existName) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请填写应用名称。", "BizAppPlugin_11", "bos-devportal-plugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// 适用用户
			String userType = (String) this.getModel().getValue(USERTYPE);
			if (StringUtils.isNotBlank(userType) && userType.length() > 100) {
				this.getView().showErrorNotification(ResManager.loadKDString("适用用户字段长度不能超过100个字符。",
						"BizAppPlugin_14", "bos-devportal-plugin", new Object[0]));
				args.setCancel(true);
				return;
			}

			// 检查应用编码是否重复
			Map<String, Object> result = DevportalUtil.checkNumberDup(getModel().getDataEntity(),
					getView().getFormShowParameter().getStatus());
			String errorMsg = (String) result.get(ResultMessage.RESULT.toString());

			if (StringUtils.isNotEmpty(errorMsg)) {
				this.getView().showTipNotification(errorMsg);
				args.setCancel(true);
				return;
			}

			// In DCS mode a missing login cancels outright; otherwise the save goes ahead only if
			// the proxy reports that check-in is possible.
			if (!args.isCancel() && Boolean.parseBoolean(this.getPageCache().get("dcsMode"))) {
				Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
				if (loginInfo == null) {
					args.setCancel(true);
					return;
				}
				boolean canCheckIn = DCSAppSavePluginProxy.proxy(this).canCheckInDcsAndShowTips();
				args.setCancel(!canCheckIn);
			}
		}

	}
	
	/**
	 * Only the "dcsSaveAppPull" confirmation is handled, and it is delegated to the DCS proxy.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("dcsSaveAppPull".equals(callBackId)) {
			DCSAppSavePluginProxy.proxy(this).handleDcsSaveAppPullCallback(messageBoxClosedEvent);
		}
	}

	/**
	 * Runs only after a successful "donothing". saveAppInfo does the actual persistence, and its
	 * result is stored as "appSuccess" for beforeClosed. The save log is written for the id even
	 * when saveAppInfo fails.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			boolean appSuccess = DevportalUtil.saveAppInfo(this.getModel(), this.getView());

			this.getPageCache().put("appSuccess", String.valueOf(appSuccess));
			String appId = (String) this.getModel().getValue("id");
			writeLog(appId);

			// 新增应用 且 保存成功
			if (appSuccess && OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {

				Map<String, Object> retData = new HashMap<>();
				retData.put("bizAppId", this.getModel().getValue("id"));
				this.getView().setClientReturnData(retData);

				IFormView parentView = this.getView().getParentView();
				if (parentView != null) {
					parentView.getPageCache().put("quickExtendNewAppId", (String) this.getModel().getValue("id"));
				}
				if ("1".equals((String) this.getModel().getValue(MAINFORMTYPE))) {
					this.getModel().setDataChanged(false);
					this.getView().close();
				} else {
					// 表单页面
					this.getView().addClientCallBack("saveapphome", 100);
				}
				setCurrentPermission((String) this.getModel().getValue("id"));
				clearUserPermission();
				// 编辑保存成功 关闭页面
			} else if (appSuccess) {
				if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
					// 判断应用编码是否做了修改
					String newAppNumber = (String) this.getModel().getValue("number");
					String oldAppNumber = this.getPageCache().get("oldAppNumber");
					if (!StringUtils.equals(newAppNumber, oldAppNumber)) {
						// 将旧缓存的数据清空
						MetadataDao.cleanAppCache(null, null, oldAppNumber);
					}
				}
				Map<String, Object> retData = new HashMap<>();
				retData.put("bizAppId", this.getModel().getValue("id"));
				this.getView().setClientReturnData(retData);
				this.getModel().setDataChanged(false);
				this.getView().close();
			}
			// 只有应用本身页面才checkInApp数据
			String formId = this.getView().getFormShowParameter().getFormId();
			if (appSuccess && Boolean.parseBoolean(this.getPageCache().get("dcsMode"))) {
				if ("bos_devportal_app_layout".equals(formId) || "bos_cdp_app_layout".equals(formId)) {
					DCSAppSavePluginProxy.proxy(this).checkInAppWithCloud();
				}
			}
		}
	}

	/**
	 * When opened with openType "devnew" and the save succeeded, the app id, localized name (empty
	 * if none) and cloud id go back to the parent. A "directClose" cache entry turns off the
	 * unsaved-data check.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String openType = this.getView().getFormShowParameter().getCustomParam("openType");
		String appSuccess = this.getPageCache().get("appSuccess");
		boolean success = StringUtils.isBlank(appSuccess) ? false : Boolean.parseBoolean(appSuccess);
		if (StringUtils.isNotBlank(openType) && "devnew".equals(openType) && success) {

			DynamicObject cloud = (DynamicObject) this.getModel().getValue(BIZCLOUD);
			String bizAppId = (String) this.getModel().getValue("id");
			String bizAppName = this.getModel().getValue("name") == null
					? ""
					: ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
			String cloudId = "";
			if (cloud != null) {
				cloudId = cloud.getString("id");
			}
			Map<String, Object> retData = new HashMap<>(2);
			retData.put("bizappId", bizAppId);
			retData.put("bizappName", bizAppName);
			retData.put("bizcloudId", cloudId);
			this.getView().returnDataToParent(retData);
		}
		if (Boolean.parseBoolean(this.getPageCache().get("directClose"))) {
			e.setCheckDataChange(Boolean.FALSE);
		}
	}

	/**
	 * Keys are lower-cased before matching; the other registered keys, mainformtype and btnsave,
	 * reach the default branch and do nothing here.
	 */
	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		switch (key) {
		case MAINFORMNAME:
			selectParent();
			break;
		case "dependency":
			selectApp();
			break;
		case IMAGEAP:
		case BACKIMAGEAP:
			selectImage(key);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears cached permissions for the current user only when the dev_permission parameter is set
	 * and true.
	 */
	private void clearUserPermission() {
		Object devPermission = DevportalVerify.getParameter("dev_permission");
		if (devPermission != null && (Boolean) devPermission) {
			long userId = RequestContext.get().getCurrUserId();
			DevportalCache.clearPermissionUser(userId);
		}
	}

	/**
	 * 设置当前用户对应用的隔离权限
	 */
	private void setCurrentPermission(String bizAppId) {
		PermissionVerify verify = new PermissionVerify();
		Object devMode = DevportalVerify.getParameter("dev_governance_mode");
		Object devPermission = DevportalVerify.getParameter("dev_permission");
		if (devPermission == null || !(Boolean) devPermission || devMode == null) {
			return;
		}
		String mode = (String) devMode;
		long userId = RequestContext.get().getCurrUserId();

		DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp");
		QFilter qFilter = new QFilter("account", "=", userId);
		QFilter[] qFilters = new QFilter[] { qFilter };
		DynamicObject[] appIsolations = BusinessDataServiceHelper.load("bos_app_isolation",
				"accounttype, account, isolationapp", qFilters);
		DevportalCache.clearPermission(userId, mode);
		if (appIsolations.length > 0) {
			DynamicObjectCollection appCollection = (DynamicObjectCollection) appIsolations[0].get("isolationapp");
			DynamicObjectType type = appCollection.getDynamicObjectType();
			DynamicObject obj = new DynamicObject(type);
			obj.set("fbasedataid", app);
			appCollection.add(obj);
			SaveServiceHelper.save(appIsolations);
		} else {
			DynamicObject object = BusinessDataServiceHelper
					.newDynamicObject("bos_app_isolation");

			/* 当前用户是否是管理员 */
			boolean isAdmin = verify.hasPermission();
			DynamicObjectCollection isolationapp = object.getDynamicObjectCollection("isolationapp");
			DynamicObjectType type = isolationapp.getDynamicObjectType();
			DynamicObject obj = new DynamicObject(type);
			obj.set("fbasedataid", app);
			isolationapp.add(obj);

			object.set("accounttype", "sys");
			object.set("account", userId);
			object.set("creater", userId);
			object.set("admin", isAdmin);
			DynamicObject[] apps = new DynamicObject[] { object };
			SaveServiceHelper.save(apps);
		}
	}

	/**
	 * The reference-app picker is always opened with runtime set to false.
	 */
	private void initRefApp() {
		BasedataEdit appF7 = this.getControl(REFAPP);
		appF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.setCustomParam("runtime", Boolean.FALSE);
		});
	}

	// 选择应用主页
	private void selectParent() {
		String appId = this.getView().getFormShowParameter().getCustomParam("bizappid");

		if ("1".equals(this.getModel().getValue(MAINFORMTYPE))) {
			this.getView()
					.showTipNotification(ResManager.loadKDString(
							"外部链接需要您手动配置应用首页，若为云之家应用填写“yzj”即可", "BizAppPlugin_5", "bos-devportal-plugin",
							new Object[0]));
			return;
		} else if (appId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("新增应用不需要您指定应用首页，系统会默认执行标准应用首页。", "BizAppPlugin_6", "bos-devportal-plugin",
					new Object[0]), Integer.valueOf(3000));
			return;
		}

		String masterId = appId;
		// 应用及其继承路径上的应用id，以参数占位
		String inheritPath = "?";
		List<Object> params = new ArrayList<>();
		params.add(appId);
		DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(appId,
				"bos_devportal_bizapp");
		String[] ids = null;
		if (appObj != null && StringUtils.isNotBlank(appObj.getString(INHERITPATH))) {
			ids = appObj.getString(INHERITPATH).split(",");
			for (String id : ids) {
				inheritPath = "?," + inheritPath;
				params.add(0, id);
			}
			masterId = appObj.getString(MASTERID);
		}

		// Looks for at least one form linked to the app or any ancestor whose own inherit path
		// matches one of two fixed patterns. Without such a form the picker is not offered.
		String sql = "select top 1 a.FBIZUNITID, b.FNUMBER, b.FID from t_meta_bizunitrelform a, t_meta_formdesign b "
				+ "where a.FBIZAPPID in (" + inheritPath + ") and a.FFORMID = b.FID "
				+ "and (b.FINHERITPATH like '%ccd20bac000001ac%' or b.FINHERITPATH like '%/8T+06O/GOEH%');";
		boolean isExist = false;
		try (DataSet ds = DB.queryDataSet("DEVPORTAL.SelectListPlugin.buildRootOfMainPageInApp", DBRoute.meta, sql,
				params.toArray());) {
			Iterator<Row> it = ds.iterator();
			if (it.hasNext()) {
				isExist = true;
			}
		}
		if (!isExist) {
			this.getView().showTipNotification(ResManager.loadKDString("继承自标准应用的首页页面不存在，请自行配置。",
					"BizAppPlugin_7", "bos-devportal-plugin", new Object[0]), Integer.valueOf(5000));
			return;
		}

		// Opens the form tree list for the selectMainPageInApp scene; the choice returns through
		// closedCallBack with action "selectParent".
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_formmeta", false);
		listShowParameter.setCaption(ResManager.loadKDString("表单选择页面", "BizAppPlugin_8", "bos-devportal-plugin", new Object[0]));
		listShowParameter.setFormId("bos_devp_formtreelistf7");
		listShowParameter.setCustomParam("onlyvisible", Boolean.FALSE);
		listShowParameter.setCustomParam("onlydeployed", Boolean.FALSE);
		listShowParameter.setCustomParam("scence", "selectMainPageInApp");
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectParent"));
		this.getView().showForm(listShowParameter);
	}

	/* Picks the app this one depends on; the choice {nodeid, nodename} comes back as "selectApp". */
	private void selectApp() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devp_selectapp");
		parameter.setCloseCallBack(new CloseCallBack(this, "selectApp"));
		this.getView().showForm(parameter);
	}

	/* 选择图片 */
	private void selectImage(String key) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_pictureselector");
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// A null return, as when a dialog is closed without choosing, is ignored.
		if (returnData != null) {
			closedCallBackProcess(actionId, returnData);
		}
	}

	private void closedCallBackProcess(String actionId, Object returnData) {
		// The first selected row supplies the form id and name. They are set without being treated
		// as user edits and are mirrored into the cache, which the mainformname revert in
		// propertyChanged relies on.
		if ("selectParent".equals(actionId)) {
			ListSelectedRowCollection rt = (ListSelectedRowCollection) returnData;
			this.getModel().beginInit();
			this.getModel().setValue(MAINFORMID, rt.get(0).getPrimaryKeyValue());
			this.getModel().setValue(MAINFORMNAME, rt.get(0).getName());
			this.getModel().endInit();
			this.getPageCache().put(MAINFORMNAME, (String) this.getModel().getValue(MAINFORMNAME));
			this.getPageCache().put(MAINFORMID, (String) this.getModel().getValue(MAINFORMID));
			this.getView().updateView();
		} else if ("selectApp".equals(actionId)) {
			Map<String, Object> ret = (Map<String, Object>) returnData;
			if (ret != null) {
				this.getModel().setValue("dependency", ret.get("nodename"));
				this.getModel().setValue("dependencyid", ret.get("nodeid"));
			}
		} else if (IMAGEAP.equals(actionId)) {
			// A non-blank picked URL is shown and stored. A blank one shows the add-icon
			// placeholder and stores an empty string, which differs from the default icon given to
			// new apps.
			Map<String, Object> ret = (Map<String, Object>) returnData;
			if (ret != null) {
				String imageUrl = (String) ret.get("value");
				IImage imageAp = (IImage) this.getControl(IMAGEAP);
				if (StringUtils.isNotBlank(imageUrl)) {
					imageAp.setUrl(imageUrl);
					this.getModel().setValue(IMAGE, imageUrl);
				} else {
					
					// 为空时，显示默认的 +号，图片值置空
					String imageDefaultUrl = "icons/pc/entrance/addicon_48_48.png";
					imageAp.setUrl(imageDefaultUrl);
					this.getModel().setValue(IMAGE, "");
				}
			}
		} else if (BACKIMAGEAP.equals(actionId)) {
			// Same handling as the icon, applied to the background image field and its preview.
			Map<String, Object> ret = (Map<String, Object>) returnData;
			if (ret != null) {
				String backimageUrl = (String) ret.get("value");
				IImage backimageAp = (IImage) this.getControl(BACKIMAGEAP);
				if (StringUtils.isNotBlank(backimageUrl)) {
					backimageAp.setUrl(backimageUrl);
					this.getModel().setValue(BACKIMAGE, backimageUrl);
				} else {
					
					// 为空时，显示默认的 +号，背景图片值置空
					String backimageDefaultUrl = "icons/pc/entrance/addicon_48_48.png";
					backimageAp.setUrl(backimageDefaultUrl);
					this.getModel().setValue(BACKIMAGE, "");
				}
			}
		}else if("dcsGitLoginCallback".equals(actionId)){
			Map<String, Object> ret = (Map<String, Object>) returnData;
			if(ret != null) {
				Boolean success = (Boolean) ret.get("success");
				if(success) {
					DCSAppSavePluginProxy.proxy(this).diffAndCheckIn();
				}
			}
		}
	}

	/**
	 * Registered on the bizcloud field. Only inside the bos_devpn_app_layout form, the cloud list
	 * is limited to rows whose ismodel is false.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String formId = this.getView().getFormShowParameter().getFormId();
		if (StringUtils.equals("bos_devpn_app_layout", formId)) {
			QFilter qFilter = new QFilter("ismodel", "=", false);
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
		}
	}
	
	/**
	 * 写入应用保存日志
	 * 
	 * @param appId
	 */
	private static void writeLog(String appId) {
		
		// Records an AppSave log entry under a newly generated global id. Any failure is logged at
		// info level with its message only and never propagates, so the save result is unaffected.
		try {
			long logId = DB.genGlobalLongId();
			MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
			logService.addAppMetaLog(appId, MetaLogType.AppSave.getValue(), logId, MetaType.App.getValue());
		}catch(Exception e) {
			logger.info(e.getMessage());
		}
	}
	
	/**
	 * Prefers the version stored on the app record. If that is blank, it asks DevportalUtil by app
	 * number, and a "1.5.0" answer is replaced by DBVersion.getVer(). An empty string means no
	 * version was found, and afterBindData then leaves the field as bound.
	 */
	private String getBizAppVersion(String bizAppId) {
		String appVersion = "";
		// 获取元数据版本
		DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp",
				"version");
		if (appObj != null) {
			appVersion = appObj.getString("version");
		}
		
		if(StringUtils.isBlank(appVersion)) {
			appVersion = DevportalUtil.getAppVerion((String) this.getModel().getValue("number"));
			// 版本为1.5.0时取DBVersion的版本
			if("1.5.0".equals(appVersion)) {
				appVersion = DBVersion.getVer();
			}
		}
		
		return appVersion;
	}
}
