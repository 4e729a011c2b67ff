/*
 * Previews and then creates a new versioned data model directory in the personal Git repository
 * that the caller passes in. When the user enters a version, getFilePath locates and parses the
 * data model XML and mirrors the current version's directory into a target tree. It keeps
 * directories, files named after app ids plus ".xml", and files ending in "kpdm". The tree is
 * shown in the tree grid, and its top-level repository-relative paths are cached as JSON in the
 * page cache. On OK, DataModelBuilder builds the target from the configured source version, the
 * cached paths are committed through GitOperationUtils, and the version and commit result go back
 * to the parent view.
 */
package kd.bos.devportal.git.datamodel.plugin;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.git.datamodel.AppPackageInfo;
import kd.bos.devportal.git.datamodel.BuilderResult;
import kd.bos.devportal.git.datamodel.DataModelBuilder;
import kd.bos.devportal.git.datamodel.DataModelOption;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BuildDataModelPlugin extends AbstractFormPlugin {

    private static final String VERSION = "version";

    private static final String BTN_OK = "btnok";

    /**
     * Custom parameter key for the repository root path, used as both the source and the target of
     * the build.
     */
    private static final String GIT_REPOSITORY = "personalRepository";

    private static final String USER_NAME = "userName";

    private static final String TREE_ENTRY_ENTITY = "treeentryentity";

    private static final String NAME = "name";

    private static final String PATH = "path";

    private static final String TYPE = "type";

    private static final String REPOSITORY = "repository";

    private static final String EXPAND = "expand";

    /**
     * Page cache key for the JSON list written by saveFilePathListToCache and read by
     * addFileToRepository.
     */
    private static final String FILE_PATH = "filePath";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button needs a click listener, because version and expand changes arrive
        // through propertyChanged.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String personalRepository = this.getView().getFormShowParameter().getCustomParam(GIT_REPOSITORY);
        this.getModel().setValue(REPOSITORY, personalRepository);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (VERSION.equals(name)) {
            // Rebuilds the preview for the new version, then reapplies the current expand flag to
            // the freshly filled grid.
            int version = (int) e.getChangeSet()[0].getNewValue();
            this.fillEntryEntity(version);
            this.expand((boolean) this.getModel().getValue(EXPAND));
        } else if (EXPAND.equals(name)) {
            boolean isExpand = (boolean) e.getChangeSet()[0].getNewValue();
            this.expand(isExpand);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            this.btnOk();
        }
    }

    private void btnOk() {
        // A value below 1 means no valid version has been entered yet, as in the preview.
        int version = (int) this.getModel().getValue(VERSION);
        if (version < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写版本号。", "BuildDataModelPlugin_0",
                    BOS_DEVPORTAL_PLUGIN));
            return;
        }
        String personalRepository = this.getView().getFormShowParameter().getCustomParam(GIT_REPOSITORY);
        DataModelBuilder builder = new DataModelBuilder();
        DataModelOption info = new DataModelOption();
        info.setSourcePath(personalRepository);
        info.setTargetPath(personalRepository);
        // Version 3 becomes "3.x", the same string that fillEntryEntity passes to getFilePath, so
        // the build target matches the preview.
        info.setTargetVersion(version + ".x");
        info.setSourceVersion(this.getVer());
        builder.setDataModelInfo(info);
        BuilderResult result = builder.build();
        if (result.isStatus()) {
            // The commit happens only after a successful build, and res is null when no preview
            // paths were cached.
            Map<String, Object> res = this.addFileToRepository();
            Map<String, Object> data = new HashMap<>(2);
            data.put(VERSION, version + ".x");
            data.put("gitRes", res);
            this.getView().returnDataToParent(data);
            this.getView().close();
        } else {
            this.getView().showErrorNotification(result.getMessage());
        }

    }

    private Map<String, Object> addFileToRepository() {
        // The cache is empty if no preview was ever filled successfully, and then nothing is
        // committed.
        String filePath = this.getPageCache().get(FILE_PATH);
        if (StringUtils.isNotBlank(filePath)) {
            List<String> fileList = SerializationUtils.fromJsonStringToList(filePath, String.class);
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String personalRepository = parameter.getCustomParam(GIT_REPOSITORY);
            String userName = parameter.getCustomParam(USER_NAME);
            // All commits use a fixed message and the user name that the caller passes in.
            return GitOperationUtils.commit(personalRepository, fileList, "create datamodel file", userName);
        }
        return null;
    }

    private void fillEntryEntity(int version) {
        // A version below 1 only clears the grid and skips the loading indicator.
        if (version < 1) {
            this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
            return;
        }
        // hideLoading is reached on every path below, because getFilePath reports problems by
        // notification and returns null instead of throwing.
        this.getView().showLoading(new LocaleString());
        List<FilePath> filePath = this.getFilePath(version + ".x");
        // On null an error has already been shown, and the grid and the cached list are left as
        // they were.
        if (filePath != null) {
            this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
            // Row writes are batched between beginInit and endInit, and updateView then refreshes
            // the grid once.
            this.getModel().beginInit();
            for (FilePath path : filePath) {
                // Both top-level nodes have a null parent, so the -1 row is replaced by a newly
                // created root row.
                this.fillEntryEntity(path, -1);
            }
            // Only the two top-level entries are cached, which are the version directory and its
            // datamodel XML, so the commit covers the whole new directory.
            this.saveFilePathListToCache(filePath);
            this.getModel().endInit();
            this.getView().updateView(TREE_ENTRY_ENTITY);
        }
        this.getView().hideLoading();

    }

    // Stores the top-level paths relative to the repository, using '/' as separator.
    private void saveFilePathListToCache(List<FilePath> filePaths) {
        List<String> filePathList = new ArrayList<>(filePaths.size());
        String repository = this.getView().getFormShowParameter().getCustomParam(GIT_REPOSITORY);
        Path repositoryPath = Paths.get(repository);
        filePaths.forEach(f -> {
            Path path = Paths.get(f.getPath());
            // For example, repository C:\repo and path C:\repo\datamodel\3.x give datamodel\3.x,
            // which the next line turns into datamodel/3.x.
            Path relativize = repositoryPath.relativize(path);
            String filePath = relativize.toString().replaceAll("\\\\", "/");
            filePathList.add(filePath);
        });
        this.getPageCache().put(FILE_PATH, SerializationUtils.toJsonString(filePathList));
    }

    // Root nodes get a new row; children are inserted as child rows of their parent row.
    private void fillEntryEntity(FilePath filePath, int row) {
        // A null parent marks a root node. Other nodes arrive here through recursion with their
        // own row index.
        if (filePath.getParent() == null) {
            int newEntryRow = this.getModel().createNewEntryRow(TREE_ENTRY_ENTITY);
            this.fillEntryRow(filePath, newEntryRow);
            row = newEntryRow;
        }
        for (FilePath path : filePath.getChildFilePath()) {
            // Inserts a child row under the given parent row, and the returned index becomes the
            // parent of this node's children, building the tree depth first.
            int i = this.getModel().insertEntryRow(TREE_ENTRY_ENTITY, row);
            this.fillEntryRow(path, i);
            if (!path.getChildFilePath().isEmpty()) {
                this.fillEntryEntity(path, i);
            }
        }
    }

    private void fillEntryRow(FilePath filePath, int row) {
        this.getModel().setValue(PATH, filePath.getPath(), row);
        this.getModel().setValue(NAME, filePath.getName(), row);
        // Stores the enum name, either "directory" or "file".
        this.getModel().setValue(TYPE, filePath.getType().name(), row);
    }

    private void expand(boolean isExpand) {
        int size = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY).size();
        // An empty grid is skipped.
        if (size > 0) {
            TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRY_ENTITY);
            // Expanding means clearing the collapse flag.
            treeEntryGrid.setCollapse(!isExpand);
        }
    }

    private List<FilePath> getFilePath(String version) {
        String personalRepository = this.getView().getFormShowParameter().getCustomParam(GIT_REPOSITORY);
        // Only the datamodel folder's existence is checked here. findDataModelXml then searches
        // from the repository root.
        String dataModelPath = personalRepository + File.separator + "datamodel";
        File file = new File(dataModelPath);
        if (!file.exists()) {
            this.getView().showErrorNotification(ResManager.loadKDString("本地仓库未找到datamodel文件夹，无法创建相应版本的元数据目录。",
                    "BuildDataModelPlugin_1", BOS_DEVPORTAL_PLUGIN));
            return null;
        }
        DataModelBuilder builder = new DataModelBuilder();
        DataModelOption dataModelOption = new DataModelOption();
        dataModelOption.setSourcePath(personalRepository);
        dataModelOption.setSourceVersion(this.getVer());
        builder.setDataModelInfo(dataModelOption);
        File dataModelXml = builder.findDataModelXml(new File(personalRepository));
        // The name is read before the null check so that the not-found message can include it.
        String dataModelXmlName = builder.getDataModelXmlName();
        if (dataModelXml == null) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("本地仓库未找到%s文件，无法创建相应版本的元数据目录。",
                            "BuildDataModelPlugin_2", BOS_DEVPORTAL_PLUGIN),
                            dataModelXmlName));
            return null;
        }
        AppPackageInfo packageInfo = builder.getPackageInfoByParseDataModelXml(dataModelXml);
        if (packageInfo == null) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("解析%s文件失败，详情请查看日志。",
                            "BuildDataModelPlugin_3", BOS_DEVPORTAL_PLUGIN),
                            dataModelXmlName));
            return null;
        }

        // The source is the directory of the version currently recorded in the XML, and the target
        // is a sibling directory named after the requested version.
        String sourceModelPath = packageInfo.getDataModelPath() + File.separator + packageInfo.getVersion();
        String targetModelPath = packageInfo.getDataModelPath() + File.separator + version;
        // File names allowed in the copy, one "<appId>.xml" per app listed in the parsed XML.
        Set<String> needCreateFile = new HashSet<>(packageInfo.getApps().size());
        packageInfo.getApps().forEach(appInfo -> needCreateFile.add(appInfo.getId() + ".xml"));
        List<FilePath> filePaths = new ArrayList<>(2);
        File dataModel = new File(sourceModelPath);
        FilePath filePath = new FilePath();
        // Root node for the target version directory. Its null parent makes it a top-level grid
        // row.
        filePath.setName(version);
        filePath.setType(Type.directory);
        filePath.setPath(targetModelPath);
        this.listFiles(Paths.get(sourceModelPath), Paths.get(targetModelPath), needCreateFile, dataModel, filePath);
        filePaths.add(filePath);
        String dataFileName = String.format("datamodel-%s.xml", version);
        // Second root: the flat datamodel-<version>.xml file beside the version directory, for
        // example datamodel-3.x.xml.
        FilePath dataFilePath = new FilePath(dataFileName, packageInfo.getDataModelPath() + File.separator + dataFileName, null, Type.file);
        filePaths.add(dataFilePath);
        return filePaths;
    }

    // Mirrors the source version's directory tree under the target version path.
    private void listFiles(Path oldDataModelPath, Path newDataModelPath, Set<String> needCreateFile, File file, FilePath filePath) {
        File[] files = file.listFiles();
        // listFiles returns null when the path is not a readable directory, and then the node
        // simply gets no children.
        if (files != null) {
            for (File f : files) {
                // Maps each source path onto the target root, so .../1.5/a/x.kpdm becomes
                // .../3.x/a/x.kpdm while keeping its relative layout.
                Path relativize = oldDataModelPath.relativize(Paths.get(f.getAbsolutePath()));
                Path resolve = newDataModelPath.resolve(relativize);
                FilePath childFilePath = null;
                if (f.isDirectory()) {
                    // Directories are always kept, even when filtering leaves them empty.
                    childFilePath = new FilePath(f.getName(), resolve.toFile().getAbsolutePath(), filePath, Type.directory);
                    this.listFiles(oldDataModelPath, newDataModelPath, needCreateFile, f, childFilePath);
                } else {
                    // Other files are dropped and never appear in the preview.
                    if (needCreateFile.contains(f.getName()) || f.getName().endsWith("kpdm")) {
                        childFilePath = new FilePath(f.getName(), resolve.toFile().getAbsolutePath(), filePath, Type.file);
                    }
                }
                if (childFilePath != null) {
                    filePath.getChildFilePath().add(childFilePath);
                }
            }
        }
    }

    // Falls back to "1.5" when no data model version is configured.
    private String getVer() {
        // Only the first row's value is used. A missing row or a blank value yields "1.5".
        return DB.query(DBRoute.base, "select fvalue from t_svc_customparam where fnumber = 'kd_datamodelversion'", rs -> {
            if (rs.next()) {
                String val = rs.getString(1);
                if (StringUtils.isNotBlank(val)) {
                    return val;
                }
            }
            return "1.5";
        });
    }

    /**
     * Tree node for one previewed target path. listFiles fills its children in place through
     * getChildFilePath, and fillEntryEntity walks them into grid rows.
     */
    static class FilePath {

        private String name;

        private String path;

        /**
         * Starts empty, so getChildFilePath is non-null unless the setter is given null.
         */
        private List<FilePath> childFilePath = new ArrayList<>(10);

        private FilePath parent;

        private Type type;

        public FilePath() {
        }

        public FilePath(String name, String path, FilePath parent, Type type) {
            this.name = name;
            this.path = path;
            this.parent = parent;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public List<FilePath> getChildFilePath() {
            return childFilePath;
        }

        public void setChildFilePath(List<FilePath> childFilePath) {
            this.childFilePath = childFilePath;
        }

        public FilePath getParent() {
            return parent;
        }

        public void setParent(FilePath parent) {
            this.parent = parent;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }
    }


    /**
     * Constant names are written as-is into the grid's type column.
     */
    enum Type {
        directory,
        file
    }
}
