/*
 * Creates field definitions that pass the default kind and 8 to the base constructor.
 */
package ZenleDor;

class FixedWidthField extends FieldDefinition {
  public FixedWidthField() { super(DEFAULT_KIND, 8); }
}
