/*
 * Builds the inheritance tree for the page passed as custom param formid and shows it in a tree
 * entry grid. getTopPageInfo climbs from the page to the root and getAllChildrenPages loads every
 * descendant from bos_formmeta. getRows then counts the rows and sorts siblings, and renderRow
 * writes the rows depth-first. The tree is cached as JSON so it can be rebuilt after the
 * parallel-extension ordering dialog closes. OK returns the selected page's developer-portal
 * position to the parent view.
 */
package kd.bos.devportal.plugin.inherit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 页面层级树，选中页面后返回其在开发者门户中的位置
 */
public class BizHierarchyNewPlugin extends AbstractFormPlugin {
	private static final String TREE_ENTRYENTITY = "treeentryentity";
	private static final String TYPE = "type";
	private static final String OPERATION = "operation";
	private static final String PARALLEL_EXPANSION = "parallelexpansion";
	/**
	 * Action id that routes the ordering dialog's close back to closedCallBack.
	 */
	private static final String ADJUST_PARALLEL_CALLBACK = "adjustParallelCallback";
	private static final String BTN_OK = "btnok";
	/**
	 * Page cache key for the JSON of the whole tree. It is set in fillEntryEntity and rewritten
	 * after each reorder.
	 */
	private static final String CURRENT_PAGE_INFO = "currentPageInfo";
	/**
	 * Cache key for the node count from getRows, which initEntryEntity needs in order to
	 * pre-create rows.
	 */
	private static final String TOTAL_ROWS = "totalRows";
	/**
	 * Cache key for the opened page's row index. getRows writes it; the highlight and the first
	 * selection read it.
	 */
	private static final String FIRST_FOCUS_ROW = "firstFocusRow";

	@Override
	public void registerListener(EventObject e) {
		TreeEntryGrid treeEntryGrid = getControl(TREE_ENTRYENTITY);
		treeEntryGrid.addItemClickListener(this);
		addClickListeners(BTN_OK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.fillEntryEntity();
	}

	/**
	 * 填充右边的分组树
	 */
	private void fillEntryEntity() {
		String formId = this.getView().getFormShowParameter().getCustomParam("formid");
		PageInfo rootPageInfo = new PageInfo();
		// getTopPageInfo fills rootPageInfo in place once it reaches a page with no parent. The
		// returned node is the opened page; a blank id means formid was blank or not found.
		PageInfo pageInfo = this.getTopPageInfo(formId, rootPageInfo);
		if(StringUtils.isNotBlank(pageInfo.getId())) {
			// Descendants are loaded only below the opened page; its ancestors carry just the
			// single chain leading down to it.
			getAllChildrenPages(pageInfo);
			// initRows must run before initEntryEntity, since it sorts siblings, sets the parallel
			// flags and caches TOTAL_ROWS and FIRST_FOCUS_ROW, all of which rendering reads.
			initRows(rootPageInfo);
			initEntryEntity(rootPageInfo);
			getPageCache().putBigObject(CURRENT_PAGE_INFO, SerializationUtils.toJsonString(rootPageInfo));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if (PARALLEL_EXPANSION.equals(operateKey)) {
			TreeEntryGrid grid = getControl(TREE_ENTRYENTITY);
			// The first selected row is taken as the extension whose sibling order is to change.
			int rowIndex = grid.getSelectRows()[0];
			DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREE_ENTRYENTITY, rowIndex);
			// 选中的扩展（列表、单据等）的父节点
			long pid = entryRowEntity.getLong("pid");
			String selectFormId = entryRowEntity.getString("formid");
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREE_ENTRYENTITY);
			List<PageInfo> pageInfoList = new ArrayList<>(10);
			String originName = "";
			String formId = "";
			long currentPid;
			boolean isParallel;
			long id;
			// One pass over the flat rows finds the parent row (id equals pid) for the original
			// name and form id. It also collects, in current row order, the parent's children
			// flagged parallelexpansion for the dialog.
			for (DynamicObject dynamicObject : entryEntity) {
				currentPid = dynamicObject.getLong("pid");
				isParallel = dynamicObject.getBoolean(PARALLEL_EXPANSION);
				id = dynamicObject.getLong("id");
				// 获取原始页面的名字（不是扩展）
				if (id == pid) {
					originName = dynamicObject.getString("name");
					formId = dynamicObject.getString("formid");
				}
				// 获取原始页面的所有平行扩展
				if (currentPid == pid && isParallel) {
					PageInfo pageInfo = new PageInfo();
					pageInfo.setId(dynamicObject.getString("formid"));
					pageInfo.setName(dynamicObject.getString("name"));
					pageInfo.setEntityId(dynamicObject.getString("entityid"));
					pageInfo.setIsv(dynamicObject.getString("isv"));
					pageInfo.setSubSysId(dynamicObject.getInt("subsysid"));
					pageInfoList.add(pageInfo);

				}
			}
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devp_parallelextend");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("params", SerializationUtils.toJsonString(pageInfoList));
			parameter.setCustomParam("originName", originName);
			parameter.setCustomParam("formId", formId);
			parameter.setCustomParam("selectFormId", selectFormId);
			// The dialog's return data is read for formId (the parent whose children are reloaded)
			// and selectFormId (the row to refocus).
			parameter.setCloseCallBack(new CloseCallBack(this, ADJUST_PARALLEL_CALLBACK));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 初始化行，保存整个树的行数
	 *
	 * @param pageInfo   树的根节点
	 */
	private void initRows(PageInfo pageInfo) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String formId = parameter.getCustomParam("formid");

		// Counting starts at 0 and returns the number of nodes visited.
		int rows = getRows(pageInfo, 0, formId);
		getPageCache().put(TOTAL_ROWS, String.valueOf(rows));
	}

	/**
	 * 填充分组树
	 *
	 * @param pageInfo
	 */
	private void initEntryEntity(PageInfo pageInfo) {
		// TOTAL_ROWS must already be cached by initRows.
		int rows = Integer.parseInt(this.getPageCache().get(TOTAL_ROWS));
		this.getModel().deleteEntryData(TREE_ENTRYENTITY);
		// All rows are created up front and renderRow fills them in order, so this count must
		// equal the number of nodes it visits.
		this.getModel().batchCreateNewEntryRow(TREE_ENTRYENTITY, rows);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
		Map<String, Long> formId2RowId = new HashMap<>(16);
		// This single-entry map acts as a mutable counter shared by the recursive renderRow calls.
		// It holds the next row index to fill.
		Map<String, Integer> indexMap = new HashMap<>(1);
		indexMap.put("index", 0);
		// The root gets pid 0, which places it at the top level of the tree grid.
		renderRow(null, pageInfo, entryEntity, 0, formId2RowId, indexMap);
		this.getView().updateView(TREE_ENTRYENTITY);

		// 不折叠树节点
		TreeEntryGrid grid = this.getView().getControl(TREE_ENTRYENTITY);
		grid.setCollapse(false);

		CellStyle style = new CellStyle();
		style.setFieldKey("name");
		// Highlights the name cell of the opened page's row.
		style.setRow(Integer.parseInt(getPageCache().get(FIRST_FOCUS_ROW)));
		style.setForeColor("#5582F3");
		grid.setCellStyle(Collections.singletonList(style));

		// Runs after the rows are filled, because it reads each row's parallelexpansion flag.
		hideOperation();
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BTN_OK.equals(key)) {
			gotoSelectedPage();
		}
	}

	private void gotoSelectedPage() {
		TreeEntryGrid grid = getControl(TREE_ENTRYENTITY);
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要跳转的页面。", "BizHierarchyNewPlugin_1", "bos-devportal-plugin"));
			return;
		}
		DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREE_ENTRYENTITY, selectRows[0]);
		String formId = entryRowEntity.getString("formid");
		// 没有关联页面时直接关闭
		if (formId == null) {
			this.getView().close();
			return;
		}

		JSONObject positionMsg = new JSONObject();
		positionMsg.put("bizpageid", formId);

		// A form is located through its bos_devportal_unitrelform link to an app and a unit.
		QFilter q = new QFilter("form", "=", formId);
		QFilter[] filters = { q };
		boolean exists = QueryServiceHelper.exists("bos_devportal_unitrelform", filters);
		if (!exists) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该页面不在开发者门户中。", "BizHierarchyPlugin_0", "bos-devportal-plugin"));

		} else {
			String selectFields = "id,bizapp,bizunit";
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_devportal_unitrelform",
					selectFields, filters);
			// If several links exist, each overwrites the keys, so the last row's values are
			// returned.
			for (DynamicObject dynamicObject : dynamicObjects) {
				String bizAppId = dynamicObject.getString("bizapp");
				positionMsg.put("bizappid", bizAppId);
				positionMsg.put("bizunitid", dynamicObject.getString("bizunit"));
				// 从开发者应用缓存中获取数据
				AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
				if (appMeta != null) {
					positionMsg.put("bizcloudid", appMeta.getBizCloudID());
				}
			}
			this.getView().returnDataToParent(positionMsg);
		}
		// The view closes whether or not a position was returned.
		this.getView().close();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
		// A null return means the dialog closed without confirming, so nothing is rebuilt.
		if (ADJUST_PARALLEL_CALLBACK.equals(actionId) && returnData != null) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("调整平行扩展顺序成功。", "BizHierarchyNewPlugin_0", "bos-devportal-plugin"));
			// The tree is rebuilt from the cached copy; only the changed parent's children are
			// read again.
			String bigObject = getPageCache().getBigObject(CURRENT_PAGE_INFO);
			PageInfo pageInfo = SerializationUtils.fromJsonString(bigObject, PageInfo.class);
			String formId = (String) returnData.get("formId");
			adjustPageInfoChildren(pageInfo, formId);
			getPageCache().putBigObject(CURRENT_PAGE_INFO, SerializationUtils.toJsonString(pageInfo));
			String selectFormId = (String) returnData.get("selectFormId");
			// While re-rendering, renderRow records this form's row index under focusRow, and
			// setFocusRow then selects that row.
			getPageCache().put("focusRowFormId", selectFormId);
			// getRows marks the reread children again, so their own extensions keep the reorder operation.
			initRows(pageInfo);
			initEntryEntity(pageInfo);
			// 设置行的焦点
			setFocusRow();
		}
	}

	/**
	 * 调整了平行扩展之后，修改pageInfo中formId对应的对象中children的顺序，替换成最新的
	 *
	 * @param pageInfo
	 * @param formId
	 */
	private void adjustPageInfoChildren(PageInfo pageInfo, String formId) {
		PageInfo info = findPageInfo(formId, pageInfo);
		if (info != null) {
			List<PageInfo> children = info.getChildren();
			if (children != null) {
				// The children are cleared and then reread recursively from bos_formmeta.
				children.clear();
				getAllChildrenPages(info);
				if (info.getChildren() != null && !children.isEmpty()) {
					// Uses the same ordering as getRows: type value first, then subsystem id.
					info.getChildren().sort(Comparator.comparing((PageInfo info2) -> info2.getType().getValue())
							.thenComparingInt(PageInfo::getSubSysId));
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Selects the opened page's row when the form is first shown.
		String focusRow = getPageCache().get(FIRST_FOCUS_ROW);
		if (StringUtils.isNotBlank(focusRow)) {
			TreeEntryGrid grid = this.getView().getControl(TREE_ENTRYENTITY);
			grid.selectRows(Integer.parseInt(focusRow));
		}
	}

	/**
	 * 设置焦点行
	 */
	private void setFocusRow() {
		String focusRow = getPageCache().get("focusRow");
		if (StringUtils.isNotBlank(focusRow)) {
			TreeEntryGrid grid = this.getView().getControl(TREE_ENTRYENTITY);
			grid.selectRows(Integer.parseInt(focusRow));
		}
	}

	private void renderRow(PageInfo parentInfo, PageInfo pageInfo, DynamicObjectCollection entryEntity, long pid,
						   Map<String, Long> formId2RowId, Map<String, Integer> indexMap) {
		// Rows are written in preorder: each node takes the next index and its children follow.
		// For example, root R with children A (which has child A1) and B fills row 0 R, 1 A, 2 A1,
		// 3 B, and A1's pid is A's row id.
		Integer index = indexMap.get("index");
		DynamicObject row = entryEntity.get(index);
		row.set("pid", pid);
		row.set("name", pageInfo.getName() + "(" + pageInfo.getNumber() + ")");
		row.set(TYPE, pageInfo.getType().getValue());
		row.set("status", pageInfo.getEnabled().getValue());
		row.set("isv", pageInfo.getIsv());
		row.set("formid", pageInfo.getId());
		row.set("entityid", pageInfo.getEntityId());
		row.set("subsysid", pageInfo.getSubSysId());
		// 只有父节点下有多个扩展的时候，扩展页面才允许修改顺序
		if (parentInfo != null && parentInfo.isParallelExpansion()) {
			row.set(PARALLEL_EXPANSION, pageInfo.isExpand());
		}
		indexMap.put("index", index + 1);
		String formId = this.getPageCache().get("focusRowFormId");
		if (StringUtils.isNotBlank(formId) && formId.equals(pageInfo.getId())) {
			// Remembers this row's index when it matches the form chosen in the ordering dialog.
			getPageCache().put("focusRow", String.valueOf(index));
		}
		// Stores this row's id so that its children receive it as their pid.
		formId2RowId.put(pageInfo.getId(), row.getLong("id"));

		List<PageInfo> infoChildren = pageInfo.getChildren();
		if (infoChildren != null) {
			for (PageInfo child : infoChildren) {
				long rowId = formId2RowId.get(pageInfo.getId());
				this.renderRow(pageInfo, child, entryEntity, rowId, formId2RowId, indexMap);
			}
		}
	}

	private void hideOperation() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREE_ENTRYENTITY);
		TreeEntryGrid treeEntryGrid = this.getView().getControl(TREE_ENTRYENTITY);
		List<String> operationKey = Collections.singletonList(PARALLEL_EXPANSION);
		// Shows the reorder operation only on flagged rows; i is also the grid row index.
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject object = entryEntity.get(i);
			if (object.getBoolean(PARALLEL_EXPANSION)) {
				treeEntryGrid.showOperateItems(OPERATION, i, operationKey);
			}
		}
	}

	/**
	 * 获取树的所有行
	 *
	 * @param pageInfo -树根节点
	 *
	 * @return rows
	 */
	private int getRows(PageInfo pageInfo, int rows, String formId) {
		if (pageInfo != null) {
			// rows counts nodes in the same preorder renderRow uses, so rows - 1 is this node's
			// row index. The root counts as 1 and so sits at row 0.
			rows++;
			if (formId.equals(pageInfo.getId())) {
				getPageCache().put(FIRST_FOCUS_ROW, String.valueOf(rows -1));
			}
			List<PageInfo> children = pageInfo.getChildren();
			if (children != null && !children.isEmpty()) {
				// Siblings are sorted by type value, compared as strings, then by subsystem id.
				// renderRow follows this order.
				if (children.size() > 1) {
					children.sort(Comparator.comparing((PageInfo info) -> info.getType().getValue())
							.thenComparingInt(PageInfo::getSubSysId));
				}
				boolean parallelExpansion = isParallelExpansion(children);
				// Marks the parent so renderRow knows whether its children may be reordered.
				pageInfo.setParallelExpansion(parallelExpansion);
				for (PageInfo child : children) {
					rows = getRows(child, rows, formId);
				}
			}
		}

		return rows;
	}

	/**
	 * 从根节点里寻找指定的某个节点
	 *
	 * @param formId
	 * @param pageInfo
	 *
	 * @return PageInfo 对象
	 */
	private PageInfo findPageInfo(String formId, PageInfo pageInfo) {
		// Depth-first search that returns the first node whose id matches formId, or null if none
		// does.
		if (formId.equals(pageInfo.getId())) {
			return pageInfo;
		}
		List<PageInfo> children = pageInfo.getChildren();
		if (children != null && !children.isEmpty()) {
			for (PageInfo child : children) {
				PageInfo info = findPageInfo(formId, child);
				if (info != null) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * 判断某个节点下是否有多个扩展页面，如果大于1，则可以调整扩展顺序
	 *
	 * @param children -
	 *
	 * @return boolean
	 */
	private boolean isParallelExpansion(List<PageInfo> children) {
		if (children.size() < 2) {
			return false;
		} else {
			// Counts children that are extensions and returns true as soon as a second one
			// appears. Two children of which only one is an extension give false.
			int i = 0;
			for (PageInfo child : children) {
				if (child.isExpand()) {
					i++;
					if (i > 1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取树顶父节点
	 *
	 * @param formId -
	 * @param rootPageInfo -
	 *
	 * @return PageInfo
	 */
	private PageInfo getTopPageInfo(String formId, PageInfo rootPageInfo) {
		// Walks upward recursively. A page whose base entity differs from itself hangs under that
		// entity, except for print and mobile bill models; otherwise it hangs under parentid. A
		// page with neither becomes the root. Each call returns the node for formId so the caller
		// can attach its child to it.
		PageInfo pageInfo = new PageInfo();
		if (StringUtils.isNotBlank(formId)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta",
					"name,number,isv,type,enabled,parentid,basedatafield,modeltype,subsysid");
			if (dynamicObject != null) {
				pageInfo.setId(formId);
				this.fillPageInfo(dynamicObject, pageInfo);
				String entityId = pageInfo.getEntityId();
				String modelType = pageInfo.getModelType();
				String parentId = pageInfo.getParentId();
				if (!formId.equals(entityId) && !"PrintModel".equals(modelType)
						&& !"MobileBillFormModel".equals(modelType)) {
					pageInfo.setParentId(entityId);
					PageInfo parentPageInfo = this.getTopPageInfo(entityId, rootPageInfo);
					parentPageInfo.addChild(pageInfo);
				} else {
					if (parentId == null || parentId.trim().length() == 0) {
						pageInfo.setParentId("");
						// Fields are copied rather than the object replaced, because the caller
						// holds rootPageInfo as the tree's root.
						rootPageInfo.setId(pageInfo.getId());
						rootPageInfo.setParentId(pageInfo.getParentId());
						rootPageInfo.setEntityId(pageInfo.getEntityId());
						rootPageInfo.setModelType(pageInfo.getModelType());
						rootPageInfo.setType(pageInfo.getType());
						rootPageInfo.setName(pageInfo.getName());
						rootPageInfo.setNumber(pageInfo.getNumber());
						rootPageInfo.setEnabled(pageInfo.getEnabled());
						rootPageInfo.setIsv(pageInfo.getIsv());
						rootPageInfo.setSubSysId(pageInfo.getSubSysId());
						rootPageInfo.setParallelExpansion(pageInfo.isParallelExpansion());
						return rootPageInfo;
					} else {
						pageInfo.setParentId(parentId);
						PageInfo parentPageInfo = this.getTopPageInfo(parentId, rootPageInfo);
						parentPageInfo.addChild(pageInfo);
					}
				}

			}
		}
		return pageInfo;
	}

	/**
	 * 获取所有孩子页面
	 *
	 * @param pageInfo
	 */
	private void getAllChildrenPages(PageInfo pageInfo) {
		String formId = pageInfo.getId();
		if (StringUtils.isNotBlank(formId)) {
			// Loads the pages whose parentid is this page and recurses into each before attaching
			// it, so the whole subtree is built depth-first. A blank id stops the recursion.
			QFilter filter = new QFilter("parentid", "=", formId);
			Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bos_formmeta",
					"name,number,isv,type,enabled,parentid,basedatafield,modeltype,subsysid", new QFilter[]{filter});
			for (Map.Entry<Object, DynamicObject> entry : dynamicObjects.entrySet()) {
				DynamicObject dynamicObject = entry.getValue();
				PageInfo info = new PageInfo();
				this.fillPageInfo(dynamicObject, info);
				this.getAllChildrenPages(info);
				pageInfo.addChild(info);
			}
		}
	}


	private void fillPageInfo(DynamicObject dynamicObject, PageInfo pageInfo) {
		String formNumber = dynamicObject.getString("number");
		String formId = dynamicObject.getString("id");
		String formParentId = dynamicObject.getString("parentid_id");
		String formEntityId = dynamicObject.getString("basedatafield_id");
		String formModeltype = dynamicObject.getString("modeltype");
		String type = dynamicObject.getString(TYPE);
		boolean enable = dynamicObject.getBoolean("enabled");
		int subSysId = dynamicObject.getInt("subsysid");
		String isv = dynamicObject.getString("isv");
		String formName = "";
		// The name may come back as an OrmLocaleValue or a plain String; both are turned into a
		// String.
		Object name = dynamicObject.get("name");
		if (name instanceof OrmLocaleValue) {
			formName = name.toString();
		} else {
			formName = (String) name;
		}
		pageInfo.setId(formId);
		pageInfo.setNumber(formNumber);
		pageInfo.setName(formName);
		pageInfo.setEntityId(formEntityId);
		pageInfo.setModelType(formModeltype);
		pageInfo.setSubSysId(subSysId);
		pageInfo.setIsv(isv);
		pageInfo.setParentId(formParentId);
		// Type 2 marks an extension. A non-extension whose base entity is itself becomes BLANK
		// without a parent, INHERIT when its type is 0, and otherwise whatever getFormType maps.
		// One pointing at another entity is LAYOUT. An extension with a parent maps through
		// getFormType("2") to EXTEND.
		if (!"2".equals(type)) {
			if (formId.equals(formEntityId)) {
				if (StringUtils.isBlank(formParentId)) {
					pageInfo.setType(FormType.BLANK);
				} else if ("0".equals(type)) {
					pageInfo.setType(FormType.INHERIT);
				} else {
					pageInfo.setType(FormType.getFormType(type));
				}
			} else {
				pageInfo.setType(FormType.LAYOUT);
			}
		} else {
			if (StringUtils.isBlank(formParentId)) {
				pageInfo.setType(FormType.BLANK);
			} else if ("0".equals(type)) {
				pageInfo.setType(FormType.INHERIT);
			} else {
				pageInfo.setType(FormType.getFormType(type));
			}
		}
		// Must follow setType, since isExtendIgnoreLightExt reads the type.
		pageInfo.setExpand(isExtendIgnoreLightExt(pageInfo));
		// Only extensions carry an enabled or disabled status; every other page is NONE_EXTEND.
		if ("2".equals(type)) {
			pageInfo.setEnabled(enable ? ExtendType.ENABLED : ExtendType.DISABLE);
		} else {
			pageInfo.setEnabled(ExtendType.NONE_EXTEND);
		}
	}

	/**
	 * 判断是否为扩展页面(排除轻量级扩展：number以pdext结尾或subSysId为99的)
	 */
	private boolean isExtendIgnoreLightExt(PageInfo pageInfo) {
		// Type value 2 is FormType.EXTEND.
		if ("2".equals(pageInfo.getType().getValue())) {
			if (pageInfo.getNumber() != null && pageInfo.getNumber().endsWith("pdext")) {
				return false;
			}
			return pageInfo.getSubSysId() != 99;
		}
		return false;
	}

}
