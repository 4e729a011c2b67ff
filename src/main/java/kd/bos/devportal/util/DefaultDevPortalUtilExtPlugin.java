/*
 * Default hook that prefixes a form number with its ISV code. For example, isv "ABC" and number
 * "bill" give "abc_bill".
 */
package kd.bos.devportal.util;

import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.extplugin.IDevPortalUtilExtPlugin;
import kd.bos.isv.ISVService;

public class DefaultDevPortalUtilExtPlugin implements IDevPortalUtilExtPlugin{

    @Override
    public String autoISVNumber(String number, String isv) {
        // The number is returned unchanged for a Kingdee-rule ISV, for a blank isv or number, or
        // when the number already carries the lowercased prefix, so "abc_bill" is never prefixed
        // twice.
        if (ISVService.hasKingdeeRule(isv) || StringUtils.isBlank(isv) || StringUtils.isBlank(number)
                || number.startsWith(isv.toLowerCase(Locale.ENGLISH) + "_")){
            return number;
        }
        return isv.toLowerCase(Locale.ENGLISH) + "_" + number;
    }

}
