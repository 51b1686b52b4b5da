/*
 * Empty abstract base whose protected constructor only calls Object's constructor.
 */
package ZenleDor;

public abstract class AbstractRecordLayer {
  /**
   * Constructs this <code>AbstractRecordLayer</code>.
   *
   */
  protected AbstractRecordLayer() {
    super();
  }

}
