/*
 * Builds the deploy tree branch for an app's workbench/home-page schemes and exports the selected
 * schemes for packaging. createTreeNodes queries the portal_scheme rows of the app, or of its
 * master app, and hangs them under a "应用工作台" node grouped by scheme type. exportDeployDatas hands
 * the chosen ids to AppPackageUtil, which writes the files, and reports back the SQL file names
 * and whether XML was produced. Both methods report through a result map that starts with
 * "success" set to true.
 */
package kd.bos.devportal.upgrade.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.upgrade.service.PortalSchemaDataDeployService;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 默认应用工作台/首页方案处理服务类
 */
public class PortalSchemaDataDeployServiceImpl extends PortalSchemaDataDeployService {

	private static final Log logger = LogFactory.getLog(PortalSchemaDataDeployServiceImpl.class);
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	
	/**
	 * Description: 创建当前应用下应用工作台子节点数据
	 * @param appId 应用ID
	 * @param entityNum 实体编码
	 * @param parentNode 父级树节点数据
	 * @return
	 */
	@Override
	public Map<String, Object> createTreeNodes(@NotNull String appId, @NotNull String entityNum, @NotNull TreeNode parentNode) {
		
		// The caller reads "success" and, on failure, "message". The map starts optimistic and
		// only the query failure below flips it.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", Boolean.TRUE);
		
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
		DynamicObjectCollection portalSchemaColl = null;
		
		// A query failure is logged and returned in the map instead of being thrown. The
		// collection then stays null, so no child nodes are added and the method still returns
		// normally.
		try {
			portalSchemaColl = queryPortalSchemaDatas(appMeta);
		} catch (Exception e) {
			String errMsg = String.format(ResManager.loadKDString("“%1$s”加载“应用工作台”时出现错误，详情如下: %2$s。",
					"PortalSchemaDataDeployServiceImpl_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), parentNode.getText(), ExceptionUtils.getExceptionStackTraceMessage(e));
			logger.error(errMsg);
			resultMap.put("success", Boolean.FALSE);
			resultMap.put("message", errMsg);
		}
		
		// When the app has no schemes, no "应用工作台" node is added at all, which keeps empty branches
		// out of the tree.
		if(portalSchemaColl != null && !portalSchemaColl.isEmpty()) {
			logger.debug(String.format("应用(%1$s)下查询到 %2$s 条应用工作台/首页方案数据", 
					appMeta.getAppElement().getNumber(), portalSchemaColl.size()));
			
			// The container node uses entityNum as its id, and the group nodes use the scheme type
			// as theirs, so each scheme row becomes a leaf two levels below parentNode.
			TreeNode portalSchemaNode = AppPackageUtil.geneConfNode(parentNode.getId(), entityNum, 
					ResManager.loadKDString("应用工作台", "PortalSchemaDataDeployServiceImpl_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			parentNode.addChild(portalSchemaNode);
			
			// Each group node is created only when the first scheme of its type appears, so only
			// the types that are present show up in the tree.
			TreeNode sysSchemaNode = null;
			TreeNode personalSchemaNode = null;
			TreeNode shareSchemaNode = null;
			for (DynamicObject portalSchemaObj : portalSchemaColl) {
				String portalSchemeId = portalSchemaObj.getString("id");
				String portalSchemeName = portalSchemaObj.getLocaleString("name").getLocaleValue();
				String portalSchemeType = portalSchemaObj.getString("schemetype");
				
				// Type "1" goes to the global group, "3" to the personal group and "2" to the
				// shared group. A row with any other type value is skipped without a node.
				if("1".equals(portalSchemeType)) {
					//全局方案节点
					if(sysSchemaNode == null) {
						sysSchemaNode = AppPackageUtil.geneConfNode(portalSchemaNode.getId(), portalSchemeType, 
								ResManager.loadKDString("全局方案", "PortalSchemaDataDeployServiceImpl_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
						portalSchemaNode.addChild(sysSchemaNode);
					}
					
					TreeNode portalSchemaDataNode = AppPackageUtil.geneConfNode(sysSchemaNode.getId(), portalSchemeId, portalSchemeName);
					sysSchemaNode.addChild(portalSchemaDataNode);
				} else if("3".equals(portalSchemeType)) {
					//个性方案节点
					if(personalSchemaNode == null) {
						personalSchemaNode = AppPackageUtil.geneConfNode(portalSchemaNode.getId(), portalSchemeType, 
								ResManager.loadKDString("个性方案", "PortalSchemaDataDeployServiceImpl_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
						portalSchemaNode.addChild(personalSchemaNode);
					}
					
					TreeNode portalSchemaDataNode = AppPackageUtil.geneConfNode(personalSchemaNode.getId(), portalSchemeId, portalSchemeName);
					personalSchemaNode.addChild(portalSchemaDataNode);
				} else if("2".equals(portalSchemeType)) {
					//共享方案节点
					if(shareSchemaNode == null) {
						// Unlike the other two groups, this label is loaded by key alone with no
						// inline default text.
						shareSchemaNode = AppPackageUtil.geneConfNode(portalSchemaNode.getId(), portalSchemeType, 
								ResManager.getKDString("PortalSchemaDataDeployServiceImpl_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
						portalSchemaNode.addChild(shareSchemaNode);
					}
					
					TreeNode shareNode = AppPackageUtil.geneConfNode(shareSchemaNode.getId(), portalSchemeId, portalSchemeName);
					shareSchemaNode.addChild(shareNode);
				}
			}
		}
		return resultMap;
	}
	
	/**
	 * Description: 查询当前应用下首页方案数据
	 * @param appMeta
	 * @return
	 */
	private DynamicObjectCollection queryPortalSchemaDatas(AppMetadata appMeta) {
		// The scheme rows are looked up by the bizapp field. For devType "2" the master app id is
		// used instead of the app's own id.
		String masterAppId = appMeta.getMasterId();
		String appId = appMeta.getId();		
		String appType = appMeta.getDevType();

		QFilter filter;
		if("2".equals(appType)) {
			filter = new QFilter("bizapp", "=", masterAppId);
		} else {
			filter = new QFilter("bizapp", "=", appId);
		}
		
		String selectFields = "id, number, name, schemetype";
		// Rows come back sorted by schemetype, so the groups are created in the order "1", "2",
		// "3": global, then shared, then personal.
		return  ORM.create().query("portal_scheme", selectFields, filter.toArray(), "schemetype");
	}
	
	/**
	 * 应用工作台/首页方案导出信息： 处理XML文件和SQL语句文件
	 * Description:
	 * @param entityNum
	 * @param dataIdList  树节点数据ID
	 * @param expFileName 
	 * @param exportPath  导出文件存放路径
	 * @return
	 */
	@Override
	public Map<String, Object> exportDeployDatas(String entityNum, @NotNull List<String> dataIdList, String expFileName, @NotNull String exportPath,
			Object... params) {
		
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", Boolean.TRUE);
		
		// Ids are trimmed and parsed as longs. A non-numeric id throws NumberFormatException out
		// of this method rather than being recorded in the map.
		List<Long> portalSchemaIds = dataIdList.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
		
		List<String> portalSchemaSqlNameList = new ArrayList<>();
		// exportPageScheme writes the export files under exportPath, appends each SQL file name to
		// the list, and returns whether an XML file was written.
		boolean hasXmlFlag = AppPackageUtil.exportPageScheme(portalSchemaIds, exportPath, portalSchemaSqlNameList);
		
		// The SQL file names go back as one JSON array string, not as a List.
		resultMap.put("sqlfilename", SerializationUtils.toJsonString(portalSchemaSqlNameList));
		resultMap.put("hasxmlflag", Boolean.valueOf(hasXmlFlag));
		return resultMap;
	}
}
