// Stand-in for the in-app billing sample helper's Purchase: an owned item, known by its SKU.
// The stand-in IabHelper never makes one (billing answers unpaid).
package ar.com.lorvedex.cdirecto.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
