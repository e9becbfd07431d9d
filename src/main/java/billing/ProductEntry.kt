/*
 * A product entry with a type string that may be null; the billing tests validate lists of these
 * by type.
 */
package billing

class ProductEntry(val productType: String?)
