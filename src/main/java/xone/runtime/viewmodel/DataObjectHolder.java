package xone.runtime.viewmodel;

/**
 * A change of one field of a data object, as the view model carries it to the edit view.
 */
public class DataObjectHolder {
    private final String sFieldName;

    public DataObjectHolder(String sFieldName) {
        this.sFieldName = sFieldName;
    }

    public String getFieldName() {
        return sFieldName;
    }
}
