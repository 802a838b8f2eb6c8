/*
 * Serializable holder for a category name and an int selection value, with plain getters and
 * setters and no logic of its own.
 */
package cn.drabevex.queue.ui.queue;

import java.io.Serializable;

public class QueueProject implements Serializable {
    private String categoryName;
    private int selected;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
