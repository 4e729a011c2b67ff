package kd.bos.devportal.util;

/**
 * The kinds of a new layout page (the layout dialog's pagetype values): a layout inheriting the
 * page's own layout, or an empty one.
 */
public enum LayoutPageType {
    Inherit,
    Empty
}
