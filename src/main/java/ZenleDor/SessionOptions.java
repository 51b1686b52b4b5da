/*
 * Holds one option's enabled flag, title, value, option and description. The two-argument
 * constructor sets only value and option, and only the enabled flag has a getter.
 */
package ZenleDor;

class SessionOptions {
  private boolean enabled;
  
  private String title;
  
  private String value;
  
  private String option;
  
  private String description;
  
  public boolean isEnabled() { return this.enabled; }
  
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  
  public void setTitle(String title) { this.title = title; }
  
  public void setDescription(String description) { this.description = description; }
  
  public SessionOptions() {}
  
  public SessionOptions(String v, String o) {
    this.value = v;
    this.option = o;
  }
}
