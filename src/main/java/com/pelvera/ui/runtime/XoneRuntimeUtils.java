package com.pelvera.ui.runtime;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;

import java.util.HashMap;
import java.util.List;

import xone.utils.StringUtils;

public class XoneRuntimeUtils
{
	// Cuando un objeto tiene una propiedad en particular seteada con valor X, cual es el nombre de la fila?
	// Este metodo se usa para cuando la tabla ya tiene 1 o mas seteados y se trata de encontrar el nombre de la propiedad donde ese valor esta seteado de acuerdo a su atributo
	public static String getPropFromAttrValue( IXoneCollection xoneCollection, List< PropData > listProperties, String propValue, boolean isBool, boolean boolDefaultValue, boolean isFromColumns ) throws Exception
	{
		String propName = null;
		boolean isValue = false;
			
		// propValue is passed as the attribute name to FieldPropertyValue. The result is null when
		// propValue is empty, the collection is null or no property matches; otherwise the first
		// match in order wins.
		if ( ( TextUtils.isEmpty( propValue ) == true ) ||
			 ( xoneCollection == null ) )
				 return propName;
			
		if ( isFromColumns == true )	// De campos
		{
			for ( int i=0; i < xoneCollection.getPropertyCount(); i++ )
			{
				// A missing or unparseable value counts as boolDefaultValue. So when
				// boolDefaultValue equals isBool, the first property without the attribute
				// matches.
				isValue = StringUtils.ParseBoolValue( xoneCollection.FieldPropertyValue( xoneCollection.PropertyName( i ), propValue ), boolDefaultValue );
				if ( isValue == isBool )
				 { propName = xoneCollection.PropertyName( i ); break; }
			}
		}
		else 	// De propiedades de la tabla
		{
			// Recorre el listado de propiedades a opera con la nueva tabla
			for ( int i=0; i < listProperties.size(); i++ )
			{
				// listProperties is read only on this branch and must then be non-null.
				isValue = StringUtils.ParseBoolValue( xoneCollection.FieldPropertyValue( listProperties.get( i ).getPropName(), propValue ), boolDefaultValue );
				if ( isValue == isBool )
				 { propName = listProperties.get( i ).getPropName(); break; }
			}
		}
	
		return propName;

	}

	// Cuando un objeto tiene una propiedad en particular seteada con valor X, cual es el nombre de la fila?
	// Este metodo se usa para cuando la tabla ya tiene 1 o mas seteados y se trata de encontrar el nombre de la propiedad donde ese valor esta seteado de acuerdo a su atributo
	public static String getPropFromObjectAttrValue( IXoneObject xoneObject, List< PropData > listProperties, String propAttribute, String propAttrValue ) throws Exception
	{
		// Defaults isRow to false, so names come from listProperties, which must be non-null.
		return getPropFromObjectAttrValue( xoneObject, listProperties, propAttribute, propAttrValue, false );
	}
	
	// Cuando un objeto tiene una propiedad en particular seteada con valor X, cual es el nombre de la fila?
	// Este metodo se usa para cuando la tabla ya tiene 1 o mas seteados y se trata de encontrar el nombre de la propiedad donde ese valor esta seteado de acuerdo a su atributo
	public static String getPropFromObjectAttrValue( IXoneObject xoneObject, List< PropData > listProperties, String propAttribute, String propAttrValue, boolean isRow ) throws Exception
	{
		String propName = null;
		
		// The result is null when propAttribute is empty, the object is null or no property
		// matches. A null propAttrValue never matches, so it also yields null.
		if ( ( TextUtils.isEmpty( propAttribute ) == true ) ||
			 ( xoneObject == null ) )
				 return propName;
			
		if ( isRow == true )	// De filas
		{
			for ( int i=0; i < xoneObject.getOwnerCollection().getPropertyCount(); i++ )
			{
				// Exact, case-sensitive comparison; the first matching property in collection
				// order wins.
				if ( ( propAttrValue != null ) &&
					 ( propAttrValue.equals( xoneObject.FieldPropertyValue( xoneObject.getOwnerCollection().PropertyName( i ), propAttribute ) ) ) )
				 { propName = xoneObject.getOwnerCollection().PropertyName( i ); break; }
			}
		}
		else 	// De propiedades de la tabla
		{
			// Recorre el listado de propiedades a opera con la nueva tabla
			for ( int i=0; i < listProperties.size(); i++ )
			{
				if ( ( propAttrValue != null ) &&
					 ( propAttrValue.equals( xoneObject.FieldPropertyValue( listProperties.get( i ).getPropName(), propAttribute ) ) ) )
				 { propName = listProperties.get( i ).getPropName(); break; }
			}
		}
	
		return propName;

	}
	
	/**
	 * 
	 * @param object IXoneObject
	 * @param listAttrData lista de todos los atributos del XPD
	 * @return lista de todos los atributos con el nombre de la fila asociado a ese atributo si lo tiene
	 * @throws Exception
	 */
	// Cuales son los atributos seteados en el objeto? De ser true, devuelve el nombre de la fila donde esta el atributo
	public static HashMap<String, String> getListPropFromObjectAttrValue( IXoneObject object, List<AttributeData> listAttrData ) throws Exception
	{
		HashMap<String, String> mapAttr = new HashMap<String, String>();
		boolean isValue = false;

		// Attributes with no matching property are left out of the map.
		if ( ( listAttrData == null ) ||
			 ( object == null ) )
				 return mapAttr;
	
		// Recorre todas las properties del objeto a buscar sus atributos
		for ( int i=0; i < object.getOwnerCollection().getPropertyCount(); i++ )
		{
			// Recorre todos los atributos del XPD buscando si el atributo para la propiedad i-esima esta seteado a true
			for ( AttributeData attrData : listAttrData )
			{
				if ( attrData.isBoolValue == true )
				{
					isValue = StringUtils.ParseBoolValue( object.FieldPropertyValue( object.getOwnerCollection().PropertyName( i ), attrData.Name ), attrData.boolDefault );
					// Each match overwrites the previous one, so the last matching property wins.
					// If A and B both match attribute x, x maps to "B".
					if ( isValue == attrData.boolValue )
						mapAttr.put( attrData.Name, object.getOwnerCollection().PropertyName( i ) );
				}
				else
				{
					// Non-boolean attributes match when the value equals strDefault;
					// TextUtils.equals also counts two nulls as equal.
					if ( TextUtils.equals( object.FieldPropertyValue( object.getOwnerCollection().PropertyName( i ), attrData.Name ), attrData.strDefault ) )
						mapAttr.put( attrData.Name, object.getOwnerCollection().PropertyName( i ) );
				}
			}
		}
	
		return mapAttr;

	}
	
	/**
	 * 
	 * @param object IXoneCollection
	 * @param listAttrData lista de todos los atributos del XPD
	 * @return lista de todos los atributos con el nombre de la fila asociado a ese atributo si lo tiene
	 * @throws Exception
	 */
	// Cuales son los atributos seteados en el objeto? De ser true, devuelve el nombre de la fila donde esta el atributo concatenados con ";"
	public static HashMap<String, String> getListPropFromObjectAttrValue( IXoneCollection object, List<AttributeData> listAttrData ) throws Exception
	{
		// Uses the same matching rules as the IXoneObject overload, but keeps every match instead
		// of only the last one.
		HashMap<String, String> mapAttr = new HashMap<String, String>();
		boolean isValue = false;

		if ( ( listAttrData == null ) ||
			 ( object == null ) )
				 return mapAttr;
	
		// Recorre todas las properties del objeto a buscar sus atributos
		for ( int i=0; i < object.getPropertyCount(); i++ )
		{
			// Recorre todos los atributos del XPD buscando si el atributo para la propiedad i-esima esta seteado a true
			for ( AttributeData attrData : listAttrData )
			{
				if ( attrData.isBoolValue == true )
				{
					isValue = StringUtils.ParseBoolValue( object.FieldPropertyValue( object.PropertyName( i ), attrData.Name ), attrData.boolDefault );
					if ( isValue == attrData.boolValue )
					{
						// Matches are joined with ";" in property order, with no trailing
						// separator. A then B for attribute x gives "A;B".
						if ( mapAttr.containsKey( attrData.Name ) == true )
						{
							String sJoinedProps = mapAttr.get( attrData.Name );
							sJoinedProps += ";";
							sJoinedProps += object.PropertyName( i );
							mapAttr.put( attrData.Name, sJoinedProps );
						}
						else
							mapAttr.put( attrData.Name, object.PropertyName( i ) );
					}
				}
				else
				{
					if ( TextUtils.equals( object.FieldPropertyValue( object.PropertyName( i ), attrData.Name ), attrData.strDefault ) )
					{
						if ( mapAttr.containsKey( attrData.Name ) == true )
						{
							String sJoinedProps = mapAttr.get( attrData.Name );
							sJoinedProps += ";";
							sJoinedProps += object.PropertyName( i );
							mapAttr.put( attrData.Name, sJoinedProps );
						}
						else
							mapAttr.put( attrData.Name, object.PropertyName( i ) );
					}
				}
			}
		}
	
		return mapAttr;

	}
}
