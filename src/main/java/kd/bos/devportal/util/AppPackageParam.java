/*
 * Carries packaging options: an iteration-check flag and the business app ids to include. Both the
 * constructor and the setter copy ids into a list the object owns.
 */
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.List;

public class AppPackageParam {
    /**
     * 迭代检查
     */
    private boolean checkIterator;
    private List<String> bizAppIds = new ArrayList<>(16);

    public AppPackageParam() {
    }

    public AppPackageParam(boolean checkIterator, List<String> bizAppIds) {
        this.checkIterator = checkIterator;
        if (bizAppIds != null) {
            this.bizAppIds.addAll(bizAppIds);
        }
    }

    public boolean isCheckIterator() {
        return checkIterator;
    }

    public void setCheckIterator(boolean checkIterator) {
        this.checkIterator = checkIterator;
    }

    public List<String> getBizAppIds() {
        return bizAppIds;
    }

    /**
     * This appends to the ids already held rather than replacing them, and a null argument leaves
     * them unchanged.
     */
    public void setBizAppIds(List<String> bizAppIds) {
        if (bizAppIds != null) {
            this.bizAppIds.addAll(bizAppIds);
        }
    }
}
