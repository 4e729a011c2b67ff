/*
 * Computes the product-version dependencies recorded for an app package. build runs
 * buildDependency for each export app id, or for the default id when there are none, and merges
 * the results by product number. For each app, the app's cloud decides the path. Listed clouds and
 * non-Kingdee ISVs get only the cosmic_bos dependency, and other clouds get cosmic_bos plus the
 * cloud's own product. Versions are read from the database tables selected by the licence mode
 * prefix and trimmed to three parts.
 */
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dbversion.IndustryVersionService;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * 构建依赖包
 */
class DependencyBuilder {
    private static final String COSMIC_BOS = "cosmic_bos";
    private static final String CCS_PREFIX = "constellation_";
    private static final String GALAXY_PREFIX = "galaxy_";
    /**
     * Cloud ids matched exactly by isBosCloud. An app in one of these clouds records only the
     * cosmic_bos dependency.
     */
    private static List<String> bosCloud = new ArrayList<>(10);

    static {
        bosCloud.add("83bfebc8000008ac");
        bosCloud.add("83bfebc800000bac");//开发专有云租户
        bosCloud.add("18Y30L1D2HS4");//产品大赛 比赛云
        bosCloud.add("WR/+=X74SFD");
        bosCloud.add("0QLCSO6KKZC9");
        bosCloud.add("0US08OA65R47");
        bosCloud.add("2HGKCE94QELW");
        bosCloud.add("3IFMS612/T9W");
        bosCloud.add("15R9XU+RY70V");
        bosCloud.add("1LW4++AV1PZT");//联调云
        bosCloud.add("TODW24AWKSU");//认证云
        bosCloud.add("18Y35CVM2EDB");

    }

    private String defaultBizAppId;
    private List<String> exportBizAppIds = new ArrayList<>(10);
    /**
     * Copied into every Dependency built, as its check-iterator flag.
     */
    private boolean checkIterator;

    public DependencyBuilder() {
    }

    public DependencyBuilder(String defaultBizAppId, List<String> exportBizAppIds, boolean checkIterator) {
        this.defaultBizAppId = defaultBizAppId;
        this.checkIterator = checkIterator;
        if (exportBizAppIds != null) {
            // The caller's list is kept by reference rather than copied, so later changes to it
            // affect build.
            this.exportBizAppIds = exportBizAppIds;
        }
    }

    /**
     * Keying by product number removes duplicates across apps. If apps A and B both yield
     * cosmic_bos, one entry remains, with B's value in A's position.
     */
    protected List<Dependency> build() {
        List<Dependency> dependencyList = new ArrayList<>(2);
        //同一应用中，可能存在同一产品，仅保存其中一个依赖
        Map<String, Dependency> allDependencyMap = new LinkedHashMap<>(16);
        // The default app id is used only when no export ids are given.
        if (exportBizAppIds != null && !exportBizAppIds.isEmpty()) {
            for (String bizAppId : exportBizAppIds) {
                allDependencyMap.putAll(buildDependency(bizAppId));
            }
        } else {
            allDependencyMap.putAll(buildDependency(defaultBizAppId));
        }
        if (!allDependencyMap.isEmpty()) {
            dependencyList.addAll(allDependencyMap.values());
        }
        return dependencyList;
    }

    private Map<String, Dependency> buildDependency(String bizAppId) {
        Map<String, Dependency> dependencyMap = new LinkedHashMap<>(16);
        DynamicObject cloudObj = null;
        if (StringUtils.isNotBlank(bizAppId)) {
            cloudObj = BizCloudServiceHelp.getBizCloudByAppID(bizAppId);
        }
        //星系模式取值，星云模式取值
        String suffix = getSuffix();
        // A missing cloud record or field becomes null, and that null then drives
        // onlyBuildBosDependency.
        String cloudId = cloudObj == null || cloudObj.getString("id") == null ? null : cloudObj.getString("id");
        String cloudIsv = cloudObj == null || cloudObj.getString("isv") == null ? null : cloudObj.getString("isv");
        //指定的云或非金蝶ISV，只需记录一条基础域依赖
        if (onlyBuildBosDependency(cloudId, cloudIsv)) {
            // If this lookup returns null, the early return is skipped and control falls through
            // to the bos-plus-business path.
            List<IndustryVersionInfo> versions = IndustryVersionService.getVersionInfosFromDB(suffix);
            if (versions != null) {
                for (IndustryVersionInfo version : versions) {
                    if (!COSMIC_BOS.equals(version.getProductNumber())) {
                        continue;
                    }
                    Dependency dependency = buildDependency(version);
                    if (dependency != null) {
                        dependencyMap.put(COSMIC_BOS, dependency);
                    }
                    // Only the first cosmic_bos version is used. If none is found, the returned
                    // map is empty and no dependency is recorded for this app.
                    break;
                }
                return dependencyMap;
            }
        }
        return buildBosAndBizDependency(cloudObj, suffix);
    }

    /**
     * Returns true for a listed cloud id, or whenever AppUtils.isKingdeeIsv rejects the cloud's
     * ISV.
     */
    private boolean onlyBuildBosDependency(String cloudId, String cloudIsv) {
        //指定的云
        if (StringUtils.isNotBlank(cloudId) && isBosCloud(cloudId)) {
            return true;
        }

        if (!AppUtils.isKingdeeIsv(cloudIsv)) {
            return true;
        }
        return false;
    }

    private Map<String, Dependency> buildBosAndBizDependency(DynamicObject cloudObj, String suffix) {
        Map<String, Dependency> dependencyMap = new LinkedHashMap<>(16);
        // A cloud without a number yields an empty map, so neither the bos nor the business
        // dependency is recorded.
        String cloudNum = cloudObj == null || cloudObj.getString("number") == null ? null : cloudObj.getString("number");
        if (StringUtils.isNotBlank(cloudNum)) {
            String bizProduct = getBizProduct(cloudNum);
            Map<String, IndustryVersionInfo> versionMap = IndustryVersionService.getAllVersionInfosFromDB(suffix);
            if (versionMap != null && versionMap.get(COSMIC_BOS) != null) {
                Dependency dependency = buildDependency(versionMap.get(COSMIC_BOS));
                if (dependency != null) {
                    dependencyMap.put(COSMIC_BOS, dependency);
                }
            }
            // The business product is added only when the version table holds a row under the
            // derived product key.
            if (StringUtils.isNotBlank(bizProduct) && versionMap != null && versionMap.get(bizProduct) != null) {
                Dependency dependency = buildDependency(versionMap.get(bizProduct));
                if (dependency != null) {
                    dependencyMap.put(bizProduct, dependency);
                }
            }
        }
        return dependencyMap;
    }

    /**
     * 根据产品版本信息构建依赖
     *
     * @param version
     * @return
     */
    private Dependency buildDependency(IndustryVersionInfo version) {
        // A null version yields null, and callers skip null results instead of adding them to the
        // map.
        if (version == null) {
            return null;
        }
        Dependency dependency = new Dependency();
        dependency.setProduct(version.getProductNumber());
        dependency.setVersion(formatFullVer(version.getVersion()));
        dependency.setCheckIterator(checkIterator);
        return dependency;
    }

    private boolean isBosCloud(String cloudId) {
        if (StringUtils.isBlank(cloudId)) {
            return false;
        }

        if (bosCloud.contains(cloudId)) {
            return true;
        }
        return false;
    }

    /**
     * Builds a product key such as "constellation_" plus cloud number "FI", which gives
     * "constellation_fi". A blank number gives "".
     */
    private String getBizProduct(String cloudNum) {
        if (StringUtils.isBlank(cloudNum)) {
            return "";
        }
        String suffix = getSuffix();
        return String.format("%s%s", suffix, cloudNum).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Licence mode type 2 or 4 selects "galaxy_", and any other mode selects "constellation_". The
     * prefix is used both to pick the version tables and to build product keys.
     */
    private String getSuffix() {
        String suffix = CCS_PREFIX;
        ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        if (modelType == 2 || modelType == 4) {
            suffix = GALAXY_PREFIX;
        }
        return suffix;
    }

    private String formatFullVer(String fullVer) {
        String ver = "";
        if (StringUtils.isNotBlank(fullVer)) {
            String[] verStrs = fullVer.split("\\.");
            String iterator = "0";
            if (verStrs.length > 2) {
                iterator = verStrs[2];
            }
            ver = String.format("%s.%s.%s", verStrs[0], verStrs[1], iterator);
        }
        return ver;
    }


    public String getDefaultBizAppId() {
        return defaultBizAppId;
    }

    public void setDefaultBizAppId(String defaultBizAppId) {
        this.defaultBizAppId = defaultBizAppId;
    }

    public List<String> getExportBizAppIds() {
        return exportBizAppIds;
    }

    /**
     * A null argument is ignored, so the existing list stays in place.
     */
    public void setExportBizAppIds(List<String> exportBizAppIds) {
        if (exportBizAppIds != null) {
            this.exportBizAppIds = exportBizAppIds;
        }
    }

    public boolean isCheckIterator() {
        return checkIterator;
    }

    public void setCheckIterator(boolean checkIterator) {
        this.checkIterator = checkIterator;
    }
}
