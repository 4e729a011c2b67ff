/*
 * Imports page deployment zip packages into a chosen function group of an app. Upload and remove
 * events keep a page-cache entry "urlarr": a JSON array of one-key objects, each mapping an
 * uploaded file name to its temp-file URL. The import button checks the attachment panel. It then
 * either opens an asynchronous import form or runs confirm, which deploys each cached package and
 * returns one result message per package to the parent view. The import-position field opens a
 * chooser, and closedCallBack applies the chooser's result or forwards the async form's messages.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ExceptionUtils;

/**
 * 导入业务单元中的页面
 */
public class BizImportPagePlugin extends AbstractFormPlugin implements UploadListener
{
	/**
	 * Resource project name passed to ResManager for every localized message in this plugin.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	private static final Log logger = LogFactory.getLog(BizImportPagePlugin.class);

	private static final String IMPORTPOSITION = "importposition";

	private static final String BIZAPPID = "bizappid";

	private static final String BIZUNITID = "bizunitid";

	private static final String URLARR = "urlarr";

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes, the size of the buffer confirm fills with one zip entry.
	 * Reading a longer entry throws ArrayIndexOutOfBoundsException, which confirm's generic catch
	 * records as an ERROR message.
	 */
	private final long LIMITSIZE = 5 * 1024 * 1024;

	/**
	 * Tenant-level system property key read by isEnablePageAsy; when it is blank or unset, async
	 * import is on.
	 */
	private static final String PAGE_ASYNINSTALL_ENABLE = "page_asyninstall_enable";

	@Override
	public void registerListener(EventObject e)
	{
		// Clicks on the import button reach click with the key "importbizpage".
		this.addClickListeners(new String[] { "importbizpage" });
		// 附件上传监听
		IAttachmentPanel dbspanel = (IAttachmentPanel) getView().getControl("attachmentpanelap");
		// Registers this plugin so upload and remove keep the "urlarr" cache in step with the
		// panel.
		dbspanel.addUploadListener(this);
		// 导入位置事件
		TextEdit bizUnit = this.getView().getControl(IMPORTPOSITION);
		// The button on the import-position text field reaches click with the key IMPORTPOSITION
		// and opens the function-group chooser.
		bizUnit.addButtonClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{

		// bizappid and bizunitid arrive as custom params from the form that opened this page.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizAppId = parameter.getCustomParam(BIZAPPID);
		String bizUnitId = parameter.getCustomParam(BIZUNITID);

		// Looks up the function group only to show its localized name; the id goes into the model
		// because confirm, asynInstall and chooseUnit read the current target from there.
		AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);

		String bizunitName = functionPacket.getName().getLocaleValue();

		this.getModel().setValue(IMPORTPOSITION, bizunitName);
		this.getModel().setValue(BIZUNITID, bizUnitId);

	}

	@Override
	public void click(EventObject evt)
	{
		// Both registered controls are dispatched on their control key; other keys are ignored.
		String key = ((Control) evt.getSource()).getKey();
		switch (key)
		{
		case "importbizpage":
			// The empty-panel check runs before the still-uploading check, so an empty panel
			// always gets the "upload first" tip.
			if (hasNoAttachment())
			{
				this.getView().showTipNotification(ResManager.loadKDString("请先上传需要导入的页面。",
						"BizAppInstallPlugin_24", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				return;
			}
			if (hasAttachmentUploading())
			{
				this.getView().showTipNotification(
						ResManager.loadKDString("附件上传中，请稍后再试。", "BizAppInstallPlugin_21", BOS_DEVPORTAL_PLUGIN,
								new Object[0]));
				return;
			}

			// 异步安装页面
			if (this.isEnablePageAsy())
			{
				// 打开asyn form
				this.asynInstall();
			} else
			{
				// confirm shows a loading mask before it deploys; hiding it here also clears it
				// when confirm returns early with a notification.
				this.confirm();
				this.getView().hideLoading();
			}

			break;
		case IMPORTPOSITION:
			this.chooseUnit();
			break;
		default:
			break;
		}
	}

	/**
	 * judge whether an attachment is still uploading
	 * 
	 * @return
	 */
	private boolean hasAttachmentUploading()
	{
		// The uploading marker lives in the page cache under "UploadingAtt" plus the page id; any
		// non-blank value counts as uploading.
		IPageCache cache = this.getView().getService(IPageCache.class);
		String uploadingAttJson = cache.get("UploadingAtt" + getView().getPageId());
		return StringUtils.isNotBlank(uploadingAttJson);
	}

	/**
	 * 判断是否上传了文件 true:没有上传文件;false:已上传文件
	 * 
	 * @return
	 */
	private boolean hasNoAttachment()
	{
		// Checks the panel's own data, not the "urlarr" cache that confirm and asynInstall
		// actually read.
		AttachmentPanel panel = this.getView().getControl("attachmentpanelap");
		List<Map<String, Object>> attachmentData = panel.getAttachmentData();
		return attachmentData.isEmpty();
	}

	private void asynInstall()
	{
		// 打开异步安装页面
		FormShowParameter showParameter = new FormShowParameter();
		// Opens the async import form modally; its result comes back through closedCallBack with
		// the action id "asynimportcallback".
		showParameter.setFormId("bos_devp_asynimportpage");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 传递appId
		showParameter.getCustomParams().put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
		showParameter.getCustomParams().put("entityname", this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
		showParameter.getCustomParams().put("pageid", this.getView().getPageId());
		// 参数
		showParameter.getCustomParams().put(URLARR, this.getPageCache().get(URLARR));
		Object bizUnit = this.getModel().getValue(BIZUNITID);
		if (bizUnit != null)
		{
			showParameter.getCustomParams().put(BIZUNITID, bizUnit);
			// 缓存配置位置到父页面
			this.getView().getParentView().getPageCache().put("importpage_bizunit", (String) bizUnit);
		}
		showParameter.getCustomParams().put(BIZAPPID, this.getView().getFormShowParameter().getCustomParam(BIZAPPID));

		CloseCallBack callBack = new CloseCallBack(this, "asynimportcallback");
		showParameter.setCloseCallBack(callBack);
		showParameter.setShowTitle(false);

		this.getView().showForm(showParameter);
	}

	/**
	 * 是否开启页面异步安装开关
	 * 
	 * @return
	 */
	private boolean isEnablePageAsy()
	{
		// Boolean.parseBoolean gives true only for "true", ignoring case. So "yes" or "1" turns
		// async off, while a blank value falls through to true.
		final String tenantId = RequestContext.get().getTenantId();
		String value = SystemPropertyUtils.getProptyByTenant(PAGE_ASYNINSTALL_ENABLE, tenantId);
		if (StringUtils.isNotBlank(value))
		{
			return Boolean.parseBoolean(value);
		}
		return Boolean.TRUE;
	}

	@Override
	public void upload(UploadEvent event)
	{
		// A null event or a null URL array is reported as a file-server configuration problem, and
		// nothing is cached.
		if (event == null)
		{
			getView().showErrorNotification(ResManager.loadKDString(
					"文件上传失败，请确认文件服务器zk配置是否正确。", "BizImportPagePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		Object[] args = event.getUrls();
		if (args == null)
		{
			getView().showErrorNotification(ResManager.loadKDString(
					"文件上传失败，请确认文件服务器zk配置是否正确。", "BizImportPagePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		for (int n = 0; n < args.length; n++)
		{
			// Each URL entry is a map with "name" (the file name) and "url" (its temp-file
			// location).
			Map<?, ?> urlMsg = (Map<?, ?>) args[n];
			String urlName = (String) urlMsg.get("name");
			String url = (String) urlMsg.get("url");

			JSONArray urlArr = new JSONArray();
			JSONObject urlObj = new JSONObject();
			urlObj.put(urlName, url);
			urlArr.add(urlObj);

			// 判断缓存里是否有文件，如果有，需要判断是否存在相同文件，用新上传文件替换缓存里的老文件
			JSONArray urlCacheArr = JSONArray.parseArray(this.getPageCache().get(URLARR));
			if (urlCacheArr != null && urlCacheArr.size() > 0)
			{
				for (int i = 0; i < urlCacheArr.size(); i++)
				{
					JSONObject urlCacheObj = (JSONObject) urlCacheArr.get(i);
					if (urlCacheObj.containsKey(urlName))
					{
						urlCacheArr.remove(urlCacheObj);
					}
				}
				urlCacheArr.addAll(urlArr);
				getPageCache().put(URLARR, urlCacheArr.toJSONString());

			} else
			{
				// With no cache, or an empty one, the one-element array for this file becomes the
				// whole cache.
				getPageCache().put(URLARR, urlArr.toJSONString());
			}
		}
	}

	@Override
	public void remove(UploadEvent event)
	{
		// Only the first URL in the remove event is used, matched by file name.
		Map<?, ?> urlMsg = (Map<?, ?>) event.getUrls()[0];
		String urlName = (String) urlMsg.get("name");
		// If the cache is missing or empty, nothing is written back.
		JSONArray urlCacheArr = JSONArray.parseArray(getPageCache().get(URLARR));
		if (urlCacheArr != null && urlCacheArr.size() > 0)
		{
			for (int i = 0; i < urlCacheArr.size(); i++)
			{
				JSONObject urlCacheObj = (JSONObject) urlCacheArr.get(i);
				if (urlCacheObj.containsKey(urlName))
				{
					urlCacheArr.remove(urlCacheObj);
				}
			}
			getPageCache().put(URLARR, urlCacheArr.toJSONString());
		}

	}

	/**
	 * 确认导入页面
	 */
	private void confirm()
	{
		// Each cached package is read twice: a first pass checks only its first entry, and a
		// second pass deploys every entry inside a transaction.
		JSONArray urlArr = JSONArray.parseArray(this.getPageCache().get(URLARR));
		String bizunitId = (String) this.getModel().getValue("bizunitid");
		String bizAppId = this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		// 重建元数据时保存的表单编码
		String number = "";
		// One log id is shared by every page logged in this confirm call, so writeLog groups the
		// whole batch under it.
		long logId = DB.genGlobalLongId();
		if (urlArr != null && urlArr.size() > 0)
		{
			List<JSONObject> messageList = new ArrayList<>();
			this.getView().showLoading(new LocaleString(" "));
			for (int i = 0; i < urlArr.size(); i++)
			{
				JSONObject urlObj = (JSONObject) urlArr.get(i);
				// Each object holds one name-to-URL pair as upload builds it, but every key found
				// is processed.
				Iterator<String> iterator = urlObj.keySet().iterator();
				while (iterator.hasNext())
				{
					String urlName = iterator.next();
					String url = urlObj.getString(urlName);
					JSONObject message = new JSONObject();
					// number is reset per package, so a failed rebuild cannot report the previous
					// package's number.
					number = "";
					logger.debug("url=" + url);
					TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					logger.debug("cache=" + cache);
					// The first pass rejects application packages, whose first entry is
					// "kdpkgs.xml" or a "dm…zip". An empty zip is also rejected. Any of these
					// returns from confirm, so later packages are skipped and nothing goes back to
					// the parent.
					try (InputStream inputStream = cache.getInputStream(url);
							ZipInputStream zipInputStream = new ZipInputStream(inputStream);)
					{
						ZipEntry zEntry = null;
						if ((zEntry = zipInputStream.getNextEntry()) != null)
						{
							String metaName = zEntry.getName();

							if ("kdpkgs.xml".equals(metaName))
							{
								this.getView()
										.showTipNotification(ResManager.loadKDString("请勿安装应用。", "BizImportPagePlugin_2",
												BOS_DEVPORTAL_PLUGIN, new Object[0]));
								return;
							}

							if (metaName.endsWith(".zip") && metaName.startsWith("dm"))
							{
								this.getView()
										.showTipNotification(ResManager.loadKDString("请勿安装应用。", "BizImportPagePlugin_2",
												BOS_DEVPORTAL_PLUGIN, new Object[0]));
								return;
							}

						} else
						{
							this.getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败。",
									"BizImportPagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
							return;

						}

					} catch (IOException e)
					{
						this.getView().showErrorNotification(String.format(
								ResManager.loadKDString("导入信息获取失败，%s。", "BizImportPagePlugin_18", BOS_DEVPORTAL_PLUGIN,
										new Object[0]),
								e.getMessage()));
						return;
					} catch (Exception e)
					{
						this.getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败。",
								"BizImportPagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
						return;
					}

					ZipEntry zipEntry = null;
					int readLength = 0;
					int len = 0;
					// A fresh 5 MiB buffer per package; len marks how much of it the current entry
					// has filled.
					byte[] buf = new byte[(int) LIMITSIZE];
					// 部署完成后，返回给页面的参数
					String formId = null;
					String oldUnitId = null;
					// 构建运行时元数据的表单id
					String curRebuildFormId = "";
					String masterId = "";
					String pageNum = "";

					// 事务
					TXHandle tx = TX.required("mdl_BizImportPagePlugin_confirm");
					// The stream is opened again because a ZipInputStream cannot rewind after the
					// first pass.
					try (InputStream inStream = cache.getInputStream(url);
							ZipInputStream zipIn = new ZipInputStream(inStream);)
					{
						while ((zipEntry = zipIn.getNextEntry()) != null)
						{
							if (!zipEntry.isDirectory())
							{
								String metaName = zipEntry.getName();
								// Entry names are normalized to forward slashes before the suffix
								// checks and logging.
								metaName = metaName.replace(File.separator, "/");
								logger.debug("metaName=" + metaName);

								if (metaName.endsWith("dym") || metaName.endsWith("dymx"))
								{
									// Reads the entry one byte at a time until read returns -1.
									// len is then reset so the next entry starts at the beginning
									// of the buffer.
									while ((readLength = zipIn.read()) != -1)
									{
										buf[len++] = (byte) readLength;
									}
									String content = new String(buf, 0, len, StandardCharsets.UTF_8);
									len = 0;
									// Only dym entries are parsed and validated; dymx entries are
									// deployed as they are. writeLog then uses the formId and
									// pageNum of the last dym seen, or null and "" if none came
									// earlier.
									if (metaName.endsWith("dym"))
									{
										DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
										serializer.setColloctionIgnorePKValue(true);
										DeployMetadata deployNew = (DeployMetadata) serializer
												.deserializeFromString(content, null);
										// Only the first design meta in the deployment is used for
										// the number, ISV, type and inheritance checks.
										DesignMeta meta = (DesignMeta) deployNew.getDesignMetas().get(0);

										// 判断dym中的isv是否为空，且与当前应用的isv是否一致
										String metaISV = meta.getIsv();
										pageNum = meta.getNumber();
										formId = deployNew.getId();
										// 获取导入页面的上一个位置
										QFilter qFilter = new QFilter("form", "=", formId);
										// Records the page's current function group so the parent
										// receives it as "oldunitid"; a page not yet linked leaves
										// it null.
										if (QueryServiceHelper.exists("bos_devportal_unitrelform",
												new QFilter[] { qFilter }))
										{
											DynamicObject unitObject = BusinessDataServiceHelper.loadSingle(
													"bos_devportal_unitrelform", "bizunit", new QFilter[] { qFilter });
											if (unitObject != null)
											{
												oldUnitId = unitObject.getString("bizUnit");
											}
										}

										// 检查页面是否存在
										String pageIsExistMsg = DevportalUtil.checkPageIsExist(meta.getInheritPath(),
												pageNum);
										// Any non-null message from checkPageIsExist aborts this
										// package with that message, and the transaction is rolled
										// back.
										if (pageIsExistMsg != null)
										{
											throw new KDException(new ErrorCode("page_notExist", pageIsExistMsg));
										}

										String metaType = meta.getDevType();

										// 重建id
										if ("2".equals(metaType))
										{
											masterId = deployNew.getMasterId();
											curRebuildFormId = masterId;
										} else
										{
											curRebuildFormId = formId;
										}

										// The ISV must be non-blank and equal to the target app's
										// ISV; otherwise the KDException below rolls back this
										// package.
										if (StringUtils.isBlank(metaISV))
										{
											throw new KDException(new ErrorCode("devp_isv", String.format(
													ResManager.loadKDString("当前导入页面\"%s\"的开发商标识为空，请检查。",
															"BizImportPagePlugin_5", BOS_DEVPORTAL_PLUGIN,
															new Object[0]),
													pageNum)));
										}
										String appIsv = AppUtils.getIsvByAppId(bizAppId);
										if (!appIsv.equals(metaISV))
										{
											throw new KDException(new ErrorCode("devp_isv",
													String.format(ResManager.loadKDString(
															"当前导入页面\"%1$s\"的开发商标识为\"%2$s\"，与当前应用的开发商标识\"%3$s\"不一致，无法导入。",
															"BizImportPagePlugin_6", BOS_DEVPORTAL_PLUGIN,
															new Object[0]), pageNum, metaISV, appIsv)),
													ResManager.loadKDString("部署页面不属于当前开发商。",
															"BizImportPagePlugin_10", BOS_DEVPORTAL_PLUGIN,
															new Object[0]));
										}

									}
									// deploy metadata
									MetadataDao.deployMetadata(content, bizunitId, bizAppId);
									writeLog(formId, pageNum, content, logId);

								} else if (metaName.endsWith("ks"))
								{
									while ((readLength = zipIn.read()) != -1)
									{
										buf[len++] = (byte) readLength;
									}
									String scriptContent = new String(buf, 0, len, StandardCharsets.UTF_8);
									len = 0;
									// Script entries are deployed with null for the other two
									// arguments and are not logged.
									MetadataDao.deployScript(scriptContent, null, null);
								}
							}
						}

					} catch (NullPointerException e)
					{
						// Every catch below rolls back and records an "ERROR" message naming the
						// page number. It falls back to formId, which prints as "null" if the
						// failure came before any dym entry was parsed.
						logger.error(e);
						tx.markRollback();
						if (StringUtils.isNotBlank(pageNum))
						{
							message.put("ERROR", String.format(
									ResManager.loadKDString("表单\"%s\"导入失败。", "BizImportPagePlugin_11",
											BOS_DEVPORTAL_PLUGIN, new Object[0]),
									pageNum));
						} else
						{
							message.put("ERROR", String.format(
									ResManager.loadKDString("表单\"%s\"导入失败。", "BizImportPagePlugin_11",
											BOS_DEVPORTAL_PLUGIN, new Object[0]),
									formId));
						}

					} catch (KDException e)
					{
						logger.error(e);
						tx.markRollback();
						// record exception
						String retInfo = "";
						if (StringUtils.isNotBlank(pageNum))
						{
							retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：",
									"BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), pageNum);
						} else
						{
							retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：",
									"BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), formId);
						}
						message.put("ERROR", retInfo + e.getMessage());
					} catch (OrmException e)
					{
						logger.error(e);
						tx.markRollback();
						// An OrmException is reported to the user as an invalid page file, and the
						// detail goes only to the log.
						String retInfo = ResManager.loadKDString("请上传正确的页面文件。",
								"BizImportPagePlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]);
						logger.error("页面元数据反序列化出错" + e.getMessage());
						message.put("ERROR", retInfo);
					} catch (Exception e)
					{
						logger.error(e);
						tx.markRollback();
						// record exception
						String retInfo = "";
						// A SQLException is reported as a duplicate page number; the generic
						// message is wrapped inside that text.
						if (e instanceof SQLException)
						{
							if (StringUtils.isNotBlank(pageNum))
							{
								retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：",
										"BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), pageNum);
							} else
							{
								retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：",
										"BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), formId);
							}
							message.put("ERROR",
									String.format(
											ResManager.loadKDString("%s系统中已存在相同页面编码的表单。",
													"BizImportPagePlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]),
											retInfo));
						} else
						{
							if (StringUtils.isNotBlank(pageNum))
							{
								retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：",
										"BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), pageNum);
							} else
							{
								retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"导入失败。原因为：",
										"BizImportPagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), formId);
							}
							message.put("ERROR", retInfo + e.getMessage());
						}
					} finally
					{
						// Closing ends the transaction, which commits unless a catch marked it for
						// rollback.
						tx.close();
					}

					// The runtime rebuild runs after the transaction closes, even when deploy
					// failed. SUCCESS is added only when no ERROR was recorded.
					try
					{
						List<String> formIdList = new ArrayList<>();
						formIdList.add(curRebuildFormId);
						// 获取重建表单的编码
						number = MetadataDao.getNumberById(curRebuildFormId);
						// 构建运行时元数据
						MetadataDao.clearSubRuntimeMeta(formIdList);
						MetadataDao.rebuildRuntimeMetaById(curRebuildFormId);
						if (StringUtils.isBlank(message.getString("ERROR")))
						{
							message.put("SUCCESS", ResManager.loadKDString("导入成功。", "BizImportPagePlugin_1",
									BOS_DEVPORTAL_PLUGIN, new Object[0]));
						}
					} catch (Exception runtimeException)
					{
						logger.error(runtimeException);

						// record exception
						String retInfo = "";
						if (StringUtils.isNotBlank(number))
						{
							retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：",
									"BizImportPagePlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]), number);
						} else
						{
							retInfo = String.format(ResManager.loadKDString("表单\"%1$s\"，构建运行期元数据失败：",
									"BizImportPagePlugin_20", BOS_DEVPORTAL_PLUGIN, new Object[0]), curRebuildFormId);
						}
						// Rebuild failures use their own "RUNTIMEERROR" key, so one message can
						// carry both a deploy error and a rebuild error.
						message.put("RUNTIMEERROR", retInfo + runtimeException.getMessage());

					}
					// 部署完成后，返回给页面的参数
					message.put("bizappid", bizAppId);
					message.put("bizunitid", bizunitId);
					// 缓存配置位置到父页面
					this.getView().getParentView().getPageCache().put("importpage_bizunit", bizunitId);
					message.put("bizpageid", formId);
					message.put("bizpagenumber", number);
					message.put("oldunitid", oldUnitId);
					messageList.add(message);
				}
			}
			// The parent receives one message per cached name-to-URL pair, and this form closes.
			getView().returnDataToParent(messageList);
			getView().close();
		} else
		{
			// Shown when the "urlarr" cache is missing or empty.
			this.getView().showTipNotification(
					ResManager.loadKDString("请上传需要安装的部署包。", "BizImportPagePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		}

	}

	private void chooseUnit()
	{
		// The current function group is passed as "thisunitid" to the chooser.
		String unitId = (String) this.getModel().getValue(BIZUNITID);
		String appId = this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_chosebizunit");
		parameter.setCaption(
				ResManager.loadKDString("选择功能分组", "BizImportPagePlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam(BIZAPPID, appId);
		parameter.setCustomParam("thisunitid", unitId);
		// 回调
		CloseCallBack callBack = new CloseCallBack(this, "chooseunitcallback");
		parameter.setCloseCallBack(callBack);

		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e)
	{
		// The chooser returns a map with "id" and "name"; a null return, such as closing without a
		// choice, changes nothing.
		Map<String, String> ret = (Map<String, String>) e.getReturnData();
		if (ret != null && "chooseunitcallback".equals(e.getActionId()))
		{
			String bizUnitId = ret.get("id");
			String bizUnitName = ret.get("name");
			this.getModel().setValue(BIZUNITID, bizUnitId);
			this.getModel().setValue(IMPORTPOSITION, bizUnitName);
		} else if (ret != null && "asynimportcallback".equals(e.getActionId()))
		{
			// Round-trips the returned map through JSON to read its "installMsg" list, which goes
			// to the parent just as confirm's messageList does.
			JSONObject message = JSONObject.parseObject(SerializationUtils.toJsonString(ret));

			List<JSONObject> installMsg = (List<JSONObject>) message.get("installMsg");
			getView().returnDataToParent(installMsg);
			getView().close();
		}
	}

	/**
	 * 写入元数据修改日志
	 */
	private void writeLog(String formId, String formNumber, String content, long logId)
	{
		// Logging failures are caught and only written to the error log, so they never fail or
		// roll back the page import.
		try
		{
			MetadataLogService logService = ServiceFactory
					.getService(MetadataLogService.class);
			logService.addMetaLog(formId, formNumber, content, MetaLogType.PageImport.getValue(), logId,
					MetaType.Form.getValue());
		} catch (Exception e)
		{
			logger.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

}
