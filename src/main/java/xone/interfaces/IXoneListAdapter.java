/*
 * Contract for a list adapter whose items are addressed by integer id and nest under parent ids.
 * Items can be built from data objects or added prebuilt, modified, looked up and cleared. Change
 * notifications are raised either for the whole set or for one position.
 */
package xone.interfaces;

import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;

public interface IXoneListAdapter {
    void addItem(int parentId, IXoneObject xoneObject) throws Exception;
    void modifyItem(int listItemId, IXoneObject xoneObject) throws Exception;
    void addItem(IListItem listItem);
    IListItem getItem(int listItemId);
    void clear();
    void clearChildItems(int parentId);
    void addChildItem(IListItem childItem, int parentId);
    void updateListItemCachedItemValue(Object oVal, String sPath, Object oNewVal) throws Exception;
    int getDataItemsCount();
    void notifyDataSetChanged();
    void notifyItemChangedAtPosition(int nPosition);
    void notifyItemInsertedAtPosition(int nPosition);
}
