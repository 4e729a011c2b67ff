/*
 * Lists the resources passed in through the "useresource" custom parameter, a JSON array string,
 * in an entry grid, and lets a developer jump from a row to the matching application or
 * application menu in the parent view. afterCreateNewData rebuilds the grid with one row per array
 * element, in array order, so the row index that hyperLinkClick later reads points back to the
 * same element. Link clicks only navigate when the "scenetype" parameter is "devportal".
 * Navigation switches the parent's tab, pushes the parent's queued actions, and queues a
 * "RESET_APPPAGE" client action built from the row's app id and that app's cloud.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class DeleteResourceDetailPlugin extends AbstractFormPlugin implements HyperLinkClickListener{

	private static final String ENTRYENTITY = "entryentity";
	private static final String BIZAPPID = "bizappid";
	
	@Override
	public void registerListener(EventObject e){
		// Hyperlink cells in the grid only reach hyperLinkClick because this listener is
		// registered here.
		EntryGrid entryGrid =  this.getControl(ENTRYENTITY);
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		
		String sceneType = formShowParameter.getCustomParam("scenetype");
		// In the "prodevportal" and "cdp_devportal" scenes the "number" column's "ln" property is
		// set to false. Link clicks in those scenes are ignored anyway, because hyperLinkClick
		// only acts in the "devportal" scene.
		if("prodevportal".equals(sceneType) 
				|| "cdp_devportal".equals(sceneType)){
			EntryGrid entryGrid =  this.getView().getControl(ENTRYENTITY);
			entryGrid.setColumnProperty("number", "ln", false);
		}
		
		JSONArray useResources = JSONArray.parseArray((String)formShowParameter.getCustomParam("useresource"));
		// When the parameter yields no array or an empty one, the grid keeps whatever rows it
		// already had.
		if(useResources != null && useResources.size() > 0){
			int count = useResources.size();
			IDataModel model = this.getModel();
			// Existing rows are cleared before exactly count rows are created, so array index i
			// and row i line up. For example, a three-element array fills rows 0, 1 and 2.
			model.deleteEntryData(ENTRYENTITY);
			model.batchCreateNewEntryRow(ENTRYENTITY, count);
			for(int i =0; i < count; i++){
				JSONObject useResource = useResources.getJSONObject(i);
				model.setValue("bizappname",  useResource.getString("bizappname"), i);
				model.setValue("bizunitname",  useResource.getString("bizunitname"), i);
				model.setValue("type",  useResource.getString("type"), i);
				model.setValue("name",  useResource.getString("name"), i);
				model.setValue("number",  useResource.getString("number"), i);
				model.setValue("usetype",  useResource.getString("usetype"), i);
				
				// These values are stored per row as strings. goto_bizapp and goto_appmenu later
				// read "bizappid" and "id" back by row index.
				model.setValue("bizappid",  useResource.getString("bizappid"), i);
				model.setValue("bizunitid",  useResource.getString("bizunitid"), i);
				model.setValue("id",  useResource.getString("id"), i);
			}
		}
	}
	
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String sceneType = this.getView().getFormShowParameter().getCustomParam("scenetype");
		if("devportal".equals(sceneType)){
			int index = evt.getRowIndex();
			String  type = (String)this.getModel().getValue("type",index);//当前资源类型
			// A blank type, or any type other than the two matched below, falls through without
			// navigating.
			if(StringUtils.isBlank(type)){
				return;
			}
			switch(type){
			case "应用":
				goto_bizapp(index);
				break;
			case "应用菜单":
				goto_appmenu(index);
				break;
			}
		}
	}
	
	/**
	 * Navigates to the application detail page for the row's app. It switches the parent's "tabap"
	 * control to "tabpageap1" and asks the client to reset that page with the app's cloud, the
	 * cloud list and the cloud's app list.
	 */
	private void goto_bizapp(int index){
		Tab tab = this.getView().getParentView().getControl("tabap");
		tab.activeTab("tabpageap1");
		//jump from； 删除资源 jump to 应用详情
		this.getView().sendFormAction(this.getView().getParentView());
		
		//跳转到应用详情
		String bizAppId = (String)this.getModel().getValue(BIZAPPID, index);
		// The cached app metadata supplies the cloud id that drives the cloud list, the app list
		// and the cloud name below.
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String bizCloudId = appMeta.getBizCloudID();
		JSONArray clouds = DevportalUtil.getCloudsInfo(this.getView());
		JSONArray apps = DevportalUtil.getAppsInfoByCloudId(bizCloudId, this.getView());
				
		String cloudName = DevportalUtil.getBizCloudNameById(bizCloudId);
		JSONObject params = new JSONObject();
		params.put(BIZAPPID, bizAppId);
		params.put("bizcloudid", bizCloudId);
		params.put("clouditems", clouds);
		params.put("appitems", apps);
		params.put("bizcloudname", cloudName);
		// The reset is queued on this view's client proxy under "RESET_APPPAGE", with the params
		// object as its payload.
		IClientViewProxy proxy=this.getView().getService(IClientViewProxy.class);
		//重新初始化“应用”页面
		proxy.addAction("RESET_APPPAGE", params);
	}
	
	/**
	 * Does the same page reset as goto_bizapp, except that the cloud name comes from the "name"
	 * field of the "bos_devportal_bizcloud" record. It then opens the menu editor for the row's
	 * menu.
	 */
	private void goto_appmenu(int index){
		Tab tab = this.getView().getParentView().getControl("tabap");
		tab.activeTab("tabpageap1");
		//jump from； 删除资源 jump to 应用详情
		this.getView().sendFormAction(this.getView().getParentView());
		
		//跳转到应用详情
		String bizAppId = (String)this.getModel().getValue(BIZAPPID, index);
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String bizCloudId = appMeta.getBizCloudID();
		
		DynamicObject bizCloud = BusinessDataServiceHelper.loadSingle(bizCloudId,"bos_devportal_bizcloud"); 
		String bizCloudName = bizCloud.getString("name"); 
		JSONArray clouds = DevportalUtil.getCloudsInfo(this.getView());
		JSONArray apps = DevportalUtil.getAppsInfoByCloudId(bizCloudId, this.getView());
		
		JSONObject params = new JSONObject();
		params.put(BIZAPPID, bizAppId);
		params.put("bizcloudid", bizCloudId);
		params.put("clouditems", clouds);
		params.put("appitems", apps);
		params.put("bizcloudname", bizCloudName);
		IClientViewProxy proxy=this.getView().getService(IClientViewProxy.class);
		//重新初始化“应用”页面
		proxy.addAction("RESET_APPPAGE", params);
		
		//jump to menuedit page
		String menuId = (String)this.getModel().getValue("id", index);
		AppMenuElement appMenu = AppMetaServiceHelper.getMenuById(menuId,bizAppId,false);
		String pMenuId = appMenu.getParentId();
		Map<String,Object> customParams = new HashMap<>();
		customParams.put("nodeid", menuId);
		customParams.put("parentnodeid", pMenuId);
		customParams.put(BIZAPPID, bizAppId);
		// The menu editor "bos_devp_appmenumeta" opens as a modal form in EDIT status, with a
		// localized caption.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setFormId("bos_devp_appmenumeta");
		parameter.setCaption(ResManager.loadKDString("修改菜单","DeleteResourceDetailPlugin_0", "bos-devportal-plugin", new Object[0]));
		parameter.setCustomParams(customParams);
		this.getView().showForm(parameter);
	}
}
