/*
 * Backs the business-cloud edit form: it proposes a sequence for a new record, makes the form
 * read-only for records whose ISV fails the permission check, checks and normalizes the number
 * before saving, and lets the user pick a card image. Control follows the form events.
 * registerListener wires the click and F7 listeners, afterCreateNewData and afterBindData prepare
 * the view by status, beforeClick validates and may cancel the save, and afterDoOperation finishes
 * a successful save. When the parent form supports DCS and DCS is enabled, saving also passes
 * through the DCS proxy, and its login and confirm results come back through closedCallBack and
 * confirmCallBack.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSCloudSavePluginProxy;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudPlugin extends AbstractBasePlugIn implements ClickListener {

	/**
	 * Resource project name passed to ResManager with every message key.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String IMAGEAP = "imageap";
	private static final String BTNSAVE = "btnsave";
	private static final String SEQUENCE = "sequence";
	private static final String IMAGE = "image";
	private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String KEY_NUMBER = "number";

	/**
	 * Upper bound for the sequence proposed to a new record.
	 */
	private static final int MAX_SEQ = 30000;

	@Override
	public void registerListener(EventObject e) {
		// Registers the image control and the save button; click and beforeClick only fire for
		// these keys.
		addClickListeners(new String[] { IMAGEAP, BTNSAVE });
		initAppF7();
	}


	/**
	 * Adds the app F7 listeners only in EDIT status. The select listener captures a one-element
	 * list holding this cloud's primary key and passes it as the "bizcloudids" custom parameter.
	 */
	private void initAppF7() {
		BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
		// 编辑业务云时才限制授权ISV才能选择应用
		if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
			// The cast requires this form's primary key to be a String.
			String cloudId = (String) baseShowParameter.getPkId();
			ArrayList<String> list = new ArrayList<>();
			list.add(cloudId);
			BasedataEdit appF7 = this.getControl("baseapp");
			appF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
				ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				showParameter.setCustomParam("bizcloudids", list);
				showParameter.setCustomParam("runtime", Boolean.FALSE);
			});
            appF7.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                String bizAppId = (String) beforeF7ViewDetailEvent.getPkId();
                // Cancels the default detail view and opens the app layout form modally in VIEW
                // status for the chosen app id.
                beforeF7ViewDetailEvent.setCancel(true);
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("bos_devportal_app_layout");
                parameter.setPkId(bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            });
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		if (OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
			// 新增时隐藏应用字段
			this.getView().setVisible(Boolean.FALSE, new String[] { "baseapp" });
			// Proposes one past the largest stored sequence, capped at MAX_SEQ. A stored maximum
			// of 29999 gives 30000, a stored maximum of 30000 also gives 30000, and an empty table
			// gives 1.
			int seq = getMaxSeq() + 1;
			if (seq > MAX_SEQ) {
			    seq = MAX_SEQ;
            }
			model.setValue(SEQUENCE, seq);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
			String isv = (String) this.getModel().getValue("isv");
			// If permission on the record's isv fails, the save button is hidden and flexpanelap4
			// is disabled. beforeClick and propertyChanged repeat the same check.
			if(!DevportalUtil.checkIsvPermission(isv)){
				this.getView().setVisible(Boolean.FALSE, new String[] { BTNSAVE });
				this.getView().setEnable(Boolean.FALSE, new String[] { "flexpanelap4"});
			}
			
			String image = (String) model.getValue(IMAGE);
			// Only a non-blank stored image replaces the control's picture.
			if (StringUtils.isNotBlank(image)) {
				IImage imageap = (IImage) this.getControl(IMAGEAP);
				imageap.setUrl(image);
			}

			// In EDIT status the DCS proxy runs diff-and-check-in on every bind. closedCallBack
			// runs it again after a successful DCS login.
			DCSCloudSavePluginProxy.proxy(this).diffAndCheckIn();
		} else if (OperationStatus.VIEW.equals(baseShowParameter.getStatus())) {
			this.getView().setEnable(Boolean.FALSE, new String[] { IMAGEAP });
		}

		// 隐藏版本字段
		this.getView().setVisible(Boolean.FALSE, new String[] { "version" });
	}

	/**
	 * 响应界面控件点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lower-cased so it matches the lower-case IMAGEAP constant. Only the image
		// control opens the picker; every other key, including the save button, falls through.
		String key = c.getKey().toLowerCase();
		switch (key) {
		case IMAGEAP:
			selectImage(key);
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
		// In EDIT status without ISV permission, the typed value is kept and no number
		// normalization happens.
		if (OperationStatus.EDIT.equals(parameter.getStatus()) && !DevportalUtil.checkIsvPermission((String)this.getModel().getValue("isv"))) {
			return;
		}
		String propertyName = e.getProperty().getName();
		if (KEY_NUMBER.equals(propertyName)) {
			// Takes the first change row's new value; autoIsvNumber combines it with the current
			// ISV id.
			String number = (String) e.getChangeSet()[0].getNewValue();
			String isv = ISVService.getISVInfo().getId();
			number = DevportalUtil.autoIsvNumber(number, isv);
			// The write-back is made in the model's init mode, between beginInit and endInit,
			// because it happens inside the number field's own change handler.
			getModel().beginInit();
			this.getModel().setValue(KEY_NUMBER, number);
			this.getModel().endInit();
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control c = (Control) evt.getSource();
		// Only the save button is validated; other controls pass through unchanged.
		if ("btnsave".equalsIgnoreCase(c.getKey())) {
			BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
			String isv = (String) this.getModel().getValue("isv");
			// Same permission rule as afterBindData. Cancelling here stops the save even though
			// the button was reached.
			if (OperationStatus.EDIT.equals(baseShowParameter.getStatus()) && !DevportalUtil.checkIsvPermission(isv)) {
				this.getView().showTipNotification(ResManager.loadKDString("非本开发商创建不可修改", "BizCloudPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				evt.setCancel(true);
				return;
			}

			// Holds the message to show. It stays null while sequence and number are present, and
			// only then is the name checked.
			String tipNotification = null;
			if (StringUtils.isBlank(this.getModel().getValue(SEQUENCE))) { // 序号
				tipNotification = ResManager.loadKDString("序号不能为空。", "BizCloudPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]);
			} else if (StringUtils.isBlank(this.getModel().getValue(KEY_NUMBER))) { // 编码
				tipNotification = ResManager.loadKDString("编码不能为空。", "BizCloudPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]);
			}
            if (tipNotification == null) {
                String localeId = RequestContext.get().getLang().toString();
                boolean isEmpty = true;
                // 名称
                Map<String, String> map = (Map<String, String>) this.getModel().getValue("name");
                // When checkNameLocaleString returns false, this method returns at once without
                // setting cancel itself. Any message or cancellation on that path comes from that
                // check.
                if (!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), evt, "name", LocaleString.fromMap(map))) {
                    return;
                }
                // 描述
                Map<String, String> descMap = (Map<String, String>) this.getModel().getValue("description");
                if (!IDevLangMetadataDao.create().checkNameLocaleString(this.getView(), evt, "desc", LocaleString.fromMap(descMap))) {
                    return;
                }
                // The name counts as present only when the entry for the current request language
                // is non-null and not whitespace. For example, a name filled only in another
                // language still produces the empty-name message.
                if (map.get(localeId) != null) {
                    if (!map.get(localeId).trim().isEmpty()) {
                        isEmpty = false;
                    }
                }
                if (isEmpty) {
                    tipNotification = ResManager.loadKDString("名称不能为空。", "BizCloudPlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                }
            }
			// These checks run regardless of the earlier ones. When they fail they replace any
			// message already held, so the version or type message is the one shown.
			if (StringUtils.isBlank(this.getModel().getValue("version"))) { // 版本
				tipNotification = ResManager.loadKDString("版本不能为空。", "BizCloudPlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]);
			} else if (StringUtils.isBlank(this.getModel().getValue("type"))) { // 类型
				tipNotification = ResManager.loadKDString("类型不能为空。", "BizCloudPlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]);
			}

			if (StringUtils.isNotEmpty(tipNotification)) {
				this.getView().showTipNotification(tipNotification);
				evt.setCancel(true);
				return;
			}

			// 自动补充isv
			String number = (String) this.getModel().getValue(KEY_NUMBER);
			number = DevportalUtil.autoIsvNumber(number, isv);
			getModel().setValue(KEY_NUMBER, number);

			// checkNumberDup only shows a message and sets cancel; execution continues here either
			// way.
			checkNumberDup(evt);

			// 设置所属ISV
			this.getModel().setValue("isv", ISVService.getISVInfo().getId());

			// 本地校验失败时直接返回，不再处理后续Git
			if(!evt.isCancel()){
				String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
				// DCS handling applies only when the parent form id is DCS-supported and DCS is
				// enabled.
				boolean dcsMode = DCSApiHandleUtil.isDcsSupportedForm(parentFormId) && DCSApiHandleUtil.checkDcsEnable();
				if (dcsMode) {
					// 自动打开登录页
					Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
					// Null login info cancels the save at once, before any check-in check.
					if(loginInfo == null){
						evt.setCancel(true);
						return;
					}
					boolean canCheckIn = DCSCloudSavePluginProxy.proxy(this).canCheckInDcsAndShowTips();
					// The save goes ahead only when the proxy reports that check-in is possible.
					evt.setCancel(!canCheckIn);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Runs only after a successful save operation.
		if("save".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
			// Clears the current user's cached cloud permissions so later reads no longer use the
			// cached entry.
			DevportalCache.clearPermissionCloudUser(RequestContext.get().getCurrUserId());
			String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
			boolean dcsMode = DCSApiHandleUtil.isDcsSupportedForm(parentFormId) && DCSApiHandleUtil.checkDcsEnable();
			if (dcsMode) {
				DCSCloudSavePluginProxy.proxy(this).checkInCloud();
			}

                     // Clears the portal app cache, returns {"msg":"success"} to the parent view,
                     // and closes this form.
                     MetadataDao.cleanAllPortalAppCache();
                     JSONObject object = new JSONObject();
                      object.put("msg", "success");
                      this.getView().returnDataToParent(object);
                      this.getView().close();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the DCS pull confirmation is handled; other message box results are ignored.
		if ("dcsSaveCloudPull".equals(callBackId)) {
			DCSCloudSavePluginProxy.proxy(this).handleDcsSaveCloudPullConfirmCallback(messageBoxClosedEvent);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// A page-cache entry "directClose" equal to "true" turns off the data-change check. Any
		// other value, or no entry, keeps it.
		if(Boolean.parseBoolean(this.getPageCache().get("directClose"))){
			e.setCheckDataChange(false);
		}
	}

	/**
	 * Opens the picture selector modally. The callback uses the control key as its action id,
	 * which is how closedCallBack recognizes the result.
	 */
	private void selectImage(String key) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_pictureselector");
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (IMAGEAP.equals(e.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
			// A null result leaves both the control and the image field unchanged.
			if (ret != null) {
				IImage imageAp = (IImage) this.getControl(IMAGEAP);
				String imageUrl = (String) ret.get("value");
				// A non-blank URL is written to both the control and the image field. A blank one
				// puts a built-in picture on the control and clears the field.
				if (StringUtils.isNotBlank(imageUrl)) {
					imageAp.setUrl(imageUrl);
					this.getModel().setValue(IMAGE, imageUrl);
				} else {
					imageAp.setUrl("images/pc/cardbackground/cloud_ pingtai.png");
					this.getModel().setValue(IMAGE, "");
				}
			}
		} else if("dcsGitLoginCallback".equals(e.getActionId())){
			Map<String, Object> ret = (Map<String, Object>)e.getReturnData();
			if(ret != null){
				// The success flag is unboxed directly. A true value reruns the diff-and-check-in
				// done in afterBindData.
				if((Boolean)ret.get("success")){
					DCSCloudSavePluginProxy.proxy(this).diffAndCheckIn();
				}
			}
		}
	}

	/**
	 * Reads at most one row, ordered by sequence descending, so that row holds the largest
	 * sequence. Returns 0 when no clouds exist.
	 */
	private int getMaxSeq() {
		String selectFields = "id," + SEQUENCE;
		int maxIndex = 0;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("BizCloudPlugin_maxSeq", BOS_DEVPORTAL_BIZCLOUD,
				selectFields, null, SEQUENCE + " desc", 1)) {
			if (dataSet.hasNext()) {
				// The stored sequence must come back as an Integer for this cast.
				maxIndex = (Integer) dataSet.next().get(SEQUENCE);
			}
		}
		return maxIndex;
	}

    /**
     * Checks the number in a fixed order and stops at the first failure, showing a message and
     * cancelling the save. For example, "ab_1" passes the format checks, "_ab" fails the
     * underscore rule, and a 21-character value fails the length rule.
     */
    private void checkNumberDup(BeforeClickEvent evt){
        BaseShowParameter parameter = (BaseShowParameter)this.getView().getFormShowParameter();
        String number = (String)this.getModel().getValue(KEY_NUMBER);
        String regex = "[a-z0-9A-Z_]+";
        // Pattern.matches requires the whole string to match, so any character other than a
        // letter, digit or underscore fails. An empty string also fails because of the plus.
        boolean flag = Pattern.matches(regex, number);
        if(!flag) {
            this.getView().showTipNotification(ResManager.loadKDString("编码必须由字母、数字或下划线组成。","BizCloudPlugin_8",BOS_DEVPORTAL_PLUGIN, new Object[0]),5000);
            evt.setCancel(true);
            return;
        }
        if(number.startsWith("_") || number.endsWith("_")) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能以下划线开头或结尾。","BizCloudPlugin_9",BOS_DEVPORTAL_PLUGIN, new Object[0]),5000);
            evt.setCancel(true);
            return;
        }

        if(number.length() > 20) {
            this.getView().showTipNotification(ResManager.loadKDString("编码长度不能超过20个字符。","BizCloudPlugin_10",BOS_DEVPORTAL_PLUGIN, new Object[0]),5000);
            evt.setCancel(true);
            return;
        }

        // A new record conflicts with any stored cloud that has the same number. An edited record
        // excludes its own id, so keeping its number is allowed. Other statuses skip the duplicate
        // query.
        if(OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            QFilter q = new QFilter("number", "=", number);
            QFilter[] filters = new QFilter[]{q};
            boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZCLOUD, filters);
            if(exists) {
                this.getView().showTipNotification(ResManager.loadKDString("业务云编码已存在。","BizCloudPlugin_11",BOS_DEVPORTAL_PLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
        }else if(OperationStatus.EDIT.equals(parameter.getStatus())) {
            String id = parameter.getPkId().toString();
            QFilter q = new QFilter("number", "=", number);
            QFilter q2 = new QFilter("id", "!=", id);
            QFilter[] filters = new QFilter[]{q, q2};
            boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZCLOUD, filters);
            if(exists) {
                this.getView().showTipNotification(ResManager.loadKDString("业务云编码已存在。","BizCloudPlugin_11",BOS_DEVPORTAL_PLUGIN, new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }
}
