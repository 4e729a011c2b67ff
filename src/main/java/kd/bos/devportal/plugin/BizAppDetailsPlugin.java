/*
 * Shows a summary page for one business app, whose id comes from the "appid" custom parameter. It
 * fills in counts of function groups, pages, scripts and, for some dev types, extended apps. Each
 * count label opens a matching detail list as a new tab inside the "tabap" container. A JSON map
 * in the page cache ties each callback id to the page id of its open tab. openTabPage uses this
 * map to reactivate a tab instead of opening a second copy. closedCallBack removes an entry when
 * its tab closes, and beforeClosed drops the whole map. The tab navigation starts hidden and is
 * shown once, when the first detail tab opens.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppElement;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class BizAppDetailsPlugin extends AbstractFormPlugin implements ClickListener, TabSelectListener {
	private static final String EXTENDCOUNT = "extendcount";
	private static final String APPID = "appid";
	private static final String UNITCOUNT = "unitcount";
	private static final String SCRIPTCOUNT = "scriptcount";
	private static final String PAGECOUNT = "pagecount";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String BIZAPPDETAILCACHE = "bizappdetailcache";
	
	@Override
	public void registerListener(EventObject e) {
		// Key of the "tabap" tab container. The detail pages open into it, and its navigation is
		// hidden or shown through control metadata.
		addClickListeners(UNITCOUNT, PAGECOUNT,"cardcount",SCRIPTCOUNT,EXTENDCOUNT);
		Tab tab = this.getView().getControl("tabap");
		tab.addTabSelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizAppId = parameter.getCustomParam(APPID);
		AppMetadata appMetadata=AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		AppElement appElement=appMetadata.getAppElement();
		getModel().setValue("name",appElement.getName().getLocaleValue());
		getModel().setValue("number", appMetadata.getNumber());
		getModel().setValue("simplenumber", appElement.getSimpleNumber());
		getModel().setValue("bizcloud", appMetadata.getBizCloudID());
		List<AppFunctionPacketElement> appFunctionPackets=appMetadata.getAppFunctionPackets();
		JSONArray functionPacketIDs = new JSONArray();
    	// For dev type "2", only function packets of type "2" or "3" are counted. For any other
    	// dev type, every packet is counted. Example: packets typed 1, 2 and 3 give a count of 2
    	// under dev type "2" and 3 otherwise.
    	for(AppFunctionPacketElement functionPacket:appFunctionPackets) {
    		if("2".equals(appMetadata.getDevType())) {
    			String type=functionPacket.getType();
    			if("2".equals(type)||"3".equals(type)) {
    				functionPacketIDs.add(functionPacket.getId());
    			}
    		}else {
    			functionPacketIDs.add(functionPacket.getId());
    		}
    	}
		Label unitcount = getControl("unitcount");
		unitcount.setText(String.valueOf(functionPacketIDs.size()));
		// Page and script counts come from rows whose "bizappid" equals this app. Each DataSet is
		// closed in a finally block, so it is released even when the count fails.
		DataSet formIds = QueryServiceHelper.queryDataSet("BizAppDetailsPlugin_formId", "bos_formmeta", "id", new QFilter[] {new QFilter("bizappid", "=", bizAppId)},null);
		int pageIdCount = 0;
		try {
			pageIdCount = formIds.count("id", false);
		}finally {
			if(formIds!=null) {
				formIds.close();
			}
		}
		Label pagecount = getControl("pagecount");
		pagecount.setText(String.valueOf(pageIdCount));
		DataSet scriptIds = QueryServiceHelper.queryDataSet("BizAppDetailsPlugin_scriptId", "ide_pluginscript", "id", new QFilter[] {new QFilter("bizappid", "=", bizAppId)},null);
		int scriptIdCount = 0;
		try {
			scriptIdCount = scriptIds.count("id", false);
		} finally {
			if(scriptIds!=null) {
				scriptIds.close();
			}
		}
		Label scriptcount = getControl("scriptcount");
		scriptcount.setText(String.valueOf(scriptIdCount));
		// Dev type "2" hides the extended-app panel and shows "blank" in its place. Other dev
		// types show the panel with the extended count, and a blank result from the count shows as
		// "0".
		if("2".equals(appMetadata.getDevType())) {
			this.getView().setVisible(false, new String[]{"extendappcountpanel"});
			this.getView().setVisible(true, new String[] {"blank"});
		}else {
			this.getView().setVisible(true, new String[]{"extendappcountpanel"});
			this.getView().setVisible(false, new String[] {"blank"});
			String countNumber=DevportalUtil.getSysExtendedCount(bizAppId, "bos_devportal_bizapp", "masterid");
			Label extendcount = getControl("extendcount");
			extendcount.setText(StringUtils.isBlank(countNumber)?"0":countNumber);
		}
		Map<String, Object> map=new HashMap<>();
		map.put("hideNav", true);
		// The tab navigation starts hidden because no detail tab is open yet. setTabVisible turns
		// it on later.
		this.getView().updateControlMetadata("tabap", map);
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control)evt.getSource();
		// The control key is lowercased before matching, so a key differing only in case still
		// reaches its case. Each case passes one id that serves both as the close-callback action
		// id and as the key in the page-id cache.
		switch (c.getKey().toLowerCase()) {
		case "unitcount":
			openTabPage(ResManager.loadKDString("功能分组列表", "BizAppDetailsPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), "detail_unitlist", "unitcountpagedetails");
			break;
		case "pagecount":
			openTabPage(ResManager.loadKDString("页面列表", "BizAppDetailsPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]), "detail_pagelist", "pagecountpagedetails");
			break;
		case "cardcount":
			openTabPage(ResManager.loadKDString("卡片列表", "BizAppDetailsPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]), "detail_cardlist", "cardcountpagedetails");
			break;
		case "scriptcount":
			openTabPage(ResManager.loadKDString("脚本列表", "BizAppDetailsPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]), "detail_scriptlist", "scriptcountpagedetails");
			break;
		case "extendcount":
			openTabPage(ResManager.loadKDString("扩展应用列表", "BizAppDetailsPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), "detail_extendapplist", "extendappcountpagedetails");
			break;
		default:
			break;
		}
	}

    /**
     * The "setTabVisible" page-cache flag makes this update run once per page. Later calls return
     * at once.
     */
    private void setTabVisible()
    {
        String tabVisible = this.getPageCache().get("setTabVisible");
        if (StringUtils.isNotBlank(tabVisible))
        {
            return;
        }
        Map<String, Object> map=new HashMap<>();
		map.put("hideNav", false);
		this.getView().updateControlMetadata("tabap", map);
        this.getPageCache().put("setTabVisible", "true");
    }
    
	/**
	 * The action id of the closed tab is the same key openTabPage stored. Removing it means a
	 * later click on that count opens a fresh tab instead of trying to activate a closed page.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		IPageCache pageCache = this.getPageCache();
		String detailCache = pageCache.get(BIZAPPDETAILCACHE);
		if (detailCache != null) {
			JSONObject bizAppDetailCache = JSONObject.parseObject(detailCache);
			bizAppDetailCache.remove(evt.getActionId());
			pageCache.put(BIZAPPDETAILCACHE, bizAppDetailCache.toJSONString());
		}
	}
	
	private void openTabPage(String tabTitle, String formId, String closeCallBackActionAndCacheId) {
		IPageCache pageCache = this.getPageCache();
		String detailCache = pageCache.get(BIZAPPDETAILCACHE);
		String pageId;
		// When the cache is missing, a new map is started. When the key is missing, the tab is
		// opened and recorded. When the key is present, the recorded page is activated and brought
		// to the front through a form action, so the same detail list is never opened twice.
		if (detailCache == null) {
			pageId = showFormPage(tabTitle, formId, closeCallBackActionAndCacheId);
			JSONObject bizAppDetailCache = new JSONObject();
			bizAppDetailCache.put(closeCallBackActionAndCacheId, pageId);
			pageCache.put(BIZAPPDETAILCACHE, bizAppDetailCache.toJSONString());
		} else {
			JSONObject bizAppDetailCache = JSONObject.parseObject(detailCache);
			if (!bizAppDetailCache.containsKey(closeCallBackActionAndCacheId)) {
				pageId = showFormPage(tabTitle, formId, closeCallBackActionAndCacheId);
				bizAppDetailCache.put(closeCallBackActionAndCacheId, pageId);
				pageCache.put(BIZAPPDETAILCACHE, bizAppDetailCache.toJSONString());
			} else {
				pageId = bizAppDetailCache.getString(closeCallBackActionAndCacheId);
				this.getView().getView(pageId).activate();
				this.getView().sendFormAction(this.getView().getView(pageId));
			}
		}

		this.setTabVisible();
	}

	/**
	 * A random UUID is used as the page id, so the caller can find this tab later through
	 * getView(pageId). The app id is passed on under the same "appid" key this page reads from.
	 */
	private String showFormPage(String tabTitle, String formId, String closeCallBackActionId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		parameter.getOpenStyle().setTargetKey("tabap");
		String bizAppId = this.getView().getFormShowParameter().getCustomParam(APPID);
		parameter.setCustomParam(APPID, bizAppId);
		parameter.setCaption(tabTitle);
		parameter.setFormId(formId);
		String pageId = UUID.randomUUID().toString();
		parameter.setPageId(pageId);
		parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackActionId));
		this.getView().showForm(parameter);
		return pageId;
	}
	@Override
	public void tabSelected(TabSelectEvent e) {
	}
	
	/**
	 * Removing the whole map on close keeps stale page ids from being reused if this page cache is
	 * read again.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent evt) {
		this.getPageCache().remove(BIZAPPDETAILCACHE);
	}

}
