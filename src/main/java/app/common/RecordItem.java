/*
 * Serializable data item holding a name, a description, a timestamp and four display flags.
 * Sorting a list of them with Collections.sort puts the latest timestamp first.
 */
package app.common;

import java.io.Serializable;

public class RecordItem implements Comparable<RecordItem>, Serializable {
  public String name;
  
  public String desc;
  
  public long timestamp;
  
  public boolean checked;
  
  public boolean visible;
  
  public boolean enabled;
  
  public boolean selected;
  
  // Newest timestamp first
  @Override
  public int compareTo(RecordItem other) {
    // This compares the other item's timestamp against this one, which reverses natural order.
    // With timestamps 5 and 9, the item at 5 computes 9 compared to 5, giving 1, so it sorts after
    // the item at 9. Equal timestamps give 0.
    return new Long(other.getTimestamp()).compareTo(Long.valueOf(getTimestamp()));
  }
  
  public long getTimestamp() {
    return this.timestamp;
  }
  
  public String getDesc() {
    return this.desc;
  }
  
  public String getName() {
    return this.name;
  }
  
  public boolean isVisible() {
    return this.visible;
  }
  
  public boolean isEnabled() {
    return this.enabled;
  }
  
  public boolean isSelected() {
    return this.selected;
  }
  
  public boolean isChecked() {
    return this.checked;
  }
  
  public void setVisible(boolean visible) {
    this.visible = visible;
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
  
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
  
  public void setDesc(String desc) {
    this.desc = desc;
  }
  
  public void setChecked(boolean checked) {
    this.checked = checked;
  }
  
  public void setName(String name) {
    this.name = name;
  }
}
