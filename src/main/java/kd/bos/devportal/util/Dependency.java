/*
 * One product-version dependency of an app package: the product number, its version and whether
 * the iteration is checked.
 */
package kd.bos.devportal.util;

class Dependency {
    private String product;
    private String version;
    private boolean checkIterator;

    public void setProduct(String product) {
        this.product = product;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCheckIterator(boolean checkIterator) {
        this.checkIterator = checkIterator;
    }
}
