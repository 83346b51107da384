/*
 * Contract for objects whose attributes can be updated by name and value, either for a grid
 * through an evaluated-attribute map or singly with an option string.
 */
package xone.interfaces;

import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IXoneObject;

public interface IUpdatableCssObject
{
	void updateGridAttribute(MapEvaluatedAttributes mapProperties, IXoneObject xoneObject, String sAttributeName, String sAttributeValue) throws Exception;
	void updateAttribute(IXoneObject xoneObject, String sAttributeName, String sAttributeValue, String sOption) throws Exception;
}
