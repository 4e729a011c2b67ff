/*
 * Creates a metadata package for a target version by copying the layout of a source version found
 * under the source path. A descriptor named for the source version is found by depth-first search
 * and parsed into an AppPackageInfo whose apps each carry a DataModel read from their own XML. A
 * new descriptor for the target version is then written beside the old one, and each app XML is
 * rewritten into a folder whose version segment is swapped. Finally, the .kpdm files of the old
 * version are copied into a new version folder. Callers must set the option through
 * setDataModelInfo before calling build or any method that reads it.
 */
package kd.bos.devportal.git.datamodel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class DataModelBuilder {
	
	/**
	 * 日志
	 */
	private final Log log = LogFactory.getLog(DataModelBuilder.class);
	
	/**
	 * Resource project name passed with each key to ResManager.loadKDString for the localized
	 * error messages.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	
	/**
	 * 打包参数
	 */
	private DataModelOption dataModelOption;
	
	/**
	 * 获取打包参数
	 * @return 打包参数
	 */
	public DataModelOption getDataModelInfo() {
		return dataModelOption;
	}

	/**
	 * 设置打包参数
	 * @param dataModelOption 打包参数
	 */
	public void setDataModelInfo(DataModelOption dataModelOption) {
		this.dataModelOption = dataModelOption;
	}
	
	/**
	 * 生成元数据包
	 * @return 构建结果
	 */
	public BuilderResult build() {
		// Checks run in this order and throw before any file is touched. The target path is only
		// null-checked and logged in this class; everything below writes under the source path.
		if (dataModelOption == null) {
			throw new IllegalArgumentException("dataModelOption not null");
		}
		
		if (dataModelOption.getSourcePath() == null || dataModelOption.getTargetPath() == null) {
			throw new IllegalArgumentException("dataModelOption source path or target path not null");
		}
		
		if (StringUtils.isBlank(dataModelOption.getTargetVersion()) ||
				StringUtils.isBlank(dataModelOption.getSourceVersion())) {
			throw new IllegalArgumentException("dataModelOption source version or target version not null");
		}
		
		log.info("target path: {}, source path: {}", dataModelOption.getTargetPath(), dataModelOption.getSourcePath());
		
		String sourcePath = dataModelOption.getSourcePath();
		File file = new File(sourcePath);
		if (!file.exists()) {
			throw new IllegalArgumentException("dataModelOption source path not exists");
		}
		
		// Missing files or parse failures past this point come back as an error BuilderResult
		// rather than an exception.
		return this.buildFile();
	}
	
	/**
	 * 构建元数据
	 * @return 构建结果
	 */
	private BuilderResult buildFile() {
		File file = new File(dataModelOption.getSourcePath());
		// Searches the whole source tree, so the first matching file in listing order is used.
		File dataModelXml = this.findDataModelXml(file);
		if (dataModelXml == null) {
			log.error("datamodel.xml not find");
			return BuilderResult.error(String.format(ResManager.loadKDString("未找到%s文件，无法创建相应版本的元数据目录。",
					"DataModelBuilder_2",BOS_DEVPORTAL_PLUGIN), this.getDataModelXmlName()));
		}
		
		// Null here means the descriptor could not be parsed; the cause was already logged.
		AppPackageInfo packageInfo = this.getPackageInfoByParseDataModelXml(dataModelXml);
		if (packageInfo == null) {
			return BuilderResult.error(String.format(
					ResManager.loadKDString("解析%s文件失败，详情请查看日志。", "BuildDataModelPlugin_3",BOS_DEVPORTAL_PLUGIN),
					this.getDataModelXmlName()));
		}
		
		return this.buildXml(packageInfo, dataModelXml);
	}

	/**
	 * 通过旧版本的datamodel构建新版本的datamodel
	 * @param packageInfo 包信息
	 * @return 构建结果
	 */
	private BuilderResult buildFile(AppPackageInfo packageInfo) {
		
		// Old version folder, for example source/datamodel/pkg/1.5 when the package name is pkg
		// and the parsed version is 1.5.
		Path path = Paths.get(dataModelOption.getSourcePath(), "datamodel", packageInfo.getPackageName(), packageInfo.getVersion());
		if (!path.toFile().exists()) {
			return BuilderResult.error(String.format(
					ResManager.loadKDString("源目录没有找到%s文件夹，无法创建相应版本的元数据目录。", "DataModelBuilder_0",BOS_DEVPORTAL_PLUGIN),
					path));
		}
		
		
		// The new folder is created here if missing; a failed mkdirs is only logged and copying is
		// still tried.
		Path newPath = Paths.get(dataModelOption.getSourcePath(), "datamodel", packageInfo.getPackageName(), String.valueOf(dataModelOption.getTargetVersion()));
		if (!Files.exists(newPath)) {
			boolean mkdirs = newPath.toFile().mkdirs();
			if (!mkdirs) {
				log.warn("create file: {} error", newPath.getFileName());
			}
		}
		
		// The walk starts at the old version folder itself; skip(1) drops that root so only its
		// contents are mirrored under newPath.
		try (Stream<Path> stream = Files.walk(path)) {
			// 跳过第一级目录
			stream.skip(1).forEach(f -> {
				// 计算相对路径
				String relPath = path.relativize(f).toString();
				Path resolve = newPath.resolve(relPath);
				if (f.toFile().isDirectory()) {
					if (!Files.exists(resolve)) {
						boolean mkdirsResult = resolve.toFile().mkdirs();
						if (!mkdirsResult) {
							log.warn("create file：{} error", resolve.getFileName());
						}
					}
				} else {
					// 只要kpdm文件
					if (f.toFile().getName().endsWith(".kpdm")) {
						try {
							// Without copy options Files.copy throws if the target already exists;
							// that exception ends the walk and the build with an error.
							Files.copy(f, resolve);
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
					}
				}
			});
		} catch (IOException | UncheckedIOException e) {
			log.error(e);
			return BuilderResult.error(String.format(ResManager.loadKDString("创建%s版本元数据目录失败，详情请查看日志。",
					"DataModelBuilder_3", BOS_DEVPORTAL_PLUGIN), dataModelOption.getTargetVersion()));
		}
		// Success is returned even when a directory creation failure was logged above.
		return BuilderResult.success();
	}
	
	/**
	 * 查找datamodel.xml文件
	 * @param file 源文件根目录
	 * @return 结果
	 */
	public File findDataModelXml(File file) {
		// 查找元数据包描述的xml文件
		String dataModelXmlName = this.getDataModelXmlName();
		return findDataModelXml(file, dataModelXmlName);
	}
	
	/**
	 * 获取版本描述文件名
	 * @return 版本描述文件名
	 */
	public String getDataModelXmlName() {
		String sourceVersion = this.getDataModelInfo().getSourceVersion();
		String dataModelXmlName;
		// Version 1.5 uses the plain name; any other value is embedded, e.g. 2.0 gives
		// datamodel-2.0.xml.
		if ("1.5".equals(sourceVersion)) {
			dataModelXmlName = "datamodel.xml";
		} else {
			dataModelXmlName = "datamodel-" + sourceVersion + ".xml";
		}
		return dataModelXmlName;
	}
	
	/**
	 * 查找datamodel.xml文件
	 * @param file 查找文件根目录
	 * @param dataModelXmlName 文件名称
	 * @return 结果
	 */
	private File findDataModelXml(File file, String dataModelXmlName) {
		// Null for a missing path or a plain file, so callers get null rather than an exception.
		if (!file.exists() || !file.isDirectory()) {
			return null;
		}
		
		File[] files = file.listFiles();
		if (files != null) {
			// Depth-first: a hit inside a subdirectory wins over files later in the same listing.
			for (File f : files) {
				if (f.isDirectory()) {
					File dataModelXml = this.findDataModelXml(f, dataModelXmlName);
					if (dataModelXml != null) {
						return dataModelXml;
					}
				} else {
					if (f.getName().equals(dataModelXmlName)) {
						return f;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取包信息通过解析版本描述xml
	 * @return 包信息
	 */
	public AppPackageInfo getPackageInfoByParseDataModelXml() {
		File file = new File(dataModelOption.getSourcePath());
		File dataModelXml = this.findDataModelXml(file);
		if (dataModelXml == null) {
			return null;
		}
		
		return this.getPackageInfoByParseDataModelXml(dataModelXml);
	}

	/**
	 * 获取包信息通过解析版本描述xml
	 * @param dataModelFile 版本描述文件
	 * @return 包信息
	 */
	public AppPackageInfo getPackageInfoByParseDataModelXml(File dataModelFile) {
		// 解析datamodel.xml
		AppPackageInfo packageInfo = new AppPackageInfo();
		// App folders are resolved relative to the folder that holds the descriptor.
		packageInfo.setDataModelPath(dataModelFile.getParentFile().getAbsolutePath());
		try {
			SAXReader reader = SAXReaderUtil.getSAXReader();
			Document document = reader.read(dataModelFile);
			// The version comes from the ver child and the package name from the root's name
			// attribute.
			String ver = document.getRootElement().element("ver").getText();
			String name = document.getRootElement().attribute("name").getText();
			packageInfo.setVersion(ver);
			packageInfo.setPackageName(name);
			
			// A descriptor written for a package with no apps has no app element.
			Element appElement = document.getRootElement().element("app");
			List<Element> elements = appElement == null ? new ArrayList<>() : appElement.elements("item");
			for (Element element : elements) {
				String id = element.attribute("id").getText();
				String path = element.attribute("path").getText();
				String appName = element.attribute("name").getText();
				String pkName = element.attribute("pkname").getText();

				AppInfo appInfo = new AppInfo();
				appInfo.setId(id);
				appInfo.setPath(path);
				appInfo.setName(appName);
				appInfo.setPkName(pkName);

				// For example, a data model path /src/pkg, ver 1.5 and path a gives
				// /src/pkg/1.5/a, and the app XML is /src/pkg/1.5/a/<id>.xml.
				String appPath = String.format("%s%s%s%s%s", packageInfo.getDataModelPath(), File.separator, ver, File.separator, path);
				String appXml = String.format("%s%s%s.xml", appPath, File.separator, id);
				File appXmlFile = new File(appXml);
				// Apps whose XML file does not exist are silently left out of the package.
				if (appXmlFile.exists()) {
					// 解析应用描述xml
					DataModel dataModel = this.parseAppXml(appXml);
					appInfo.setAppPath(appPath);
					appInfo.setDataModel(dataModel);
					packageInfo.getApps().add(appInfo);
				}
			}
			
		} catch (DocumentException e) {
			log.error("parse datamodel.xml error", e);
			return null;
		}
		
		return packageInfo;
	}

	/**
	 * 构建元数据
	 * @param packageInfo 包信息
	 * @param file 版本描述文件
	 * @return 创建结果
	 */
	private BuilderResult buildXml(AppPackageInfo packageInfo, File file) {
		// 生成datamodel-xxx.xml 跟源文件的目录相同;
		
		String path = file.getParentFile().getAbsolutePath() + File.separator + "datamodel-" + dataModelOption.getTargetVersion() + ".xml";
		// The target descriptor sits in the same folder as the source one, e.g. datamodel-2.0.xml
		// beside datamodel.xml.
		File f = new File(path);
		// An existing target descriptor stops the build before anything is written.
		if (f.exists()) {
			return BuilderResult.error(String.format(
					ResManager.loadKDString("%s版本元数据目录已经存在。", "DataModelBuilder_1",BOS_DEVPORTAL_PLUGIN),
					dataModelOption.getTargetVersion()));
		} else {
			Document doc = DocumentHelper.createDocument();
			Element rootElement = doc.addElement("Package");
			rootElement.addAttribute("name", packageInfo.getPackageName());
			rootElement.addElement("ver").setText(String.valueOf(dataModelOption.getTargetVersion()));

			// The app element is emitted only when at least one app was kept during parsing.
			if (!packageInfo.getApps().isEmpty()) {
				Element appElement = rootElement.addElement("app");
				for (AppInfo app : packageInfo.getApps()) {
					Element item = appElement.addElement("item");
					item.addAttribute("id", app.getId());
					item.addAttribute("name", app.getName());
					item.addAttribute("pkname", app.getPkName());
					item.addAttribute("path", app.getPath());

					// Swaps the old version segment for the target, e.g. /src/pkg/1.5/a becomes
					// /src/pkg/2.0/a.
					String newAppXmlPath = this.replaceFolderInPath(Paths.get(app.getAppPath()), packageInfo.getVersion(), dataModelOption.getTargetVersion()).toFile().getAbsolutePath();
					String appXml = String.format("%s%s%s.xml", newAppXmlPath, File.separator, app.getId());
					File newAppDir = new File(newAppXmlPath);
					if (!newAppDir.exists()) {
						boolean mkdirs = newAppDir.mkdirs();
						if (!mkdirs) {
							log.warn("create file: {} error", newAppDir.getName());
						}
					}
					// Written before the descriptor, so app folders and XMLs exist even if writing
					// the descriptor later fails.
					this.buildAppXml(app.getDataModel(), appXml);
				}
			}
			
			// A write failure is logged and ends the build with an error; no .kpdm is copied.
			try (OutputStream stream = new FileOutputStream(f)) {
				OutputFormat format = OutputFormat.createPrettyPrint();
				format.setEncoding("utf-8");
				XMLWriter writer = new XMLWriter(stream, format);
				writer.write(doc);
				writer.close();
			} catch (IOException e) {
				log.error(e);
				return BuilderResult.error(String.format(ResManager.loadKDString("创建%s版本元数据目录失败，详情请查看日志。",
						"DataModelBuilder_3", BOS_DEVPORTAL_PLUGIN), dataModelOption.getTargetVersion()));
			}
			// Copies .kpdm content only after both descriptors are in place.
			return this.buildFile(packageInfo);
		}
	}
	
	/**
	 * 替换目录
	 * @param originalPath 源目录
	 * @param oldFolderName 要替换的目录名
	 * @param newFolderName 替换的目录名
	 * @return 结果
	 */
	private Path replaceFolderInPath(Path originalPath, String oldFolderName, String newFolderName) {
		// 提取路径中的各个部分
		Path parentPath = originalPath.getParent();
		// The last segment is kept as is; only its ancestors are compared with the old folder
		// name.
		String fileName = originalPath.getFileName().toString();

		if (parentPath == null) {
			// 根目录本身，不能替换
			throw new IllegalArgumentException("Cannot replace folder in root path: " + originalPath);
		}
		
		// Replaces the nearest ancestor named oldFolderName; for /src/pkg/1.5/a/b that is 1.5,
		// giving /src/pkg/2.0/a/b.
		Path newParentPath = replaceFolderRecursively(parentPath, oldFolderName, newFolderName);
		
		// 构建新的路径
		return newParentPath.resolve(fileName);
	}
	
	private Path replaceFolderRecursively(Path path, String oldFolderName, String newFolderName) {
		Path parentPath = path.getParent();
		String folderName = path.getFileName().toString();
		
		// On a match, this segment is dropped and the new name is resolved onto the unchanged
		// parent.
		if (folderName.equals(oldFolderName)) {
			Path newPathPart = Paths.get(newFolderName);
			if (parentPath != null) {
				return parentPath.resolve(newPathPart);
			} else {
				return newPathPart;
			}
		} else {
			// Climbs toward the root, then re-appends each unmatched segment on the way back.
			return replaceFolderRecursively(parentPath, oldFolderName, newFolderName).resolve(folderName);
		}
	}

	/**
	 *  应用目录xml
	 * @param appXmlPath 应用目录xml
	 * @return 数据模型
	 */
	private DataModel parseAppXml(String appXmlPath) {
		// Stays null when parsing fails, and buildAppXml then skips that app.
		DataModel model = null;
		try {
			SAXReader reader = SAXReaderUtil.getSAXReader();
			Document doc = reader.read(new File(appXmlPath));
			Element rootElement = doc.getRootElement();
			
			// Each attribute is optional; a missing one leaves its field null, so it is also
			// omitted when rewritten.
			Attribute dymPath = rootElement.attribute("dympath");
			model = new DataModel();
			if (dymPath != null) {
				model.setDymPath(dymPath.getValue());
			}
			Attribute xmlPath = rootElement.attribute("xmlpath");
			if (xmlPath != null) {
				model.setXmlPath(xmlPath.getValue());
			}
		} catch (DocumentException e) {
			log.error("parse app xml error", e);
		}
		
		return model;
	}

	/**
	 * 构建app描述信息
	 * @param model 数据模型
	 * @param path  文件路径
	 */
	private void buildAppXml(DataModel model, String path) {
		// Null means the source app XML could not be parsed, so no target app XML is written.
		if (model == null) {
			return;
		}
		Document doc = DocumentHelper.createDocument();
		Element dataModel = doc.addElement("DataModel");
		if (model.getDymPath() != null) {
			dataModel.addAttribute("dympath", model.getDymPath());
		}
		if (model.getXmlPath() != null) {
			dataModel.addAttribute("xmlpath", model.getXmlPath());
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("utf-8");

		File file = new File(path);
		// Overwrites any existing file at the path; errors are logged and not returned to the
		// caller.
		try (OutputStream outputStream = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(outputStream, format);
			writer.write(doc);
		} catch (Exception e) {
			log.error("build appxml error", e);
		}
	}
}
