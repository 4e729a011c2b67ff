package kd.bos.devportal.common.extplugin;

/**
 * Extension point of the portal's numbering: how an ISV's prefix is put on a number.
 */
public interface IDevPortalUtilExtPlugin {

    /** The number as the ISV's resources carry it. */
    String autoISVNumber(String number, String isv);
}
