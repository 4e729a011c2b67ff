/*
 * The deploy service of an app's workbench/home-page schemes, as the host's deploy framework finds it
 * in the service registry: it adds the schemes' branch to the deploy tree and exports the chosen ones.
 */
package kd.bos.devportal.upgrade.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public abstract class PortalSchemaDataDeployService {

	/** Adds the nodes of the app's data under parentNode; the map holds "success" and, on failure, "message". */
	public abstract Map<String, Object> createTreeNodes(String appId, String entityNum, TreeNode parentNode);

	/** Writes the chosen data under exportPath; the map holds "success", "sqlfilename" and "hasxmlflag". */
	public abstract Map<String, Object> exportDeployDatas(String entityNum, List<String> dataIdList, String expFileName,
			String exportPath, Object... params);
}
