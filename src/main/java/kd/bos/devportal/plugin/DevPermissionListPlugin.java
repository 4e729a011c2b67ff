/*
 * Customizes the application permission list. It narrows rows by governance mode, sets the bill
 * form's caption by status, and gates the new, modify, delete and assignperm operations.
 * beforeDoOperation first rejects modify when more than one row is selected. It then either skips
 * the permission check, when DevportalVerify.isApart() is true, or requires
 * PermissionVerify.hasPermission(). assignperm then opens the isolation modal with the selected
 * primary keys, and a successful delete is written to the operation log.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class DevPermissionListPlugin extends AbstractListPlugin {
    /**
     * Static and shared by all instances, filled once in the static block below. These are the
     * operation keys that pass through the permission gate in beforeDoOperation.
     */
    private static List<String> permItem = new ArrayList<>(3);
    public PermissionVerify verify = new PermissionVerify();
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private final static String ADDNEW = "ADDNEW";
    private final static String EDIT = "EDIT";
    private final static String DELETE = "delete";
    
    static {
    	permItem.add("new");
    	permItem.add("modify");
    	permItem.add("delete");
    	permItem.add("assignperm");
    }
    @Override
    public void setFilter(SetFilterEvent args) {
    	// Without the governance mode parameter, no custom filter is set. In "centred" mode or a
    	// blank mode, a user sees rows with admin true plus rows whose creator's masterid equals
    	// their user id. In any other mode, only their own rows are shown.
    	Object mode = DevportalVerify.getParameter("dev_governance_mode");
    	if(mode == null) {
    		return;
    	}
    	String devMode = (String)mode;
    	List<QFilter> filters = new ArrayList<>(1);
    	long userId = RequestContext.get().getCurrUserId();
    	QFilter qFilter = new QFilter("creater.masterid", "=", userId);
    	if("centred".equals(devMode) || StringUtils.isBlank(devMode)){
    		QFilter qFilter2 = new QFilter("admin", "=", true);
    		QFilter filter = qFilter2.or(qFilter);
    	    filters.add(filter);
    	}else {
    		filters.add(qFilter);
    	}

    	args.setCustomQFilters(filters);
    }
    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent args) {
    	// The caption is chosen by the status's enum name. Statuses other than ADDNEW and EDIT
    	// keep the form's default caption.
    	String status = args.getParameter().getStatus().name();
    	if (ADDNEW.equals(status)) {
			args.getParameter().setCaption(ResManager.loadKDString("新增应用权限",
					"DevPermissionListPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		} else if (EDIT.equals(status)) {
			args.getParameter().setCaption(ResManager.loadKDString("修改应用权限",
					"DevPermissionListPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		}

	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
	    if("modify".equals(operateKey)) {
	    	ListSelectedRowCollection selectedRows = this.getSelectedRows();
    		// Only a selection of more than one row is rejected; an empty or null selection still
    		// proceeds.
    		if(selectedRows != null && selectedRows.size() > 1){
    			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
						"DevPermissionListPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        		args.setCancel(true);
    			return;
    		}
	    }
        if(permItem.contains(operateKey)) {
        	// When isApart() is true, no permission check is made and the operation proceeds.
        	// assignperm still opens its form.
        	if(DevportalVerify.isApart()){
				if("assignperm".equals(operateKey)){
					showAssignPermForm();
				}
        		return;
        	}
        	boolean permission = verify.hasPermission();
            if(!permission) {
            	this.getView().showTipNotification(ResManager.loadKDString("没有操作权限，请联系管理员",
            			"DevPermissionListPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            	args.setCancel(true);
            	return;
            }
            // The assignperm form is only shown after the permission check passes. The operation
            // itself is not cancelled.
            if("assignperm".equals(operateKey)){
            	showAssignPermForm();
            }
        }
    }
    
    private void showAssignPermForm(){
    	FormShowParameter fsp = new FormShowParameter();
    	ListSelectedRowCollection selectedRows = this.getSelectedRows();
    	// With no rows selected, the form opens without the "selectedRowPkIds" parameter.
    	if(!CollectionUtils.isEmpty(selectedRows)) {
    		List<Object> selectedRowPkIds = new ArrayList<Object>(selectedRows.size());
	        for (ListSelectedRow selectedRow : selectedRows) {
	        	selectedRowPkIds.add(selectedRow.getPrimaryKeyValue());
	        }
	       fsp.setCustomParam("selectedRowPkIds", selectedRowPkIds);
    	}
        fsp.setFormId("bos_app_isolation_v2");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
	    this.getView().showForm(fsp);
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	String operateKey = args.getOperateKey();
    	// Only a successful delete is logged. The entry is filed under "bos_app_isolation" with
    	// localized operation name and description.
    	if(DELETE.equals(operateKey) && args.getOperationResult().isSuccess() ) {
    		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除","DevPermissionListPlugin_4", BOS_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除应用权限","DevPermissionListPlugin_5", BOS_DEVPORTAL_PLUGIN);
            AppUtils.addOpLog("bos_app_isolation", DELETE, "bos_app_isolation", "1", opName, opDescription, new String[0]);
    	}
    }
}
