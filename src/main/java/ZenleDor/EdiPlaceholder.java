/*
 * Holds no state or behaviour; its only member is a package-private no-argument constructor.
 */
package ZenleDor;

class EdiPlaceholder {
  EdiPlaceholder() {
  }
}
