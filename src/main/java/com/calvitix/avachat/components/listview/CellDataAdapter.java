/*
 * Builds list rows by creating instances of a given Cell subclass through reflection and binding
 * each item to one. getView reuses convertView when the list offers one. Otherwise it creates a
 * cell through the subclass constructor that takes a Context and an int[] frame, and gives it the
 * shared delegate if there is one. Each bind starts the cell's fast update at once and its delayed
 * full update, then sets the cell's selected flag by comparing the item with selectedObject.
 */
package com.calvitix.avachat.components.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calvitix.avachat.R;
import com.calvitix.avachat.components.utils.ObjectUtils;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.database.GDSqliteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class CellDataAdapter extends ArrayAdapter<Object> {
	/**
	 * Must declare a public (Context, int[]) constructor, since getConstructor finds only public
	 * ones.
	 */
	private Class cellClass;
	private Object delegate;
	/**
	 * Frame handed to every new cell, with width and height in dp at positions 2 and 3.
	 */
	public int[] cellBounds;
	/**
	 * Item shown as selected; the list must be notified to redraw after it changes.
	 */
	public Object selectedObject = null;

	public CellDataAdapter(Context context, int[] _cellBounds, Class _cellClass, List objects) {
		// The layout resource is only passed to ArrayAdapter; this getView never inflates it.
		super(context, R.layout.cell, objects);
		cellClass = _cellClass;
		cellBounds = _cellBounds;
	}
	public CellDataAdapter(Context context, int[] _cellBounds, Class _cellClass, List objects, Object _delegate) {
		super(context, R.layout.cell, objects);
		cellClass = _cellClass;
		delegate = _delegate;
		cellBounds = _cellBounds;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cell cell;
		Object object = getItem(position);
		
		if (convertView == null) {
			try {
				Constructor<?> ctor = cellClass.getConstructor(new Class[] { Context.class, int[].class });
				cell = (Cell)ctor.newInstance(new Object[] { getContext(), cellBounds });
				
				if (delegate != null)
					cell.setDelegate(delegate);
				
				convertView = cell;
			} catch (NoSuchMethodException e) {
			    e.printStackTrace();
			} catch (InvocationTargetException e) {
			    e.printStackTrace();
			} catch (InstantiationException e) {
			    e.printStackTrace();
			} catch (IllegalAccessException e) {
			    e.printStackTrace();
			}
		} 
		
		cell = (Cell)convertView;
		
		// A null item leaves a reused cell showing its previous content and selection.
		if (object != null) {
			cell.runFullUpdateTimer(object);
			cell.fastUpdateData(object);
			
			// Database objects match by primary key value rather than by identity, so a freshly
			// loaded copy of the selected row is still marked: two instances whose key property
			// both hold 7 count as equal. Any other item is marked only if it is the very same
			// instance.
			if (selectedObject != null && object instanceof GDDatabaseObject) {
				String pk = GDSqliteDatabase.primaryKeyFromClass(object.getClass());
				
				if (ObjectUtils.valueOfProperty(pk, object).equals(ObjectUtils.valueOfProperty(pk, selectedObject)))
					cell.setCellSelected(true);
				else
					cell.setCellSelected(false);
			} else {
				if (selectedObject == object)
					cell.setCellSelected(true);
				else
					cell.setCellSelected(false);
			}
		}
		
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
