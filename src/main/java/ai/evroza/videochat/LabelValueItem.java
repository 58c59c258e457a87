/*
 * Plain holder of a label, a value and a type set at construction.
 */
package ai.evroza.videochat;

public class LabelValueItem {

    public String label;
    public String value;
    public int type;

    public LabelValueItem(int type) {
        this.type = type;
    }
}
